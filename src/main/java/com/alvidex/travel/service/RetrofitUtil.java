/*
 * Builds one shared Retrofit instance in a static initializer, and the service interfaces are
 * created from get(). The base URL comes from the travel.api.url system property and falls back to
 * a built-in default when it is unset.
 */
package com.alvidex.travel.service;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {

    private static Retrofit retrofit;

    public static Retrofit get(){
        return retrofit;
    }

    static {
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("travel.api.url", "http://travel-api.example"))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .create()))
                .client(new OkHttpClient.Builder()
                        .readTimeout(90, TimeUnit.SECONDS)
                        .connectTimeout(90, TimeUnit.SECONDS)
                        .build())
                .build();
    }
}
