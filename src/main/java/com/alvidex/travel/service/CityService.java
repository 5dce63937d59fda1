/*
 * Retrofit interface for fetching cities that match a keyword, paged by the base and offset query
 * parameters, with the list wrapped in ResponseWrapper.
 */
package com.alvidex.travel.service;

import com.alvidex.travel.model.City;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CityService {

    @GET("/api/v1/travel/city/list")
    Call<ResponseWrapper<List<City>>> list(@Query("keyword") String cityName,
                                           @Query("base")int base,
                                           @Query("offset") int offset);
}
