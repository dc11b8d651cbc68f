/*
 * Constants for the WeChat app ID, read at SDK registration, and the app secret.
 */
package com.torranix.tsgd.utils;

public class AppContUtils {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
}
