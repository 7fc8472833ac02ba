// Stand-in for Baidu's analytics service: logs what the app tells it and sends nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void autoTrace(Context context) {
        Log.i(TAG, "autoTrace " + context.getPackageName());
    }

    public static void setOn(Context context, int flags) {
        Log.i(TAG, "setOn " + flags);
    }

    public static void setDebugOn(boolean debug) {
        Log.i(TAG, "setDebugOn " + debug);
    }
}
