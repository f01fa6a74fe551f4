// Stand-in for the SafeDK ad monitor's logger (an ad service, not served): d logs the message.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
