/*
 * Sends asynchronous HTTP GET and POST requests through one shared OkHttp client and passes the
 * raw response text to an HttpCallback. It also holds helpers that read JSON fields and return
 * defaults instead of throwing. Each public request method resolves the full URL and checks
 * connectivity, then calls an add method. The add method can drop a request whose URL is already
 * in flight, records it in requesList and hands it to a connect method. Connect methods enqueue
 * the call, retry a failed call once, and unlist the entry when a response or the final failure is
 * delivered. getInstance must run before any connect method because its constructor creates the
 * client, and each public request method calls it first.
 */
package com.torranix.tsgd.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * Base that requestHttp and requestToHttp put in front of any url not starting with "http".
     */
    public static String DEBUG_SERVER_BASE_URL = "https://api.weixin.qq.com/sns/";
    /**
     * Base that requestWxHttp uses in the same way.
     */
    public static String WEIXIN_URL = "https://api.weixin.qq.com/sns/";
    public static String GET_WX_CODE = "oauth2/access_token";
    public static String GET_WX_INFO = "userinfo";
    private static final String TAG = HttpUtils.class.getSimpleName();
    /**
     * In seconds, and used alike for the connect, write and read timeouts.
     */
    private static final int CONNECT_TIMEOUT = 15;
    /**
     * Volatile, so the double-checked locking in getInstance shows other threads a fully built
     * instance.
     */
    private static volatile HttpUtils mHttpRequest = null;
    /**
     * Static but set only by the constructor, so it stays null until getInstance first runs.
     */
    private static OkHttpClient mOkHttpClient;
    /**
     * Keeps the application context of the latest caller that passed a non-null context.
     */
    private static Context mContext = null;
    /**
     * Requests in flight, matched by URL for the duplicate check. Copy-on-write lets that check
     * loop over a snapshot while OkHttp callback threads remove entries.
     */
    private static List<RequestThread> requesList = new CopyOnWriteArrayList<>();

    /**
     * The unlocked check skips the lock once the instance exists. The check inside the lock stops
     * two threads that both saw null from each building a client.
     */
    public static HttpUtils getInstance() {
        if (mHttpRequest == null) {
            synchronized (HttpUtils.class) {
                if (mHttpRequest == null) {
                    mHttpRequest = new HttpUtils();
                }
            }
        }
        return mHttpRequest;
    }

    private HttpUtils() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 好像get请求body必须为空
     */
    public static void requestHttp(final Context aContext, final String url, RequestBody aRequestParam, final int needShowLoading,
                                   final boolean allowRepeat, final boolean isPost, String datasUrl, final HttpCallback aHttpCallback) {
        // addConnectNoRepeat creates the inner RequestThread from this instance and sends through
        // the client its constructor made, so both must exist first.
        if (mHttpRequest == null) {
            mHttpRequest = getInstance();
        }
        // A null context is only logged here, but isNetworkConnected then returns false, so the
        // call ends in onNetworkError and nothing is sent.
        if (aContext == null) {
            Log.e(TAG, "aContext is null");
        } else {
            mContext = aContext.getApplicationContext();
        }
        if (isNetworkConnected(aContext)) {
            // startsWith("http") also matches "https" URLs, which are used as given. A relative
            // url such as "list" becomes DEBUG_SERVER_BASE_URL followed by "list".
            String aRequestUrl = DEBUG_SERVER_BASE_URL + url;
            if (url.startsWith("http")) {
                aRequestUrl = url;
            }
            addConnectNoRepeat(aContext, aRequestUrl, aRequestParam, needShowLoading, allowRepeat, isPost, datasUrl, aHttpCallback);
        } else {
            Log.e(TAG, "network error");
            // Runs on the caller's thread, while onSuccess and later failures arrive on OkHttp's
            // worker threads.
            aHttpCallback.onNetworkError();
        }
    }

    /**
     * Same checks as requestHttp, but the body is built from map as a form, and the request is
     * sent as a POST whatever isPost holds.
     */
    public static void requestToHttp(final Context aContext, final String url, final int needShowLoading,
                                     final boolean allowRepeat, final boolean isPost, String datasUrl,
                                     Map<String, Object> map, final HttpCallback aHttpCallback) {
        if (mHttpRequest == null) {
            mHttpRequest = getInstance();
        }
        if (aContext == null) {
            Log.e(TAG, "aContext is null");
        } else {
            mContext = aContext.getApplicationContext();
        }
        if (isNetworkConnected(aContext)) {
            String aRequestUrl = DEBUG_SERVER_BASE_URL + url;
            if (url.startsWith("http")) {
                aRequestUrl = url;
            }

            addConnectToNoRepeat(aContext, aRequestUrl, needShowLoading, allowRepeat, isPost, datasUrl, map, aHttpCallback);
        } else {
            Log.e(TAG, "network error");
            aHttpCallback.onNetworkError();
        }
    }

    /**
     * Works like requestHttp, except that relative urls are resolved against WEIXIN_URL.
     */
    public static void requestWxHttp(final Context aContext, final String url, final RequestBody aRequestParam,
                                     final int needShowLoading, final boolean allowRepeat, final boolean isPost,
                                     String datasUrl, final HttpCallback aHttpCallback) {
        if (mHttpRequest == null) {
            mHttpRequest = getInstance();
        }
        if (aContext == null) {
            Log.e(TAG, "aContext is null");
        } else {
            mContext = aContext.getApplicationContext();
        }
        if (isNetworkConnected(aContext)) {
            // For example, "userinfo" becomes WEIXIN_URL followed by "userinfo".
            String aRequestUrl = WEIXIN_URL + url;
            if (url.startsWith("http")) {
                aRequestUrl = url;
            }

            addConnectNoRepeat(aContext, aRequestUrl, aRequestParam, needShowLoading, allowRepeat, isPost, datasUrl, aHttpCallback);
        } else {
            Log.e(TAG, "network error");
            aHttpCallback.onNetworkError();
        }
    }


    /**
     * If allowRepeat is false and a listed request has the same resolved URL, this returns without
     * sending and without calling any callback. For a GET, ApiCmd leaves out the datasUrl query,
     * so two GETs to one endpoint with different queries count as duplicates.
     */
    private static void addConnectNoRepeat(final Context aContext, String api, RequestBody aParams, int needShowLoading,
                                           boolean allowRepeat, boolean isPost, String datasUrl, HttpCallback aHttpCallback) {
        if (!allowRepeat) {
            if (requesList != null && requesList.size() > 0) {
                for (RequestThread request : requesList) {
                    if (request != null && request.ApiCmd.equals(api)) {
                        return;
                    }
                }
            }
        }

        // RequestThread is an inner class, so it needs the singleton as its enclosing instance.
        final RequestThread aRequestThread = mHttpRequest.new RequestThread();

        aRequestThread.ApiCmd = api;
        aRequestThread.datasUrl = datasUrl;
        aRequestThread.params = aParams;
        aRequestThread.aHttpCallback = aHttpCallback;
        aRequestThread.needShowLoading = needShowLoading;
        aRequestThread.context = aContext;

        // The entry stays listed until onResponse, or the failed retry, removes it. Duplicate
        // checks depend on that.
        requesList.add(aRequestThread);

        // A POST sends params as the body. A GET sends no body and puts datasUrl in the query.
        if (isPost) {
            doPostConnect(aRequestThread);
        } else {
            doGetConnect(aRequestThread);
        }
    }


    /**
     * Uses the same duplicate rule as addConnectNoRepeat. params stays null because
     * doPostToConnect builds the body from map, both on the first send and on the retry.
     */
    private static void addConnectToNoRepeat(final Context aContext, String api, int needShowLoading,
                                             boolean allowRepeat, boolean isPost, String datasUrl, Map<String, Object> map, HttpCallback aHttpCallback) {
        if (!allowRepeat) {
            if (requesList != null && requesList.size() > 0) {
                for (RequestThread request : requesList) {
                    if (request != null && request.ApiCmd.equals(api)) {
                        return;
                    }
                }
            }
        }

        final RequestThread aRequestThread = mHttpRequest.new RequestThread();

        aRequestThread.ApiCmd = api;
        aRequestThread.datasUrl = datasUrl;
        aRequestThread.aHttpCallback = aHttpCallback;
        aRequestThread.needShowLoading = needShowLoading;
        aRequestThread.context = aContext;

        requesList.add(aRequestThread);

        doPostToConnect(aRequestThread, map);

    }

    /**
     * Encodes map as a form body and enqueues it. For example, {a=1, b="x y"} gives "a=1&b=x+y",
     * and the pairs follow the map's own iteration order.
     */
    private static void doPostToConnect(final RequestThread request, Map<String, Object> map) {
        Request.Builder aBuilder = null;
        try {
            aBuilder = new Request.Builder().url(request.ApiCmd).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), getRequestData(map).toString().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The body may carry credentials, so only the endpoint is logged
        Log.e(TAG, request.ApiCmd);
        mOkHttpClient.newCall(aBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call aCall, IOException e) {
                // Exceptions from the callback or from the resend are caught and logged inside
                // OkHttp's callback thread.
                try {
                    // A failed call is sent once more as the same form POST.
                    if (requesList.contains(request) && !request.retried) {
                        request.retried = true;
                        doPostToConnect(request, map);
                    } else {
                        request.aHttpCallback.onNetworkError();
                        requesList.remove(request);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }

            @Override
            public void onResponse(Call aCall, Response aResponse) throws IOException {
                // The entry is unlisted only after onSuccess returns. Every HTTP status reaches
                // onSuccess, because the response code is not checked.
                try {
                    request.aHttpCallback.onSuccess(aResponse.body().string());
                    requesList.remove(request);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Joins URL-encoded key=value pairs with "&" and then deletes the trailing "&". String.valueOf
     * turns a null value into the text "null".
     */
    private static StringBuffer getRequestData(Map<String, Object> map) {

        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                stringBuffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"))
                        .append("&");
            }
            // For an empty map this deletes index -1 and throws. The catch prints the error and
            // the empty buffer is returned, which gives an empty form body.
            stringBuffer = stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * Sends params as given. A retry resends the same RequestBody object.
     */
    private static void doPostConnect(final RequestThread request) {
        Request.Builder aBuilder = new Request.Builder().url(request.ApiCmd).post(request.params);
        // The body may carry credentials, so only the endpoint is logged
        Log.e(TAG, request.ApiCmd);
        mOkHttpClient.newCall(aBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call aCall, IOException e) {
                // A failed call is sent once more. When that fails too, the entry is unlisted and
                // onNetworkError runs.
                if (requesList.contains(request) && !request.retried) {
                    request.retried = true;
                    doPostConnect(request);
                } else {
                    request.aHttpCallback.onNetworkError();
                    requesList.remove(request);
                }
            }

            @Override
            public void onResponse(Call aCall, Response aResponse) throws IOException {
                // Reads the whole body into a string, whatever the status code.
                request.aHttpCallback.onSuccess(aResponse.body().string());
                requesList.remove(request);
            }
        });
    }

    private static void doGetConnect(final RequestThread request) {
        // datasUrl is appended after "?" as given, and no encoding is done here.
        Request aRequest = new Request.Builder().url(request.ApiCmd + "?" + request.datasUrl).get().build();
        // The query may carry credentials, so only the endpoint is logged
        Log.e(TAG, request.ApiCmd);
        mOkHttpClient.newCall(aRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call aCall, IOException e) {
                // A failed call is sent once more as GET with the same query.
                if (requesList.contains(request) && !request.retried) {
                    request.retried = true;
                    doGetConnect(request);
                } else {
                    request.aHttpCallback.onNetworkError();
                    requesList.remove(request);
                }
            }

            @Override
            public void onResponse(Call aCall, Response aResponse) throws IOException {
                request.aHttpCallback.onSuccess(aResponse.body().string());
                requesList.remove(request);
            }
        });
    }

    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            if (copy.body() == null) {
                return "";
            }
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Returns false for a null context, when there is no active network, or on any exception. A
     * network that is still connecting counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            if (context != null) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    return mNetworkInfo.isConnectedOrConnecting();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return false;
    }

    /**
     * Returns "" for a null object, a missing key, a JSON null, or a value that is neither String
     * nor Integer. For example, {"n":7} gives "7", while {"n":7.5} or a boolean gives "".
     */
    public static String getJSONString(JSONObject aJSONObject, String aKey) {
        String aValue = "";
        if (aJSONObject != null) {
            try {
                Object object = aJSONObject.isNull(aKey) ? null : aJSONObject.get(aKey);
                if (object != null && (object instanceof String || object instanceof Integer)) {
                    aValue = String.valueOf(object);
                }
            } catch (JSONException e) {
                Log.e(TAG, aKey + e.toString());
            }

        }
        return aValue;
    }

    /**
     * Returns null unless the key holds a JSONObject. A string holding JSON text is not parsed.
     */
    public static JSONObject getJSONObject(JSONObject aJSONObject, String aKey) {
        JSONObject aResultValue = null;
        if (aJSONObject != null) {
            try {
                Object object = aJSONObject.isNull(aKey) ? null : aJSONObject.get(aKey);
                if (object != null && object instanceof JSONObject) {
                    aResultValue = (JSONObject) object;
                }
            } catch (JSONException e) {
                Log.e(TAG, aKey + e.toString());
            }

        }
        return aResultValue;
    }

    /**
     * Returns null unless the key holds a JSONArray.
     */
    public static JSONArray getJSONArray(JSONObject aJSONObject, String aKey) {
        JSONArray aResultValue = null;
        if (aJSONObject != null) {
            try {
                Object object = aJSONObject.isNull(aKey) ? null : aJSONObject.get(aKey);
                if (object != null && object instanceof JSONArray) {
                    aResultValue = (JSONArray) object;
                }
            } catch (JSONException e) {
                Log.e(TAG, aKey + e.toString());
            }

        }
        return aResultValue;
    }

    /**
     * org.json's getLong also accepts numeric strings. A missing key or a value that can't be read
     * as a number is logged, and 0 is returned.
     */
    public static long getJSONLong(JSONObject aJSONObject, String aKey) {
        long aValue = 0;
        if (aJSONObject != null) {
            try {
                aValue = aJSONObject.getLong(aKey);
            } catch (JSONException e) {
                Log.e(TAG, aKey + e.toString());
            }

        }
        return aValue;
    }

    /**
     * Returns a boxed Double, or 0.0 on failure. The failure is logged at info level, not error
     * level as in getJSONLong.
     */
    public static Double getJSONDouble(JSONObject aJSONObject, String aKey) {
        double aValue = 0;
        if (aJSONObject != null) {
            try {
                aValue = aJSONObject.getDouble(aKey);
            } catch (JSONException e) {
                Log.i(TAG, aKey + e.toString());
            }
        }
        return aValue;
    }

    /**
     * On a missing key or a value that can't be read as a number, returns 0 and logs at info
     * level.
     */
    public static int getJSONInt(JSONObject aJSONObject, String aKey) {
        int aValue = 0;
        if (aJSONObject != null) {
            try {
                aValue = aJSONObject.getInt(aKey);
            } catch (JSONException e) {
                Log.i(TAG, aKey + e.toString());
            }
        }
        return aValue;
    }


    /**
     * Per-request state shared by the add method, the connect method and its callbacks. Whether
     * the entry is still listed, together with retried, decides if a failure is retried.
     */
    private class RequestThread {

        public String ApiCmd;
        public RequestBody params;
        public HttpCallback aHttpCallback;
        public int needShowLoading = 0;
        public Context context = null;
        public String datasUrl;
        /**
         * Set on the first failure, so a second failure ends in onNetworkError instead of another
         * resend.
         */
        public boolean retried;
    }

}
