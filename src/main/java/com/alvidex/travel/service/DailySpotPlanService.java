/*
 * Retrofit endpoints that edit and read the per-day spot entries of a travel plan: moving an entry
 * to another day, changing its stay minutes, deleting it, listing one day, selecting or
 * unselecting a spot for a day, and swapping two entries' priority. Every call is a GET with query
 * parameters, and each change answers with a wrapped Boolean.
 */
package com.alvidex.travel.service;

import com.alvidex.travel.model.DailySpotPlan;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DailySpotPlanService {

    @GET("/api/v1/travel/daily/plan/changeDay")
    Call<ResponseWrapper<Boolean>> changeDay(@Query("id") Long id, @Query("day") String newDay);

    @GET("/api/v1/travel/daily/plan/changeLingerMinutes")
    Call<ResponseWrapper<Boolean>> changeLingerMinutes(@Query("id") Long id,
                                                       @Query("lingerMinutes") int lingerMinutes);

    @GET("/api/v1/travel/daily/plan/delete")
    Call<ResponseWrapper<Boolean>> delete(@Query("id") Long id);

    @GET("/api/v1/travel/daily/plan/queryDayPlan")
    Call<ResponseWrapper<List<DailySpotPlan>> > queryDayPlan(@Query("planId") Long planId,
                                                                 @Query("day") String day);

    /**
     * Selected and unSelected address a spot by the plan, spot and day triple rather than by the
     * entry id that changeDay and delete take.
     */
    @GET("/api/v1/travel/daily/plan/selected")
    Call<ResponseWrapper<Boolean>> selected(@Query("planId") Long planId,
                                            @Query("spotId") Long spotId,
                                            @Query("day") String day);

    @GET("/api/v1/travel/daily/plan/unSelected")
    Call<ResponseWrapper<Boolean>> unSelected(@Query("planId") Long planId,
                                              @Query("spotId") Long spotId,
                                              @Query("day") String day);

    /**
     * Takes two entry ids, so reordering is expressed as a pairwise exchange.
     */
    @GET("/api/v1/travel/daily/plan/swapPriority")
    Call<ResponseWrapper<Boolean>> swapPriority(@Query("firstId") Long firstId, @Query("secondId") Long secondId);
}
