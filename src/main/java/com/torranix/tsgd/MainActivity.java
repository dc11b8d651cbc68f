package com.torranix.tsgd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torranix.tsgd.dialog.ProgressDialog;
import com.torranix.tsgd.eventbus.MsgEvent;
import com.torranix.tsgd.model.DataConstant;
import com.torranix.tsgd.model.JsonParser;
import com.torranix.tsgd.model.bean.VersionUpdateBean;
import com.torranix.tsgd.update.AppUpdater;
import com.torranix.tsgd.update.UpdateConfig;
import com.torranix.tsgd.utils.AppContUtils;
import com.torranix.tsgd.utils.AppInfoUtils;
import com.torranix.tsgd.utils.AppLogUtils;
import com.torranix.tsgd.utils.AppToastUtils;
import com.torranix.tsgd.utils.BaseApi;
import com.torranix.tsgd.wxapi.WXEntryActivity;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the listener for both the banner view and the reward video, so callbacks from both ad
 * types arrive in this one class.
 */
public class MainActivity extends AppCompatActivity implements UnifiedBannerADListener, RewardVideoADListener {
    private static final String TAG =MainActivity.class.getSimpleName();
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Pending file-input callback from onShowFileChooser; chooseAbove answers it once and then
     * clears it so the next chooser can store a new one.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Pending single-Uri callback from the openFileChooser overloads; onActivityResult checks it
     * before the array form.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Camera output file chosen in takePhoto; it is reused as the upload result when the chooser
     * returns no Intent, and as the file to media-scan.
     */
    private Uri imageUri;
    /**
     * Tag for the chooser started in takePhoto; onActivityResult ignores results carrying any
     * other code.
     */
    private int REQUEST_CODE = 8886;
    /**
     * Type string from JsVideoNative, kept until onVideoComplete passes it back to the page.
     */
    private String mType;
    /**
     * Written by shouldOverrideUrlLoading, which has no local of this name and so assigns this
     * field on every navigation.
     */
    private String url;
    /**
     * 广告 Container
     */
    private ViewGroup bannerContainer;
    /**
     * 广告 View
     */
    private UnifiedBannerView bv;
    /**
     * 激励视频运行
     */
    private RewardVideoAD rewardVideoAD;

