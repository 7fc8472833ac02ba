// Stand-in for the HTML5+ runtime's base class of a feature; the runtime calls init, then onStart.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {
    public void init(AbsMgr pMgr, String pAppid) {
    }

    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
}
