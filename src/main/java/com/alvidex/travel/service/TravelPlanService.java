/*
 * Retrofit endpoints for whole travel plans: renaming a plan, moving its start or end date,
 * validating it, creating a plan alone or together with its daily plans, deleting it, and listing
 * a user's plans with their daily entries. Dates are sent as strings, and updates return a wrapped
 * Boolean.
 */
package com.alvidex.travel.service;

import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TravelPlanService {

    /**
     * Unlike the other services, these paths have no leading slash, so Retrofit resolves them
     * relative to the base URL's path rather than the host root.
     */
    @GET("api/v1/travel/plan/changeEndDate")
    Call<ResponseWrapper<Boolean>> changeEndDate(@Query("id") Long planId,
                                                 @Query("endDate") String endDate);

    @GET("api/v1/travel/plan/changeStartDate")
    Call<ResponseWrapper<Boolean>> changeStartDate(@Query("id") Long planId, @Query("startDate") String startDate);

    @GET("api/v1/travel/plan/changeName")
    Call<ResponseWrapper<Boolean>> changeTravelPlanName(@Query("id") Long planId,
                                @Query("travelName") String travelName);

    @POST("api/v1/travel/plan/checkPlan")
    Call<ResponseWrapper<Boolean>>checkPlan(@Body TravelPlan travelPlan);

    @POST("api/v1/travel/plan/createEmptyDailyPlan")
    Call<ResponseWrapper<String>>createEmptyDailyPlan(@Body TravelPlan travelPlan);

    @POST("api/v1/travel/plan/createPlanAndDailyPlan")
    Call<ResponseWrapper<TravelPlan>>createPlanAndDailyPlan(@Body TravelPlanAndDailySpotPlan plan);

    @POST("api/v1/travel/plan/create")
    Call<ResponseWrapper<TravelPlan>>createTravelPlan(@Body TravelPlan travelPlan);

    @GET("api/v1/travel/plan/deletePlan")
    Call<ResponseWrapper<Boolean>>deletePlan(@Query("id") Long id);

    /**
     * Each item pairs a plan with its daily spot plans, all fetched for one user in a single call.
     */
    @GET("api/v1/travel/plan/query")
    Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> query(@Query("userId") Long userId);
}
