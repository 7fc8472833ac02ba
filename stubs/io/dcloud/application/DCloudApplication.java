// Stand-in for the HTML5+ runtime's application class: the host program is not rebuilt here.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
