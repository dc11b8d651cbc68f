/*
 * Runs the real startup path and prints what appears instead of asserting. It resolves the
 * launcher activity from the merged manifest and starts it with MyApplication in place. It then
 * polls for up to about five seconds for any dialog. It prints the loaded URL, the user agent and
 * each alert's title, message and visible buttons. A local server built from release fields, a
 * package file and the WeChat credentials answers both the update and sns paths.
 */
package com.torranix.tsgd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.torranix.tsgd.utils.AppContUtils;
import com.torranix.tsgd.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (README): MyApplication from the manifest, then the launcher
 * activity, with the stand-in server of stubs/ on 127.0.0.1; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Configured with a version, a title, notes text, a false flag, a package file under
        // target, and the WeChat ID and secret.
        StandInServer server = new StandInServer("1.1", "发现新版本", "1. 修复已知问题\n2. 优化游戏体验", false,
                new File("target/tsgd.ap_"), AppContUtils.WX_APP_ID, AppContUtils.WX_APP_SECRET);
        // Both static endpoints point at the local server before any activity starts.
        NetworkUtils.UPDATE_URL = server.url("/api/update");
        HttpUtils.WEIXIN_URL = server.url("/sns/");

        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent decides which activity starts, as Android would, instead
        // of a class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Up to 100 rounds of a 50 ms sleep plus a main-looper idle, stopping once any dialog has
        // shown; the background reply needs real time to arrive.
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("Dialog: " + shown.getTitle() + "\n" + shown.getMessage());
                // Buttons hidden with GONE are skipped, so a forced update lists only the positive
                // one.
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button.getVisibility() == Button.VISIBLE) {
                        System.out.println("[" + button.getText() + "]");
                    }
                }
            }
        }
        server.stop();
    }
}
