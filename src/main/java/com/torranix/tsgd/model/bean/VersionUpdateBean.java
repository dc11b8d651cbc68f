/*
 * Gson target for the update reply: code and msg describe the call, and data holds the release. It
 * has no setters, so Gson fills it by reflection; a reply lacking data leaves getData() null, and
 * absent numeric fields stay 0, so a missing v reads as version 0.0.
 */
package com.torranix.tsgd.model.bean;

public class VersionUpdateBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * v 版本号, t 标题, c 更新内容, u 下载地址, f 1 为强制更新
         */
        private float v;
        private String t;
        private String c;
        private String u;
        private int f;

        public float getV() {
            return v;
        }

        public String getT() {
            return t;
        }

        public String getC() {
            return c;
        }

        public String getU() {
            return u;
        }

        public int getF() {
            return f;
        }
    }
}
