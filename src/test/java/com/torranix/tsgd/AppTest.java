/*
 * Base for Robolectric tests. Before each test it starts a MockWebServer that answers from the
 * replies map by URL path and points NetworkUtils and HttpUtils at it. After each test it shuts
 * the server down. Subclasses fill replies, launch MainActivity and call await to drive the main
 * looper while background network threads finish.
 */
package com.torranix.tsgd;

import android.os.Looper;
import android.webkit.WebView;

import com.torranix.tsgd.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity with the update server and WeChat's API on a local MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    /** Replies by path; other paths get a 404. */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        // Path-keyed dispatch lets a test register replies in any order and reuses the same reply
        // for repeated requests.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is compared, so query parameters never change which reply
                // is chosen.
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Reassigned before any activity starts, so its update check and WeChat calls all reach
        // this server.
        NetworkUtils.UPDATE_URL = server.url("/api/update").toString();
        HttpUtils.WEIXIN_URL = server.url("/sns/").toString();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected MainActivity startMainActivity() {
        // setup() drives MainActivity through create and resume and makes it visible, so its
        // startup requests are already issued when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 s; background threads keep running between polls, so the loop idles,
        // checks, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever background callbacks posted to the main thread before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