    /**
     * Set in onADLoad and in onVideoCached respectively; nothing here resets either flag.
     */
    private boolean adLoaded;    // 广告加载成功
    private boolean videoCached; // 视频素材加载成功
    private Context mContext;
    private WxRequestSucReciever wxRequestSucReciever;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Registered before the update check so download events reach event(); onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        initUI();
        // Login results from WXEntryActivity arrive as broadcasts with this action; onDestroy
        // unregisters the receiver.
        wxRequestSucReciever = new WxRequestSucReciever();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tsgd.WxRequestSucReciever");
        //只收本应用（同签名）发出的广播
        registerReceiver(wxRequestSucReciever,intentFilter,"com.torranix.tsgd.permission.WX_AUTH",null);
        //检查更新
        NetworkUtils.postVersion(AppInfoUtils.getVersionName(mContext), new NetworkUtils.NetCallback() {
            @Override
            public void onSuccess(final String string) {
                Log.d(TAG,string);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCheck(string);
                    }
                });
            }
            @Override
            public void onFailed(Exception e) {

            }
        });

    }
    /**
     * Created during construction of the activity, so it is bound to the main thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Kept as a field because the dialog's click listener reads the download URL from it after
     * updateCheck has returned.
     */
    VersionUpdateBean versionUpdateBean;

    private void initUI() {
        bannerContainer = findViewById(R.id.bannerContainer);
        webView = findViewById(R.id.webView);
        // requestData configures the WebView and then loads this page, so views must be found
        // first.
        requestData("http://app.example/");

    }

    /**
     * Parses the reply and compares versions as floats: with versionName "1.2" and a remote v of
     * 1.3, 1.3 > 1.2 opens the dialog; a nonzero code or an equal or lower v only logs the
     * message. A null parse result skips both.
     */
    private void updateCheck(String string) {
        versionUpdateBean = JsonParser.parserJson(string, VersionUpdateBean.class);

        if (versionUpdateBean == null)
            return;
        // The text field carries the two characters backslash and n, which are turned into real
        // line breaks for the dialog message.
        if (versionUpdateBean.getCode() == 0 && versionUpdateBean.getData().getV() > Float.parseFloat(AppInfoUtils.getVersionName(mContext))) {
            //升级
           AlertDialog.Builder builder= new AlertDialog.Builder(mContext)
                    .setTitle(versionUpdateBean.getData().getT())
                    .setMessage(versionUpdateBean.getData().getC().replace("\\n","\n"))
                    .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //升级
                            AppLogUtils.d(TAG,"升级");
                            // The download starts before the dialog is created, and event()
                            // null-checks progressDialog for events that arrive in between.
                            update(versionUpdateBean.getData().getU(), DataConstant.FILE_DIR, "tsgd.apk");
                            progressDialog = new ProgressDialog(mContext);
                            progressDialog.show();
                        }
                    }).setCancelable(false);
           // When F is 0 a dismiss button is added; otherwise setCancelable(false) leaves the
           // upgrade button as the only way out.
           if(versionUpdateBean.getData().getF()==0){//不是强制更新
               builder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                   }
               });
           }
            builder.create().show();
        } else {
            //不升级
            AppLogUtils.d(TAG, versionUpdateBean.getMsg());
        }
    }

    /**
     * Hands the URL, target folder, file name and notification icon to AppUpdater and starts it;
     * event() handles the progress, finish and error messages.
     */
    private void update(String url, String filePath, String filename) {
        UpdateConfig config = new UpdateConfig();
        config.setUrl(url);
        config.setPath(filePath);
        config.setFilename(filename);
        config.setNotificationIcon(R.drawable.ic_logo);
        AppUpdater updater = new AppUpdater(this, config);
        updater.start();
    }
    /**
     * Runs on the main thread so it can touch the dialog; progressDialog is null until the user
     * taps upgrade, hence the checks, and other message strings fall through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(MsgEvent event) {
        String msg = event.getMessage();
        AppLogUtils.d(TAG, msg);
        switch (msg) {
            case "downloadProgress":
                if (progressDialog != null)
                    progressDialog.setProgress(event.getaInt());
                break;
            case "downloadFinish":
                if (progressDialog != null)
                    progressDialog.close();
                break;
            case "downloadError":
                if (progressDialog != null)
                    progressDialog.close();
                AppToastUtils.show(mContext, "下载出错");
                break;

        }
    }
    /**
     * getBanner destroys any existing banner first, so each call places a fresh banner and loads
     * it.
     */
    private void loadBanner() {
        UnifiedBannerView bv = getBanner();
        bv.loadAD();
    }

    /**
     * 激励视频广告
     */
    private void rewardVideoAD() {
        // A new ad object is built on every request with this activity as listener; onADLoad shows
        // it as soon as it loads.
        rewardVideoAD = new RewardVideoAD(this, "YOUR_AD_APP_ID", "YOUR_REWARD_VIDEO_POS_ID", this, true);
        rewardVideoAD.loadAD();
    }

    /**
     * Banner load failure; the SDK's error code and message are shown to the user.
     */
    @Override
    public void onNoAD(AdError adError) {
        Toast.makeText(
                this,
                String.format(Locale.getDefault(), "onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onADReceive() {
        Log.i(TAG, "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "onADClosed");

    }

    @Override
    public void onADClicked() {
        // getExt() may return null, in which case an empty string is logged.
        Log.i(TAG, "onADClicked : " + (bv.getExt() != null ? bv.getExt().get("clickUrl") : ""));

    }

    @Override
    public void onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay");
    }


    /**
     * 激励视频广告
     */
    @Override
    public void onADLoad() {
        // Shows the reward video as soon as it loads rather than waiting for a later user action.
        adLoaded = true;
        long expireTime = rewardVideoAD.getExpireTimestamp();
        // The expiry is on the elapsedRealtime clock, so it is shifted to wall time: with elapsed
        // 100000 and expiry 160000, the logged date is now plus 60 seconds.
        Date date = new Date(System.currentTimeMillis() + expireTime - SystemClock.elapsedRealtime());

        String srtMsg = "load ad success ! "
                + "expireTime = " + date;
        Log.d(
                TAG,
                "eCPM = "
                        + rewardVideoAD.getECPM()
                        + " , eCPMLevel = "
                        + rewardVideoAD.getECPMLevel() + "msg" + srtMsg);
        if (!adLoaded || rewardVideoAD == null) {
            Toast.makeText(this, "成功加载广告后再进行广告展示！", Toast.LENGTH_LONG).show();
            return;
        }
        // A given ad object can be shown once; another show needs a new request via
        // rewardVideoAD().
        if (rewardVideoAD.hasShown()) {
            Toast.makeText(this, "此条广告已经展示过，请再次请求广告后进行广告展示！", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // With expiry 160000 and delta 1000, showing happens only while elapsedRealtime is below
        // 159000; at 159500 the expired toast appears instead.
        long delta = 1000;
        //业务方要在showAD之前做isValid的判断
        //delta大于0的话，当广告展示时广告的过期时间小于当前时间+delta，则不会进行广告展示
        if (SystemClock.elapsedRealtime() < (expireTime - delta)) {
            rewardVideoAD.showAD();
        } else {
            Toast.makeText(this, "激励视频广告已过期，请再次请求广告后进行广告展示！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onVideoCached() {
        // Recorded for the cached video material; the show decision in onADLoad does not read it.
        videoCached = true;
        Log.i(TAG, "onVideoCached");
    }

    @Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
    }

    @Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");

    }

    @Override
    public void onReward() {
        Log.i(TAG, "onReward");
    }

    @Override
    public void onADClick() {
        // The click URL is read from the ad's extras map and only logged.
        Map ext = rewardVideoAD.getExts();
        String clickUrl = (String) ext.get("clickUrl");
        Log.i(TAG, "onADClick clickUrl: " + clickUrl);

    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
        // Calls the page's androidVideoEnded with mType placed inside single quotes as given by
        // the page, so the page learns which request finished.
        webView.loadUrl("javascript:androidVideoEnded('"+mType+"')");
    }

    @Override
    public void onADClose() {
        Log.i(TAG, "onADClose");

    }

    @Override
    public void onError(AdError adError) {
        Toast.makeText(
                this,
                String.format(Locale.getDefault(), "onError, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()), Toast.LENGTH_LONG).show();

    }

    /**
     * Bridge methods are called from page script off the UI thread, so this one and the banner,
     * removal and video methods post their work to the WebView's thread.
     */
    @JavascriptInterface//微信授权
    public void JsWXAuthNative(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The login code comes back later as a broadcast handled by WxRequestSucReciever.
                WXEntryActivity.weChatAuth(MainActivity.this);
            }
        });
    }

    @JavascriptInterface//加载广告的时候第一次点击加载，后面点击刷新
    public void JsBannerNative(String string) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();

            }
        });
    }

    @JavascriptInterface//移除广告
    public void RemoveAllViews() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The destroyed view stays referenced in bv; the next getBanner removes and
                // destroys it again before adding a new one.
                if (bv != null) {
                    bannerContainer.removeView(bv);
                    bv.destroy();
                }
            }
        });
    }

    @JavascriptInterface//激励视频
    public void JsVideoNative(String adUnit, String type) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Stored before loading so onVideoComplete can report which type of video
                // finished.
                mType = type;
                rewardVideoAD();
            }
        });
    }
    @JavascriptInterface
    public void ShareWechat(String url, final int type) {
        // Downloads the image at url as a bitmap, skipping Glide's memory cache, and shares only
        // once the bitmap is ready; type is passed through to ShareWeixin unchanged.
        Glide.with(this).asBitmap().load(url).skipMemoryCache(true).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                WXEntryActivity.ShareWeixin(MainActivity.this, MyApplication.iwxapi,resource,type);
            }
        });
    }

    /**
     * 请求数据
     *
     * @param pageUrl
     */
    private void requestData(String pageUrl) {
        // All settings and both clients are applied before the final loadUrl, so the first page
        // load already uses them.
        WebSettings settings = webView.getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 根据系统网络状态选择加载方式
        if (isNetworkConnected(this)) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        // Exposes this activity's @JavascriptInterface methods to page script under the name
        // jsObject.
        webView.addJavascriptInterface(this, "jsObject");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends two spaces, then "tsgd/" and the version name, so the server can see the app and
        // its version in each request.
        String userAgent = settings.getUserAgentString() + "  tsgd/" + AppInfoUtils.getVersionName(mContext);
        AppLogUtils.d("userAgent",userAgent);
        settings.setUserAgentString(userAgent);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("WebViewActivity", "shouldInterceptRequest thread id: " + Thread.currentThread().getId());
                String localUrl = url.replace("%2F", "/");
                Log.i("WebViewActivity", url);
                //通过替换成自定义协议，然后使用自定义协议进行识别，后面替换成需要缓存的cdn地址
                if (localUrl.startsWith("tsgd://static/")) {
                    String mimeType = getMimeType(localUrl);
                    InputStream inputStream;
                    try {
                        String assetsPath = localUrl.replace("tsgd://static/", "");
                        inputStream = getAssets().open(assetsPath);
                        Log.i("WebViewActivity:加载", "mimeType:" + mimeType + "     InputStream:" + assetsPath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Map<String, String> map = new HashMap<>();
                            //允许跨域
                            map.put("Access-Control-Allow-Origin", "*");
                            // From API 21 the response can carry headers, so a wildcard CORS
                            // header lets the page's scripts read these assets.
                            return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", map, inputStream);
                        } else {
                            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                        }

                    } catch (IOException e) {
                        // A missing asset is logged, and the request then goes on to the query
                        // check and the default loader.
                        Log.e("WebViewActivity:error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                //替换url后面的参数
                int i = url.lastIndexOf("?");
                if (i != -1) {
                    String params = url.substring(i + 1);
                    params = params.replace("%2F", "/");
                    if (params.contains("localcache")) {
                        String mimeType = getMimeType(params);
                        InputStream inputStream;
                        try {
                            String assetsPath = params.substring(params.indexOf("=") + 1);
                            inputStream = getAssets().open(assetsPath);
                            Log.i("加载", "mimeType:" + mimeType + "     InputStream:" + assetsPath);
                            return new WebResourceResponse(mimeType, "UTF-8", inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // No match or no asset: the WebView loads the URL itself.
                return super.shouldInterceptRequest(view, url);
            }
            // Links on the host of pageUrl load in this WebView; other hosts go to an external
            // ACTION_VIEW app, and the method returns true in both cases.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                } else {
                    //之前版本
                    url = request.toString();
                }
                try {
                    Log.e("url",url);
                    if (Uri.parse(pageUrl).getHost().equals(Uri.parse(url).getHost())) {
                        webView.loadUrl(url);
                    } else {
                        //站外地址交给系统打开，不带 jsObject
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception e) {
                    // If anything throws, such as a URL without a host giving null from getHost or
                    // no app handling the Intent, false lets the WebView load the URL itself.
                    return false;
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            // The openFileChooser overloads all lead here and hold a single-Uri callback, then
            // open the same chooser as onShowFileChooser.
            private void openFileChooser(ValueCallback<Uri> uploadFile) {
                Log.e("FileChooser", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadFile;
                takePhoto();
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                Log.e("FileChooser", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(uploadFile);

            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Log.e("FileChooser", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(uploadFile);

            }

            /*>= Android 5.0+ **/
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, FileChooserParams fileChooserParams) {
                Log.e("FileChooser", "运行方法 onShowFileChooser");
                // Returning true means the callback must be answered later; chooseAbove does this,
                // passing null on cancel.
                mUploadCallbackAboveL = uploadFile;
                takePhoto();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
       // Loaded last so that both clients are already installed for the first navigation.
       webView.loadUrl(pageUrl);

    }
    /**
     * 动态获取mimeType
     */
    private String getMimeType(String url) {
        // Picks a type by suffix and defaults to text/html; for example "font.woff2" does not end
        // in ".woff" and so is served as text/html.
        String param;
        if (url.endsWith(".js")) {
            param = "text/javascript";
        } else if (url.endsWith(".css")) {
            param = "text/css";
        } else if (url.endsWith(".ttf")) {
            param = "application/x-font-ttf";
        } else if (url.endsWith(".gif")) {
            param = "image/gif";
        } else if (url.endsWith(".png")) {
            param = "image/png";
        } else if (url.endsWith(".jpg")) {
            param = "image/jpg";
        } else if (url.endsWith(".jpeg")) {
            param = "image/jpeg";
        } else if (url.endsWith(".m4a")) {
            param = "audio/mp4";
        } else if (url.endsWith(".otf")) {
            param = "application/x-font-otf";
        } else if (url.endsWith(".eot")) {
            param = "application/vnd.ms-fontobject";
        } else if (url.endsWith(".svg")) {
            param = "image/svg+xml";
        } else if (url.endsWith(".woff")) {
            param = "application/x-font-woff";
        } else {
            param = "text/html";
        }
        return param;
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The camera Intent is given as an extra initial option beside the gallery pick; when the
        // result has no Intent, the chooseBelow and chooseAbove methods take imageUri as the
        // photo.
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;//保存路径
        String mTempPhotoPath = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        imageUri = Uri.fromFile(new File(path + mTempPhotoPath));
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 指定调用相机拍照后照片的储存路径
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent i2 = Intent.createChooser(i, "Image Chooser");
        i2.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        startActivityForResult(i2, REQUEST_CODE);
    }

    /**
     * 判断网络状态
     *
     * @param context
     * @return true 网络连接， false 网络已断开
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a thrown exception or no active network all give false; a network still
        // connecting counts as connected.
        if (context != null) {
            try {
                // 发生异常将认为网络已断开
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return (networkInfo != null && networkInfo.isConnectedOrConnecting());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取 UnifiedBannerView
     *
     * @return UnifiedBannerView
     */
    private UnifiedBannerView getBanner() {
        // The old banner is removed and destroyed first, so the container holds at most one banner
        // from this method.
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        this.bv = new UnifiedBannerView(this, "YOUR_AD_APP_ID", "YOUR_BANNER_POS_ID", this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;

    }

    /**
     * 代码定义 banner 大小
     *
     * @return ViewGroup.LayoutParams
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        // The banner spans the full screen width at a 6.4:1 ratio: a 1080-pixel-wide screen gives
        // round(168.75) = 169 pixels of height.
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x,
                Math.round(screenSize.x / 6.4F));
    }


    // 重写onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; the activity handles Back only when there is
        // no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        // The receiver and EventBus are unregistered before the WebView is torn down; webView is
        // null afterwards.
        super.onDestroy();
        unregisterReceiver(wxRequestSucReciever);
        EventBus.getDefault().unregister(this);
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    /**
     * 更新图库
     */
    private void updatePhotos() {
        // Asks the media scanner to index imageUri; it is sent for any OK result, including a
        // gallery pick.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        MainActivity.this.sendBroadcast(intent);
    }

    /**
     * <5.0 返回调用方法
     */
    private void chooseBelow(int resultCode, Intent data) {
        // A returned Uri, the camera file when no Intent returns, or null on cancel or an empty
        // Intent: exactly one value is passed, and the callback is then cleared.
        Log.e("FileChooser", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            // 更新相册
            updatePhotos();
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.e("FileChooser", "系统返回URI：" + uri.toString());
                    mUploadCallbackBelow.onReceiveValue(uri);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * >5.0 返回调用方法
     */
    private void chooseAbove(int resultCode, Intent data) {
        Log.e("FileChooser", "返回调用方法--chooseAbove");
        // Same three outcomes as chooseBelow, with the single Uri wrapped in a one-element array
        // as the array callback expects.
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Uri[] uris = new Uri[]{uri};
                    for (int i = 0; i < uris.length; i++) {
                        Log.e("FileChooser", "系统返回URI：" + uris[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(uris);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Log.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The single-Uri callback is checked first; if neither callback is pending, the result is
        // dropped with an error toast.
        if (requestCode == REQUEST_CODE) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            } else {
                Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //微信授权
    public class WxRequestSucReciever extends BroadcastReceiver {
        /**
         * Trades the login code for account data through BaseApi and hands the result to the
         * page's wechatNativeCallback; JSONObject.quote turns it into a JavaScript string literal
         * with quotes and backslashes escaped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
         String code =   intent.getStringExtra("code");

         // Broadcasts without a code are ignored, and the failure and network-error callbacks
         // leave the page without any reply.
         if (code!=null){
             Log.e("TAG","code<--------->");
             BaseApi.getInstance().requestWeChatCode(MainActivity.this, AppContUtils.WX_APP_ID, AppContUtils.WX_APP_SECRET, code, "authorization_code", new BaseApi.WXRequestCallBack() {
                 @Override
                 public void onSuccess(boolean type, String result) {
                     webView.loadUrl("javascript:wechatNativeCallback("+JSONObject.quote(result)+")");
                 }

                 @Override
                 public void onFailure(boolean type, String result) {

                 }

                 @Override
                 public void onNetworkError() {

                 }
             });
         }
        }
    }
}
