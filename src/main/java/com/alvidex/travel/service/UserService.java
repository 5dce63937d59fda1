/*
 * Retrofit endpoints for logging in and registering, with Lombok-generated request and response
 * bodies.
 */
package com.alvidex.travel.service;

import com.alvidex.travel.model.User;

import lombok.Data;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UserService {

    @POST("/api/v1/travel/user/login")
    Call<ResponseWrapper<LoginResponse>> login(@Body LoginReq loginReq);

    @POST("/api/v1/travel/user/register")
    Call<ResponseWrapper<Long>> register(@Body User user);

    @Data
    class LoginReq{
        private String keyword;
        private String password;
    }

    @Data
    class LoginResponse{
        private Long userId;
        private Boolean loginSuccess;
    }
}
