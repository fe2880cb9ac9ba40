/*
 * Thin wrappers that log at info, debug, warning and error through android.util.Log.
 */
package com.dalvivo.actibook.util;

import android.util.Log;

/**
 * Log output of the viewer, one method a level.
 */
public class DebugUtil {

    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
