/*
 * Download folder, a tsgd directory at the root of external storage, resolved once when the class
 * loads.
 */
package com.torranix.tsgd.model;

import android.os.Environment;

import java.io.File;

public class DataConstant {
    /**
     * 下载目录
     */
    public static final String FILE_DIR = Environment.getExternalStorageDirectory() + File.separator + "tsgd";
}
