/*
 * Horizontal progress-bar dialog on the platform's default 0–100 scale, with close() as a plain
 * dismiss.
 */
package com.torranix.tsgd.dialog;

import android.content.Context;

/**
 * 下载进度，setProgress 显示百分比
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
    }

    public void close() {
        dismiss();
    }
}
