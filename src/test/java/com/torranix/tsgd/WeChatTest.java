/*
 * Checks the app's WeChat login and Moments share under Robolectric with no WeChat app installed.
 * weChatDouble puts a proxy in MyApplication.iwxapi that records each request the app sends to
 * WeChat. Canned replies, keyed by path on the mock server, stand in for WeChat's web API. Each
 * test drives one path, from the activity or from BaseApi, then waits for its effect: a recorded
 * request, a URL loaded into the page or a callback.
 */
package com.torranix.tsgd;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torranix.tsgd.utils.AppContUtils;
import com.torranix.tsgd.utils.BaseApi;
import com.torranix.tsgd.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTest {

    /** WeChat is not installed here: requests the app sends to it are kept in the list. */
    private static List<BaseReq> weChatDouble() {
        // Copy-on-write, because the app may call sendReq off the test thread while await reads
        // the list.
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        // A JDK dynamic proxy answers every IWXAPI method, and sendReq is the only one whose
        // argument is kept.
        MyApplication.iwxapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Methods returning boolean answer true, so sendReq reports success; every
                    // other method returns null.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        return sent;
    }

    @Test
    public void loginHandsTheTokenReplyToThePage() throws Exception {
        List<BaseReq> sent = weChatDouble();
        MainActivity activity = startMainActivity();
        activity.JsWXAuthNative();
        // sendReq may run after JsWXAuthNative returns, so the test waits for it instead of
        // reading the list at once.
        await(() -> !sent.isEmpty());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        // The apostrophe in nickname must survive the trip into the javascript: URL, which is
        // compared below against JSONObject.quote of the whole reply.
        String reply = "{\"access_token\":\"AT\",\"expires_in\":7200,\"refresh_token\":\"RT\",\"openid\":\"OID\","
                + "\"scope\":\"snsapi_userinfo\",\"nickname\":\"Tom's\"}";
        replies.put("/sns/oauth2/access_token", new MockResponse().setBody(reply));
        // another app's broadcast with this action is not heard
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        // Installing the package in the shadow package manager lets createPackageContext succeed
        // for that name.
        shadowOf(activity.getPackageManager()).installPackage(other);
        // If this were heard, a token request with code FOREIGN would come first among the /sns/
        // requests and fail the path check at the end.
        activity.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("com.tsgd.WxRequestSucReciever").putExtra("code", "FOREIGN"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE1";
        // The entry activity gets the response the way WeChat would deliver it, and it must finish
        // itself afterwards.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());

        await(() -> ("javascript:wechatNativeCallback(" + JSONObject.quote(reply) + ")").equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        // takeRequest blocks until a request arrives, and the loop skips earlier requests to other
        // paths on the same server.
        RecordedRequest token = server.takeRequest();
        while (!token.getPath().startsWith("/sns/")) {
            token = server.takeRequest();
        }
        assertEquals("GET", token.getMethod());
        // appid and secret come from AppContUtils, and the code is the one handed to onResp.
        assertEquals("/sns/oauth2/access_token?appid=" + AppContUtils.WX_APP_ID + "&secret=" + AppContUtils.WX_APP_SECRET
                + "&code=CODE1&grant_type=authorization_code", token.getPath());
    }

    @Test
    public void weChatErrorsGoToOnFailureAndNoNetworkToOnNetworkError() throws Exception {
        String error = "{\"errcode\":40163,\"errmsg\":\"code been used\"}";
        replies.put("/sns/oauth2/access_token", new MockResponse().setBody(error));
        List<String> heard = new CopyOnWriteArrayList<>();
        BaseApi.WXRequestCallBack callBack = new BaseApi.WXRequestCallBack() {
            @Override
            public void onSuccess(boolean type, String result) {
                heard.add("success " + result);
            }

            @Override
            public void onFailure(boolean type, String result) {
                heard.add("failure " + type + " " + result);
            }

            @Override
            public void onNetworkError() {
                heard.add("network error");
            }
        };
        // The error body comes with HTTP status 200, yet it must reach onFailure with type false
        // and the raw body, not onSuccess.
        BaseApi.getInstance().requestWeChatCode(RuntimeEnvironment.getApplication(), "id", "secret", "used",
                "authorization_code", callBack);
        await(() -> !heard.isEmpty());
        assertEquals("failure false " + error, heard.get(0));

        // A null context makes this call report onNetworkError; waiting for size 2 passes over the
        // callback already heard.
        BaseApi.getInstance().requestWeChatCode(null, "id", "secret", "code", "authorization_code", callBack);
        await(() -> heard.size() == 2);
        assertEquals("network error", heard.get(1));
    }

    @Test
    public void shareSendsThePageImageToMoments() throws Exception {
        List<BaseReq> sent = weChatDouble();
        // The test resource share.png is served from the mock server, so the app downloads the
        // image over HTTP.
        Buffer png = new Buffer();
        png.writeAll(Okio.source(getClass().getResourceAsStream("/share.png")));
        replies.put("/share.png", new MockResponse().setBody(png));
        MainActivity activity = startMainActivity();
        // Scene 1 is WeChat's timeline (Moments) scene, and the request must carry it unchanged.
        activity.ShareWechat(server.url("/share.png").toString(), 1);
        await(() -> !sent.isEmpty());

        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(1, req.scene);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // imageData must decode to the full 8 by 6 pixels, while thumbData only needs to be
        // non-empty.
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        assertTrue(req.message.thumbData.length > 0);
    }
}
