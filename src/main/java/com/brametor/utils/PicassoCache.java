/*
 * Lazily builds one app-wide Picasso whose OkHttp downloader caches responses in a 100 MB picasso
 * folder under the app cache directory. An interceptor adds a one-day Cache-Control max-age header
 * to each request.
 */
package com.brametor.utils;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class PicassoCache {

    private static Picasso instance;

    private final static int CACHE_MAX_AGE = 24 * 60 * 60;
    private final static int CACHE_SIZE = 100 * 1024 * 1024;

    /**
     * The constructor's job is to fill the static instance field. getPicassoInstance discards the
     * PicassoCache object itself.
     */
    private PicassoCache(Context context) {

        File cacheDir = new File(context.getCacheDir().getAbsolutePath(), "picasso");
        Cache cache = new Cache(cacheDir, CACHE_SIZE);

        OkHttpClient client = new OkHttpClient();
        client.setCache(cache);
        client.interceptors().add(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request.newBuilder()
                    .addHeader("Cache-Control", String.format("max-age=%d", CACHE_MAX_AGE))
                    .build());

                return response;
            }
        });

        Picasso.Builder picassoBuilder = new Picasso.Builder(context);
        picassoBuilder.downloader(new OkHttpDownloader(client));

        instance = picassoBuilder.build();
    }

    public static Picasso getPicassoInstance(Context context) {

        // Built only on the first call, with that call's context; later contexts are ignored.
        if (instance == null) {
            new PicassoCache(context);
        }

        return instance;
    }
}
