/*
 * Creates the shared WeChat API handle once at application start and registers the app ID, so
 * MyApplication.iwxapi stays null until this onCreate has run.
 */
package com.torranix.tsgd;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torranix.tsgd.utils.AppContUtils;

public class MyApplication extends Application {
    public static IWXAPI iwxapi;

    @Override
    public void onCreate() {
        super.onCreate();
        //注册微信
        iwxapi = WXAPIFactory.createWXAPI(this, AppContUtils.WX_APP_ID, true);
        iwxapi.registerApp(AppContUtils.WX_APP_ID);
    }
}
