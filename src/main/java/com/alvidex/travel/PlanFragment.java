/*
 * Drives a travel-plan screen: a week calendar, a month popup calendar and a list of the spots
 * planned for the selected day. setData fetches every plan for the current user, calDayPlan groups
 * the returned spot plans into per-day DayPlan buckets, and getFlags marks each date a plan covers
 * on both calendars. Each way of picking a day (week tap, popup pick, today button, or a fetch
 * completing) updates selectDay, looks up that day's spots and enclosing plan, refills the adapter
 * and posts a SelectedDayEvent. Otto events from elsewhere trigger a refetch or move a spot
 * between days in memory.
 */
package com.alvidex.travel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.alvidex.travel.calendar.CalendarListPopwindowPreview;
import com.alvidex.travel.calendar.EmptyRecyclerView;
import com.alvidex.travel.calendar.RecycleViewDivider;
import com.alvidex.travel.calendar.SpotListAdapter;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfoProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import journeycalendar.jessie.com.calendarlib.journey.DateUtil;
import journeycalendar.jessie.com.calendarlib.journey.all.CalendarDay;
import journeycalendar.jessie.com.calendarlib.journey.week.WeekCalendar;
import journeycalendar.jessie.com.calendarlib.journey.week.listener.OnDateClickListener;
import journeycalendar.jessie.com.calendarlib.journey.week.listener.OnWeekChangeListener;
import journeycalendar.jessie.com.calendarlib.journey.week.tools.DensityUtil;
import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlanFragment extends Fragment {

    private static final String TAG = PlanFragment.class.getSimpleName();
    /**
     * Produces the yyyy-MM-dd keys stored in DayPlan.date and the flag strings given to both
     * calendars, so lookups only match strings formatted with this same pattern.
     */
    private DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
    //布局view
    private View view;
    //上下文
    private Context context;
    //回到当天
    private TextView text_today;
    //返回
    private ImageView img_back;
    //日历title  layout
    private RelativeLayout rl_bar;
    //当前月
    private TextView journey_month;
    //点击当前月
    private View journey_month_click;
    //周日历
    private WeekCalendar weekCalendar;
    //日历title
    private TextView journey_data_title;
    //当天旅行计划
    private EmptyRecyclerView journey_events;

    //无行程
    private LinearLayout ly_default;

    //预览日历控件
    private CalendarListPopwindowPreview preview;

    /**
     * Created in initRecycleView and refilled through fillData whenever the selected day or the
     * fetched data changes.
     */
    private SpotListAdapter spotListAdapter;

    //选中的日期
    private DateTime selectDay;

    /**
     * Raw server result from the last successful fetch; stays null until one arrives, which
     * setSelectedTravelPlan treats as no plan.
     */
    private List<TravelPlanAndDailySpotPlan> planList;

    /**
     * Per-day buckets built by calDayPlan; setData replaces this with an empty list before each
     * request, so lookups made while a fetch is pending find no spots.
     */
    private List<DayPlan> dayPlans;

    /**
     * Plan whose start and end dates enclose selectDay, or null; recomputed by
     * setSelectedTravelPlan before every fill and every SelectedDayEvent post.
     */
    private TravelPlan selectedTravelPlan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts on today at midnight so the first fetch shows today's spots.
        selectDay = new DateTime().withTimeAtStartOfDay();

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below receive
        // events for the fragment's whole lifetime, not only while its view exists.
        OttoBusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_plan, container, false);
        context = view.getContext();

        initView();

        initRecycleView();

        setDefault();

        setListener();

        journey_month.setText(String.valueOf(selectDay.getMonthOfYear()));
        journey_data_title.setText(OtherUtils.formatDate(selectDay.toDate()));

        // The event is posted before the adapter is refilled here, while the popup and today paths
        // refill first; subscribers get the same list either way.
        weekCalendar.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onDateClick(DateTime dateTime) {
                selectDay = dateTime;
                journey_month.setText(String.valueOf(dateTime.getMonthOfYear()));
                journey_data_title.setText(OtherUtils.formatDate(dateTime.toDate()));

                List<DailySpotPlan> dailySpotPlans = findDailySpotPlans(dateTime.toDate());

                setSelectedTravelPlan(dateTime.toDate());

                OttoBusProvider.getInstance().post(new OttoBusEvent.SelectedDayEvent(dateTime.withTimeAtStartOfDay().toDate(), selectedTravelPlan, dailySpotPlans));

                spotListAdapter.fillData(dailySpotPlans, selectedTravelPlan);
            }
        });
        weekCalendar.setOnWeekChangeListener(new OnWeekChangeListener() {
            @Override
            public void onWeekChange(DateTime dateTime, boolean next) {
                // Only the month label follows week paging; the selected day and list stay
                // unchanged until a date is tapped.
                journey_month.setText(String.valueOf(dateTime.getMonthOfYear()));
            }
        });

        preview = new CalendarListPopwindowPreview(context);
        preview.setOnCalendarSelectListener(new CalendarListPopwindowPreview.CalendarSelectListener() {
            @Override
            public void onCalendarSelect(int year, int month, int day) {
                // month comes zero-based as in java.util.Calendar, so 0 is shown as 1.
                journey_month.setText(String.valueOf(month + 1));
                journey_data_title.setText(year + "年" + (month + 1) + "月" + day + "号");

                // getInstance keeps the current time of day after set(year, month, day);
                // withTimeAtStartOfDay then drops it so the value matches the other selection
                // paths.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                DateTime selectedDate = new DateTime(calendar).withTimeAtStartOfDay();
                selectDay = selectedDate;

                weekCalendar.setSelectedDate(selectedDate);

                List<DailySpotPlan> dailySpotPlans = findDailySpotPlans(selectedDate.toDate());

                setSelectedTravelPlan(selectedDate.toDate());

                spotListAdapter.fillData(dailySpotPlans, selectedTravelPlan);

                OttoBusProvider.getInstance().post(new OttoBusEvent.SelectedDayEvent(selectedDate.withTimeAtStartOfDay().toDate(), selectedTravelPlan, dailySpotPlans));

                preview.dismissPop();
            }
        });
        // Marks the initial selectDay before the first fetch; the list stays empty until setData's
        // callback fills it.
        weekCalendar.setSelectedDate(new DateTime(selectDay));

        // Views, adapter and preview must exist before this call, because the response callback
        // writes to all of them.
        setData();

        return view;
    }

    private void initView() {
        text_today = view.findViewById(R.id.text_today);
        img_back = view.findViewById(R.id.img_back);
        rl_bar = view.findViewById(R.id.rl_bar);
        journey_month = view.findViewById(R.id.journey_month);
        journey_month_click = view.findViewById(R.id.journey_month_click);
        weekCalendar = view.findViewById(R.id.weekCalendar);
        journey_data_title = view.findViewById(R.id.journey_data_title);
        journey_events = view.findViewById(R.id.journey_events);
        ly_default = view.findViewById(R.id.ly_default);
    }


    private void setListener() {

        text_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preview != null) {
                    // The popup is moved back to the current month too, so reopening it does not
                    // show the month that was last browsed.
                    preview.goMonth(DateUtil.getCurDayDateTime());
                }
                selectDay = DateUtil.getCurDayDateTime();
                journey_data_title.setText(OtherUtils.formatDate(DateUtil.getCurDayDate()));

                // reset is called before setSelectedDate so the week strip returns to the current
                // week before today is marked.
                weekCalendar.reset();
                journey_month.setText("" + (DateUtil.getCurDay().get(Calendar.MONTH) + 1));
                weekCalendar.setSelectedDate(DateUtil.getCurDayDateTime());//返回当天
                List<DailySpotPlan> dailySpotPlans = findDailySpotPlans(selectDay.toDate());
                setSelectedTravelPlan(selectDay.toDate());
                spotListAdapter.fillData(dailySpotPlans, selectedTravelPlan);
                OttoBusProvider.getInstance().post(new OttoBusEvent.SelectedDayEvent(selectDay.toDate(), selectedTravelPlan, dailySpotPlans));
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button first closes an open popup; only when none is shown does it hide
                // the bottom sheet found under the root view with id bottom_sheet.
                // BottomSheetBehavior.from throws if that view has no BottomSheetBehavior
                // attached.
                if (preview.isShow()) {
                    preview.dismissPop();
                } else {
                    BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(v.getRootView().findViewById(R.id.bottom_sheet));
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        journey_month_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH is zero-based and is passed unchanged to CalendarDay, the same
                // convention the popup's select listener reports back.
                Calendar calendar = selectDay.toCalendar(new Locale("zh", "ZH"));
                preview.setSelect(new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
                preview.goMonth(selectDay);
                // The popup is anchored to the title bar rl_bar.
                preview.showPop(rl_bar);

            }
        });
    }

    private void setDefault() {
        journey_events.setEmptyView(ly_default);
    }


    private void initRecycleView() {
        // Vertical list with a divider sized as 10dp converted to pixels and drawn in default_bg.
        journey_events.setLayoutManager(new LinearLayoutManager(context));
        journey_events.setEmptyView(ly_default);
        journey_events.addItemDecoration(new RecycleViewDivider(
                context, LinearLayoutManager.HORIZONTAL, DensityUtil.dip2px(context, 10), ContextCompat.getColor(context, R.color.default_bg)));

        spotListAdapter = new SpotListAdapter();

        journey_events.setAdapter(spotListAdapter);


    }

    /**
     * Linear scan over dayPlans comparing yyyy-MM-dd strings; returns the stored list itself, not
     * a copy, so the adapter and later moves share it. With no match, or before any fetch, it
     * returns a new empty list.
     */
    private List<DailySpotPlan> findDailySpotPlans(Date date) {
        String dateString = OtherUtils.formatDate(date, "yyyy-MM-dd");

        for (DayPlan dayPlan : dayPlans) {
            if (dateString.equals(dayPlan.getDate())) {
                return dayPlan.getDailySpotPlanList();
            }
        }

        return new ArrayList<>();
    }

    @Subscribe
    public void onCreatePlan(OttoBusEvent.CreatePlanEvent createPlanEvent) {
        // selectedTravelPlan set here is only used until setData's response recomputes it from
        // selectDay.
        selectedTravelPlan = createPlanEvent.getTravelPlan();
        // Jumps to the new plan's first day so the refetched list shows that day's spots.
        selectDay = new DateTime(createPlanEvent.getTravelPlan().getStartDate());

        setData();
    }

    @Subscribe
    public void onPlanChanged(OttoBusEvent.PlanChangedEvent planChangedEvent) {
        // Any change elsewhere triggers a full refetch and rebuild instead of patching dayPlans.
        setData();
    }

    @Subscribe
    public void onDeletePlan(OttoBusEvent.DeletePlanEvent deletePlanEvent) {
        setData();
    }

    @Subscribe
    public void onClickPlan(OttoBusEvent.ClickPlanEvent clickPlanEvent) {
        selectedTravelPlan = clickPlanEvent.getTravelPlan();
        selectDay = new DateTime(clickPlanEvent.getTravelPlan().getStartDate());

        setData();
    }

    @Subscribe
    public void onChangeVisitDay(OttoBusEvent.ChangeVisitDayEvent changeVisitDayEvent) {
        // Moves one spot plan onto the target day in memory only; no request is sent and the
        // adapter is not refilled here.
        DateTime toDay = new DateTime(changeVisitDayEvent.getToDay());

        String selectedDateString = toDay.toString(dateTimeFormat);

        DayPlan toDayPlan = null;

        // Finds the bucket for the target day by its formatted string; if none exists, an empty
        // one is created and appended, so the next lookup for that day finds it.
        for (DayPlan dayPlan : dayPlans) {
            if (selectedDateString.equals(dayPlan.getDate())) {
                toDayPlan = dayPlan;
                break;
            }
        }

        if(toDayPlan == null){
            toDayPlan = new DayPlan();
            toDayPlan.setDate(selectedDateString);
            dayPlans.add(toDayPlan);
        }

        DailySpotPlan selectedDailySpotPlan = changeVisitDayEvent.getDailySpotPlan();

        // Takes the highest priority among spots of the same plan already on the target day and
        // puts the moved spot after them. Example: same-plan priorities 1 and 3 give maxPriority 3
        // and new priority 4; with none present it gets 1. The list is not re-sorted, and the spot
        // is not removed from its old day's list.
        int maxPriority = 0;
        for (DailySpotPlan dailySpotPlan : toDayPlan.dailySpotPlanList) {
            if(dailySpotPlan.getPlanId().equals(selectedDailySpotPlan.getPlanId())){
                if(dailySpotPlan.getPriority() > maxPriority){
                    maxPriority = dailySpotPlan.getPriority();
                }
            }
        }

        selectedDailySpotPlan.setDay(changeVisitDayEvent.getToDay());
        selectedDailySpotPlan.setPriority(maxPriority + 1);

        toDayPlan.dailySpotPlanList.add(selectedDailySpotPlan);


    }

    @Override
    public void onDestroy() {
        OttoBusProvider.getInstance().unregister(this);

        super.onDestroy();
    }

    /**
     * dayPlans is cleared before the request, and on success calDayPlan replaces it with the
     * grouped result.
     */
    private void setData() {
        dayPlans = new ArrayList<>();

        Long userId = UserInfoProvider.instance(getContext()).getUserId();
        // The user id comes from the stored session; Retrofit delivers these callbacks on the
        // Android main thread, so they update views directly.
        RetrofitUtil.get().create(TravelPlanService.class)
                .query(userId)
                .enqueue(new Callback<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>>() {
                    @Override
                    public void onResponse(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Response<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> response) {
                        ResponseWrapper<List<TravelPlanAndDailySpotPlan>> wrapper = response.body();
                        // A null body (including non-2xx responses, where Retrofit leaves body
                        // null) or a wrapper not marked successful goes to the error branch, which
                        // logs the wrapper as JSON and shows a toast.
                        if (wrapper != null && wrapper.isSuccess()) {
                            planList = wrapper.getData();
                            calDayPlan(planList);

                            List<String> flags = getFlags();

                            weekCalendar.setFlagList(flags);
                            preview.setFlagDates(flags);

                            // planList and dayPlans must be rebuilt before this lookup and
                            // setSelectedTravelPlan run, or they would read the previous fetch.
                            List<DailySpotPlan> selectedDailySpotPlan = findDailySpotPlans(selectDay.toDate());
                            setSelectedTravelPlan(selectDay.toDate());

                            spotListAdapter.fillData(selectedDailySpotPlan, selectedTravelPlan);

                            OttoBusProvider.getInstance().post(new OttoBusEvent.SelectedDayEvent(selectDay.toDate(), selectedTravelPlan, selectedDailySpotPlan));
                        } else {
                            Log.e(TAG, new Gson().toJson(wrapper));
                            Toast.makeText(context, "查询旅行计划失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        Toast.makeText(context, "查询旅行计划失败", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void setSelectedTravelPlan(Date selectedDate) {
        // Returns the first plan, in server order, with start <= selectedDate <= end using Date
        // millisecond comparison; with overlapping plans the earlier one in the list wins.
        if (planList == null || planList.size() <= 0) {
            selectedTravelPlan = null;
        } else {

            Optional<TravelPlanAndDailySpotPlan> travelPlanAndDailySpotPlanOptional = planList.stream()
                    .filter(i -> i.getTravelPlan().getStartDate().compareTo(selectedDate) <= 0 && i.getTravelPlan().getEndDate().compareTo(selectedDate) >= 0)
                    .findFirst();

            if (travelPlanAndDailySpotPlanOptional.isPresent()) {
                TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan = travelPlanAndDailySpotPlanOptional.get();

                selectedTravelPlan = travelPlanAndDailySpotPlan.getTravelPlan();
            } else {
                selectedTravelPlan = null;
            }

        }
    }

    /**
     * Groups every spot plan of every travel plan by its exact Date value, so two spots share a
     * bucket only when their Date objects are equal. With a null or empty list it returns early
     * and dayPlans keeps the empty list setData assigned.
     */
    private void calDayPlan(List<TravelPlanAndDailySpotPlan> planList) {
        if (planList == null || planList.size() <= 0) {
            return;
        }

        Map<Date, DayPlan> dayPlanMap = new HashMap<>();

        for (TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan : planList) {
            List<DailySpotPlan> dailySpotPlanList = travelPlanAndDailySpotPlan.getDailySpotPlanList();

            for (DailySpotPlan dailySpotPlan : dailySpotPlanList) {
                DayPlan dayPlan = dayPlanMap.get(dailySpotPlan.getDay());

                if (dayPlan == null) {
                    dayPlan = new DayPlan();
                    dayPlan.setDate(new DateTime(dailySpotPlan.getDay()).toString(dateTimeFormat));
                    dayPlan.setDailySpotPlanList(new ArrayList<>());

                    dayPlanMap.put(dailySpotPlan.getDay(), dayPlan);
                }

                dayPlan.getDailySpotPlanList().add(dailySpotPlan);
            }
        }

        // Bucket order follows HashMap iteration and is not by date; lookups search by string, so
        // order only matters if two Date keys format to the same day.
        dayPlans = new ArrayList<>(dayPlanMap.values());

        for (DayPlan dayPlan : dayPlans) {
            // Each day's spots are sorted by DailySpotPlan's natural ordering, which the adapter
            // receives as-is.
            Collections.sort(dayPlan.dailySpotPlanList);
        }
    }

    /**
     * Expands each plan into every yyyy-MM-dd day from start to end inclusive. Example: start day
     * D and end day D+2 add three strings. Overlapping plans add duplicate strings, and the loop
     * compares full timestamps, so a start time later in the day than the end time drops the last
     * day.
     */
    private List<String> getFlags() {
        List<String> dates = new ArrayList<>();

        for (TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan : planList) {
            TravelPlan travelPlan = travelPlanAndDailySpotPlan.getTravelPlan();

            DateTime start = new DateTime(travelPlan.getStartDate());
            DateTime end = new DateTime(travelPlan.getEndDate());

            while (start.compareTo(end) <= 0) {
                dates.add(start.toString(dateTimeFormat));
                start = start.plusDays(1);
            }
        }

        return dates;
    }

    /**
     * Inner (non-static) bucket for one calendar day: date holds the yyyy-MM-dd key, and the list
     * starts empty so onChangeVisitDay can append to a freshly created DayPlan without setting
     * one.
     */
    public class DayPlan {
        private String date;

        private List<DailySpotPlan> dailySpotPlanList = new ArrayList<>();

        DayPlan() {}

        String getDate() {
            return date;
        }

        void setDate(String date) {
            this.date = date;
        }

        List<DailySpotPlan> getDailySpotPlanList() {
            return dailySpotPlanList;
        }

        void setDailySpotPlanList(List<DailySpotPlan> dailySpotPlanList) {
            this.dailySpotPlanList = dailySpotPlanList;
        }
    }
}
