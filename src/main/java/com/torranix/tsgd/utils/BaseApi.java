/*
 * Lazily created singleton that trades a WeChat authorization code for an access token through
 * HttpUtils and reports the outcome on the main thread. It builds the query string, hands it to
 * HttpUtils.requestWxHttp and parses the JSON reply in the callback. A non-empty access_token
 * counts as success; anything else, including unparseable text, is a failure that carries the raw
 * reply.
 */
package com.torranix.tsgd.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile BaseApi mBaseApi = null;
    /**
     * Bound to the main looper; every WXRequestCallBack call is posted through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static BaseApi getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both passed it from each constructing one.
        if (mBaseApi == null) {
            synchronized (BaseApi.class) {
                if (mBaseApi == null) {
                    mBaseApi = new BaseApi();
                }
            }
        }
        return mBaseApi;
    }

    /**
     * 用微信授权的 code 换取 access_token，回调在主线程
     */
    public void requestWeChatCode(Context context, String appid, String secret, String code, String grantType,
                                  final WXRequestCallBack callBack) {
        String datasUrl = "appid=" + appid + "&secret=" + secret + "&code=" + code + "&grant_type=" + grantType;
        HttpUtils.requestWxHttp(context, HttpUtils.GET_WX_CODE, null, 0, true, false, datasUrl, new HttpCallback() {
            @Override
            public void onSuccess(final String result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts empty, so a JSONException leaves it empty and unparseable text is
                        // reported through onFailure.
                        String accessToken = "";
                        try {
                            accessToken = HttpUtils.getJSONString(new JSONObject(result), "access_token");
                        } catch (JSONException e) {
                            AppLogUtils.d("BaseApi", e.toString());
                        }
                        // The boolean mirrors the branch, true on success and false on failure,
                        // and the raw reply goes along either way so the caller can read token or
                        // error fields.
                        if (accessToken.isEmpty()) {
                            callBack.onFailure(false, result);
                        } else {
                            callBack.onSuccess(true, result);
                        }
                    }
                });
            }

            @Override
            public void onNetworkError() {
                // Posted like the success path, so callers may touch views in any of the three
                // callbacks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onNetworkError();
                    }
                });
            }
        });
    }

    /**
     * Implemented by callers; all three methods are invoked on the main thread.
     */
    public interface WXRequestCallBack {
        void onSuccess(boolean type, String result);

        void onFailure(boolean type, String result);

        void onNetworkError();
    }
}
