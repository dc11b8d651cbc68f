/*
 * Forwards debug messages to android.util.Log.d under the given tag.
 */
package com.torranix.tsgd.utils;

import android.util.Log;

public class AppLogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
