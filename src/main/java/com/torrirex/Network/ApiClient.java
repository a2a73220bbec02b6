package com.torrirex.Network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the server. The base URL comes from the system property
 * "torrirex.api.url" (default "http://localhost:8080/") and is read on every call, so a changed
 * setting gives a new client.
 */
public class ApiClient {
    private static Retrofit retrofit;
    private static String baseUrl;

    public static Retrofit getClient() {
        String url = System.getProperty("torrirex.api.url", "http://localhost:8080/");
        if (retrofit == null || !url.equals(baseUrl)) {
            baseUrl = url;
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks touch views, so they run on the main thread. Retrofit does this by
                    // itself only when it detects the Dalvik VM, not on a JVM host.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            new Handler(Looper.getMainLooper()).post(runnable);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
