/*
 * Posts the app's version as a form field to the update endpoint on OkHttp's shared client and
 * hands the raw reply text, or the I/O error, to a NetCallback.
 */
package com.torranix.tsgd;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    /**
     * Kept non-final; the tests point it at a local server before any activity starts.
     */
    public static String UPDATE_URL = "http://app.example/api/update";
    private static final OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * 上传当前版本号，服务器返回升级信息
     */
    public static void postVersion(String version, final NetCallback callback) {
        Request request = new Request.Builder().url(UPDATE_URL)
                .post(new FormBody.Builder().add("version", version).build()).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status reaches onSuccess with the body text, and both callbacks run on
                // OkHttp's worker thread, not the main thread.
                callback.onSuccess(response.body().string());
            }
        });
    }

    public interface NetCallback {
        void onSuccess(String string);

        void onFailed(Exception e);
    }
}
