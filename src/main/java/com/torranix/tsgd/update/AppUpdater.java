/*
 * Downloads one file on a new thread and shows percent progress in an ongoing notification,
 * posting the same percent as EventBus MsgEvents. When the download ends it launches the package
 * installer for the saved file. The caller fills an UpdateConfig with URL, folder, file name and
 * icon before start(). Listeners learn the outcome only through the tags downloadProgress
 * (carrying the percent), downloadError and downloadFinish, and the notification is cancelled in
 * both end cases.
 */
package com.torranix.tsgd.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torranix.tsgd.eventbus.MsgEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppUpdater {
    private static final String TAG = AppUpdater.class.getSimpleName();
    /**
     * One fixed id, so each progress update replaces the same notification and cancel() removes
     * it.
     */
    private static final int NOTIFICATION_ID = 8887;
    private Context mContext;
    private UpdateConfig mConfig;

    public AppUpdater(Context context, UpdateConfig config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * 后台下载，进度和结果通过 EventBus 发出，下载完成后打开安装界面
     */
    public void start() {
        // execute() below blocks, so it runs off the caller's thread; start() returns at once and
        // each call begins a separate download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(mConfig.getNotificationIcon())
                .setContentTitle("正在下载 " + mConfig.getFilename())
                .setOngoing(true);
        // Fixed before the request so the installer intent at the end points at the same file that
        // was written.
        File file = new File(mConfig.getPath(), mConfig.getFilename());
        try {
            Request request = new Request.Builder().url(mConfig.getUrl()).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                // A non-2xx status becomes an IOException so it takes the network-failure path;
                // nothing is created on disk in that case.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // Runs only after a successful status; its false result for an existing folder is
                // ignored, and a folder that cannot be made fails at FileOutputStream.
                new File(mConfig.getPath()).mkdirs();
                ResponseBody body = response.body();
                // contentLength() is -1 when the server sends no length, which the percent step
                // treats as unknown.
                long total = body.contentLength();
                long done = 0;
                // Starts at -1 so the first chunk always publishes, even at 0 percent.
                int percent = -1;
                byte[] buffer = new byte[8192];
                int len;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Computed in long so done*100 cannot overflow; with total 100000 and done
                        // 8192, 819200/100000 gives 8. An unknown or zero length reports 0
                        // throughout.
                        int now = total > 0 ? (int) (done * 100 / total) : 0;
                        // Publishes only when the whole percent changes, so notifications and
                        // events follow percent steps rather than every 8192-byte read.
                        if (now != percent) {
                            percent = now;
                            manager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, false).build());
                            EventBus.getDefault().post(new MsgEvent("downloadProgress", percent));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, whether a bad status, a stream error or a file error, removes the
            // notification and posts downloadError without opening the installer.
            Log.e(TAG, e.toString());
            manager.cancel(NOTIFICATION_ID);
            EventBus.getDefault().post(new MsgEvent("downloadError"));
            return;
        }
        // Reached only after the whole body is written and both streams are closed.
        manager.cancel(NOTIFICATION_ID);
        EventBus.getDefault().post(new MsgEvent("downloadFinish"));
        //安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // file: URI of the saved package with the APK MIME type, so the system installer handles
        // it.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed when mContext is not an Activity; starting an activity from such a context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
