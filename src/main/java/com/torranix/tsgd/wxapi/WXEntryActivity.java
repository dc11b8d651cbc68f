/*
 * Activity that WeChat calls back into after an authorization or share request. weChatAuth and
 * ShareWeixin send requests through the SDK. WeChat then starts this activity, which passes the
 * intent to the shared MyApplication.iwxapi and receives onResp. A successful login code is
 * broadcast under a permission and the activity finishes at once. MyApplication must have created
 * iwxapi before any of these methods run.
 */
package com.torranix.tsgd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torranix.tsgd.MyApplication;

/**
 * 微信回调：授权成功后把 code 广播给 MainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Edge in pixels of the square preview attached to shared images.
     */
    private static final int THUMB_SIZE = 150;

    //微信授权
    public static void weChatAuth(Activity activity) {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for user-profile access; the resulting code arrives later in onResp.
        req.scope = "snsapi_userinfo";
        MyApplication.iwxapi.sendReq(req);
    }

    //分享图片，type 0 好友，1 朋友圈
    public static void ShareWeixin(Activity activity, IWXAPI api, Bitmap bitmap, int type) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // Scaled to 150x150 whatever the aspect ratio; the full bitmap travels separately in
        // WXImageObject.
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Time-based tag so WeChat's response can be matched to this share.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = type;
        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.iwxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current when a later callback reuses this activity.
        setIntent(intent);
        MyApplication.iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a successful authorization is forwarded; share results, cancellations and denials
        // just close the activity.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent("com.tsgd.WxRequestSucReciever");
            intent.putExtra("code", ((SendAuth.Resp) baseResp).code);
            // Only receivers holding this permission get the code.
            sendBroadcast(intent, "com.torranix.tsgd.permission.WX_AUTH");
        }
        // Finishes in every case, so this handler does not stay on the back stack.
        finish();
    }
}
