/*
 * Drives HttpUtils against a MockWebServer under Robolectric. Each test queues canned responses
 * and makes calls. It then takes results from the shared callback through the heard queue and
 * checks what the server recorded. A last test covers the static JSON helpers' conversions and
 * their defaults.
 */
package com.torranix.tsgd.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may arrive on other threads, so results pass to the test through a blocking queue.
     * Bodies and the text "network error" share this one queue and keep their order.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
            heard.add(result);
        }

        @Override
        public void onNetworkError() {
            heard.add("network error");
        }
    };

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String next() throws InterruptedException {
        // poll gives null after ten seconds with nothing heard; the AssertionError fails the test
        // at once instead of comparing null.
        String result = heard.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no callback");
        }
        return result;
    }

    @Test
    public void requestHttpSendsGetWithQueryAndPostWithBody() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        // The second assertion shows that a 500 status still reaches onSuccess with its body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("posted"));
        // With the sixth argument false and no body, the query a=1 is appended after '?' and a GET
        // is sent.
        HttpUtils.requestHttp(context, server.url("/get").toString(), null, 0, false, false, "a=1", callback);
        assertEquals("got", next());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /get?a=1 HTTP/1.1", get.getRequestLine());

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"b\":2}");
        // With the sixth argument true, the body goes out as a POST; the query argument is null
        // here.
        HttpUtils.requestHttp(context, server.url("/post").toString(), body, 0, false, true, null, callback);
        assertEquals("posted", next());
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"b\":2}", post.getBody().readUtf8());
    }

    @Test
    public void requestToHttpPostsTheFormAndRetriesItOnce() throws Exception {
        // The first attempt is cut off after the request is read, so only a retry can get the
        // queued ok. A request count of 2 shows exactly one retry.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setBody("ok"));
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("a", 1);
        // Values are form-encoded as UTF-8: & becomes %26, = becomes %3D and 中 becomes its three
        // bytes %E4%B8%AD. LinkedHashMap keeps a before b.
        form.put("b", "2&c=中");
        HttpUtils.requestToHttp(context, server.url("/form").toString(), 0, false, true, null, form, callback);
        assertEquals("ok", next());
        assertEquals(2, server.getRequestCount());
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("a=1&b=2%26c%3D%E4%B8%AD", request.getBody().readUtf8());
        }
        // Neither attempt may write the form fields to the log under the tag HttpUtils.
        assertTrue(ShadowLog.getLogsForTag("HttpUtils").stream().noneMatch(log -> log.msg.contains("a=1")));
    }

    @Test
    public void refusedConnectionOrNoNetworkEndInOnNetworkError() throws Exception {
        server.start();
        String url = server.url("/refused").toString();
        // The URL keeps the port the running server had; once the server is shut down, each call
        // below meets a refused connection.
        server.shutdown();
        // Each call has its own URL: onNetworkError runs before the entry is unlisted, so a repeat would be dropped.
        HttpUtils.requestHttp(context, url + "/get", null, 0, false, false, "a=1", callback);
        assertEquals("network error", next());
        HttpUtils.requestHttp(context, url + "/post", RequestBody.create(null, "x"), 0, false, true, null, callback);
        assertEquals("network error", next());
        HttpUtils.requestToHttp(context, url + "/form", 0, false, true, null, Collections.<String, Object>singletonMap("a", 1), callback);
        assertEquals("network error", next());
        // Half a second of silence shows that each failed call was reported once, the retried form
        // post included.
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the poll below uses no timeout, so onNetworkError must already
        // have run when requestHttp returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HttpUtils.requestHttp(context, HttpUtils.GET_WX_INFO, null, 0, false, false, "a=1", callback);
        assertEquals("network error", heard.poll());
    }

    @Test
    public void jsonHelpersReadValuesAndFallBackToDefaults() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":42,\"d\":3.9,\"n\":\"12\",\"b\":true,\"nul\":null,"
                + "\"o\":{\"k\":1},\"a\":[1]}");
        assertEquals("x", HttpUtils.getJSONString(json, "s"));
        // A number is read as its text, so 42 gives "42". A boolean, a double or JSON null gives
        // the empty string, as does a null object.
        assertEquals("42", HttpUtils.getJSONString(json, "i"));
        assertEquals("", HttpUtils.getJSONString(json, "b"));
        assertEquals("", HttpUtils.getJSONString(json, "d"));
        assertEquals("", HttpUtils.getJSONString(json, "nul"));
        assertEquals("", HttpUtils.getJSONString(null, "s"));
        assertEquals(1, HttpUtils.getJSONObject(json, "o").getInt("k"));
        // A key holding another type gives null from the object and array getters, as does a
        // missing key.
        assertNull(HttpUtils.getJSONObject(json, "a"));
        assertEquals(1, HttpUtils.getJSONArray(json, "a").length());
        assertNull(HttpUtils.getJSONArray(json, "missing"));
        // getJSONLong parses the string "12" to 12, cuts 3.9 down to 3 and gives 0 for the
        // non-numeric "x".
        assertEquals(12, HttpUtils.getJSONLong(json, "n"));
        assertEquals(3, HttpUtils.getJSONLong(json, "d"));
        assertEquals(0, HttpUtils.getJSONLong(json, "s"));
        // getJSONInt also truncates, so 7.8 gives 7, and a missing key gives 0; getJSONDouble
        // gives 0.0 for a boolean.
        assertEquals(7, HttpUtils.getJSONInt(new JSONObject("{\"v\":7.8}"), "v"));
        assertEquals(0, HttpUtils.getJSONInt(json, "missing"));
        assertEquals(3.9, HttpUtils.getJSONDouble(json, "d"), 0);
        assertEquals(0.0, HttpUtils.getJSONDouble(json, "b"), 0);
    }
}
