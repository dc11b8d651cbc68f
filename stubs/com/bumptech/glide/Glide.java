package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for Glide, whose served jar needs androidx artifacts that no registry reachable here
 * serves. Only the chain the app calls: the URL is fetched with OkHttp off the main thread, decoded
 * with BitmapFactory, and handed to the target on the main thread. There is no memory cache.
 */
public class Glide {
    private static final OkHttpClient client = new OkHttpClient();
    private String url;

    public static Glide with(Activity activity) {
        return new Glide();
    }

    public Glide asBitmap() {
        return this;
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public Glide skipMemoryCache(boolean skip) {
        return this;
    }

    public void into(final SimpleTarget<Bitmap> target) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Glide", url + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                if (bitmap == null) {
                    Log.e("Glide", url + " is no image");
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onResourceReady(bitmap, null);
                    }
                });
            }
        });
    }
}
