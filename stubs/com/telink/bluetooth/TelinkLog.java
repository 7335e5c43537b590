// Stand-in for the mesh SDK's logger, written from the app's calls.
package com.telink.bluetooth;

import android.util.Log;

public final class TelinkLog {
    private static final String TAG = "TelinkLog";

    private TelinkLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
