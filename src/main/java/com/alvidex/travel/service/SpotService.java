/*
 * Retrofit endpoints for looking up tourist spots: paged listing by city, keyword search, the
 * spots attached to one plan day, batch lookup by id, and nearby spots. Each call returns a
 * wrapped list of Spot.
 */
package com.alvidex.travel.service;

import com.alvidex.travel.model.NearSpotRequest;
import com.alvidex.travel.model.Spot;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SpotService {

    @GET("/api/v1/travel/spots/list")
    Call<ResponseWrapper<List<Spot>>> list(@Query("city") String city,
                                           @Query("offset") int offset,
                                           @Query("size") int size);

    /**
     * Pages with base and offset like CityService.list, whereas list pages with offset and size.
     */
    @GET("/api/v1/travel/spots/queryByName")
    Call<ResponseWrapper<List<Spot>>> queryByName(@Query("keyword") String keyword,
                                           @Query("base") int base,
                                           @Query("offset") int offset);

    @GET("/api/v1/travel/spots/queryByPlanIdAndDay")
    Call<ResponseWrapper<List<Spot>>> queryByPlanIdAndDay(@Query("planId") Long planId,
                                                          @Query("day") String day);

    /**
     * Sent as a POST whose body is the id list serialized as a JSON array, so the ids do not go
     * into the URL.
     */
    @POST("/api/v1/travel/spots/queryBySpotIdList")
    Call<ResponseWrapper<List<Spot>>> queryBySpotIdList(@Body List<Long> spotIdList);

    @POST("/api/v1/travel/spots/listNearSpots")
    Call<ResponseWrapper<List<Spot>>> listNearSpots(@Body NearSpotRequest request);
}
