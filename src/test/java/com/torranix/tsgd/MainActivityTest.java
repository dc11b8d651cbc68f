/*
 * Checks MainActivity under Robolectric: WebView settings, local asset serving, link routing, back
 * handling, the file chooser, banner and reward-video bridge calls. AppTest's server answers
 * network calls. Each test starts a fresh activity and calls WebView clients or JavaScript-bridge
 * methods directly. It idles the main looper so posted work runs, then inspects shadows for loaded
 * URLs, started intents, toasts and child views.
 */
package com.torranix.tsgd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startOpensTheGameWithItsBridgeAndDestroyLetsGo() {
        // Kept as a controller so the same activity can be destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertEquals("http://app.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The activity itself is the JavaScript bridge, exposed to page script as jsObject.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("jsObject"));
        // The app's marker is appended to the default user agent rather than replacing it.
        assertTrue(settings.getUserAgentString().endsWith("tsgd/1.0"));
        // With a network present the cache mode stays default; offlineStartPrefersTheCache covers
        // the other branch.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        controller.destroy();
        // After destroy the activity must be off EventBus and its WeChat code receiver
        // unregistered, or the destroyed instance would still get events and broadcasts.
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.tsgd.WxRequestSucReciever")).isEmpty());
    }

    @Test
    public void offlineStartPrefersTheCache() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebSettings settings = webView(startMainActivity()).getSettings();
        // Offline, the WebView serves cached pages first and uses the network only on a miss.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
    }

    @Test
    public void localAssetsAnswerTsgdStaticAndLocalcache() throws IOException {
        WebView webView = webView(startMainActivity());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse response = client.shouldInterceptRequest(webView, "tsgd://static/js/app.js");
        assertEquals("text/javascript", response.getMimeType());
        // The wildcard CORS header lets page scripts from the web origin read these local
        // responses.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("var tsgd = \"asset\";\n", Okio.buffer(Okio.source(response.getData())).readUtf8());

        // The localcache value is URL-decoded before lookup, so js%2Fapp.js names js/app.js and a
        // request to any host can be answered from the package.
        response = client.shouldInterceptRequest(webView, "http://cdn.example/app.js?localcache=js%2Fapp.js");
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("var tsgd = \"asset\";\n", Okio.buffer(Okio.source(response.getData())).readUtf8());

        // A missing file yields null, so the WebView falls back to normal loading instead of
        // getting an empty reply.
        assertNull(client.shouldInterceptRequest(webView, "tsgd://static/js/missing.js"));
        assertNull(client.shouldInterceptRequest(webView, "http://cdn.example/a.js?localcache=missing.js"));
    }

    @Test
    public void linksStayInTheWebViewOutsideLinksGoToTheBrowserAndBackGoesBackFirst() {
        MainActivity activity = startMainActivity();
        WebView webView = webView(activity);
        final Uri link = Uri.parse("http://app.example/level/2");
        final Uri[] clicked = {link};
        // WebResourceRequest is an interface, so a proxy answering every method with clicked[0]
        // serves as it; only getUrl matters to the client.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> clicked[0]);

        // A same-site link loads inside the WebView and the call returns true.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        assertEquals(link.toString(), shadowOf(webView).getLastLoadedUrl());
        clicked[0] = Uri.parse("http://other.example/");
        // An outside link also returns true, but the WebView stays on the previous page and a
        // browser intent is started instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        assertEquals(link.toString(), shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(clicked[0], browser.getData());
        // the shadow keeps no history of its own: record the two pages as a WebView would
        shadowOf(webView).pushEntryToHistory("http://app.example/");
        shadowOf(webView).pushEntryToHistory(link.toString());
        // With history present, the first back press goes back in the WebView and leaves the
        // activity open.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With nothing left to go back to, the press finishes the activity instead of calling
        // goBack again.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Both DOWN and UP are sent because the activity may act on either; idling then runs any
        // posted work.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndReturnsThePick() {
        MainActivity activity = startMainActivity();
        List<Uri[]> results = new ArrayList<>();
        Intent chooser = openFileChooser(activity, results);
        // The chooser's main intent is a gallery pick, and camera capture is the first extra
        // choice.
        assertEquals(Intent.ACTION_PICK, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A result carrying data delivers that URI to the page's callback as a one-item array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, results.get(0));
    }

    @Test
    public void fileChooserCameraCancelAndStrayResults() {
        MainActivity activity = startMainActivity();
        List<Uri[]> results = new ArrayList<>();
        Intent chooser = openFileChooser(activity, results);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // OK with no data is read as a camera capture: the callback gets the EXTRA_OUTPUT URI the
        // camera intent carried, a file: URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, results.get(0));
        assertEquals("file", results.get(0)[0].getScheme());

        chooser = openFileChooser(activity, results);
        // Cancelling passes null to the callback rather than an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(results.get(1));

        // A result arriving when no chooser callback is pending shows the error toast instead of
        // throwing.
        shadowOf(activity).callOnActivityResult(8886, Activity.RESULT_OK, null);
        assertEquals("发生错误", ShadowToast.getTextOfLatestToast());
    }

    private static Intent openFileChooser(MainActivity activity, List<Uri[]> results) {
        WebView webView = webView(activity);
        // results::add is the value callback; onShowFileChooser must return true to claim the
        // request, and null params must be accepted.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, results::add, null));
        // Started for result, so the pick later comes back through onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void bannerFillsTheContainerOnceUntilRemoved() {
        MainActivity activity = startMainActivity();
        ViewGroup container = activity.findViewById(R.id.bannerContainer);
        // A real WebView runs bridge calls off the main thread, so the view work is posted and
        // idle() runs it.
        activity.JsBannerNative("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The banner spans the screen width at a 6.4:1 ratio; a width of 640 gives 640/6.4 = 100
        // pixels high.
        assertEquals(screen.x, banner.getLayoutParams().width);
        assertEquals(Math.round(screen.x / 6.4f), banner.getLayoutParams().height);

        // A second call replaces the banner instead of stacking another one.
        activity.JsBannerNative("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        assertNotSame(banner, container.getChildAt(0));

        // RemoveAllViews empties the container entirely.
        activity.RemoveAllViews();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void rewardVideoEndTellsThePage() {
        MainActivity activity = startMainActivity();
        // The second argument is handed back to the page once the reward video ends.
        activity.JsVideoNative("unit", "coin");
        shadowOf(Looper.getMainLooper()).idle();
        // Completion is reported by loading a javascript: URL that calls androidVideoEnded with
        // the quoted argument.
        assertEquals("javascript:androidVideoEnded('coin')", shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
