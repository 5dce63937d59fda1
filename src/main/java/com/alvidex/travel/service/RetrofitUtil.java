package com.alvidex.travel.service;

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
                .baseUrl("http://travel-api.example")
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
