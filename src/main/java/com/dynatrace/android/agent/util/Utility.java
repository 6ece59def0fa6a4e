/*
 * Static helpers: three log calls that pass tag and message straight to android.util.Log at debug,
 * info and error level, and a trim that tolerates null for request descriptions.
 */
package com.dynatrace.android.agent.util;

import android.util.Log;

public final class Utility {

    private Utility() {
    }

    public static void zlogD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void zlogI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void zlogE(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Returns null for null, else the text without surrounding white space.
     */
    public static String trimWebRequest(String webRequest) {
        if (webRequest == null) {
            return null;
        }
        return webRequest.trim();
    }
}
