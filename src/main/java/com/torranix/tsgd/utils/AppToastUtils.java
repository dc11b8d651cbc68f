/*
 * Shows text toasts. With no context it reuses the last toast it made, and if there is none yet it
 * writes an info log instead.
 */
package com.torranix.tsgd.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class AppToastUtils {

    private static Toast sToast;

    public static void show(Context aActivity, String aMessage) {
        show(aActivity, aMessage, Toast.LENGTH_SHORT);
    }

    public static void show(Context aActivity, String aMessage, int aDuration) {
        Toast aToast = getToast(aActivity);
        if (aToast != null) {
            aToast.setDuration(aDuration);
            aToast.setText(String.valueOf(aMessage));
            aToast.show();
        } else {
            Log.i("TToast", "toast msg: " + aMessage);
        }
    }

    /**
     * A non-null context replaces the stored toast with a new one built on the application
     * context. A null context returns the stored toast, which is null before the first call and
     * after reset.
     */
    private static Toast getToast(Context aActivity) {
        if (aActivity == null) {
            return sToast;
        }
        sToast = Toast.makeText(aActivity.getApplicationContext(), "", Toast.LENGTH_SHORT);
        return sToast;
    }

    public static void reset() {
        sToast = null;
    }

}
