/*
 * loadAD posts its work to the main looper, so listener callbacks come after the call returns.
 * destroy drops a load that has not run yet.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent ad SDK's banner (the SDK is served by no registry reachable here): no ad
 * service is asked; loadAD shows a plain placeholder banner, 广告 on one solid colour.
 */
public class UnifiedBannerView extends TextView {
    private final String appId;
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> ext = new HashMap<>();

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(4001, "app id or position id is blank"));
                    return;
                }
                setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
                setTextColor(Color.WHITE);
                setGravity(Gravity.CENTER);
                setText("广告");
                listener.onADReceive();
                listener.onADExposure();
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public Map<String, Object> getExt() {
        return ext;
    }
}
