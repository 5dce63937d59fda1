/*
 * Groups the event types posted through OttoBusProvider.getInstance().post, as
 * ChooseCreatePlanActivity does with CreatePlanEvent. Otto delivers events by their class, so each
 * nested class is its own channel. Lombok gives the data-carrying ones getters, setters, equals
 * and a constructor that takes the fields in declaration order. The last three classes carry no
 * data; subscribers react only to their arrival.
 */
package com.alvidex.travel.event;

import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 各页面之间通过 OttoBusProvider 传递的事件
 */
public class OttoBusEvent {

    @Data
    @AllArgsConstructor
    public static class ClickSpotEvent {
        /**
         * Built as ClickSpotEvent(travelPlan, day, spot, inPlan), following the field order.
         */
        private TravelPlan travelPlan;
        private Date day;
        private Spot spot;
        private boolean inPlan;
    }

    @Data
    @AllArgsConstructor
    public static class ClickPlanEvent {
        private TravelPlan travelPlan;
    }

    @Data
    @AllArgsConstructor
    public static class CreatePlanEvent {
        /**
         * ChooseCreatePlanActivity posts this with the plan from the server's answer, not with its
         * local copy.
         */
        private TravelPlan travelPlan;
    }

    @Data
    @AllArgsConstructor
    public static class PlanChangedEvent {
        private TravelPlan travelPlan;
    }

    @Data
    @AllArgsConstructor
    public static class DeletePlanEvent {
        private Long planId;
    }

    @Data
    @AllArgsConstructor
    public static class DeleteDaySpotEvent {
        private Long spotId;
    }

    @Data
    @AllArgsConstructor
    public static class SelectedDayEvent {
        private Date day;
        private TravelPlan travelPlan;
        private List<DailySpotPlan> dailySpotPlans;
    }

    @Data
    @AllArgsConstructor
    public static class ChangeVisitDayEvent {
        /**
         * The constructor order is fromDay, toDay, travelPlan, dailySpotPlan.
         */
        private Date fromDay;
        private Date toDay;
        private TravelPlan travelPlan;
        private DailySpotPlan dailySpotPlan;
    }

    @Data
    @AllArgsConstructor
    public static class SwapPriorityEvent {
        /**
         * The two spot ids whose priorities are to be exchanged.
         */
        private Long spotId;
        private Long anotherSpotId;
    }

    public static class ResumeCreatePlanEvent {
    }

    public static class CollapseFragmentEvent {
    }

    public static class ChangeSpotSelectStateEvent {
    }
}
