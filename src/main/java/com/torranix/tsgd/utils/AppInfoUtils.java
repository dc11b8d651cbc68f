/*
 * Reads the installed version name of this app's own package; if the package manager cannot find
 * it, it logs the error and returns an empty string.
 */
package com.torranix.tsgd.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppInfoUtils {

    /**
     * 获取当前应用的版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppInfoUtils", e.toString());
            return "";
        }
    }
}
