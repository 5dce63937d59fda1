/*
 * Pairs one TravelPlan with its list of DailySpotPlan entries so both move as a single
 * serializable object, with Lombok supplying an empty and an all-fields constructor.
 */
package com.alvidex.travel.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TravelPlanAndDailySpotPlan implements Serializable {
    private TravelPlan travelPlan;
    private List<DailySpotPlan> dailySpotPlanList;
}
