/*
 * Drives the plan-creation screens under Robolectric against the server that RetrofitUtil reaches.
 * Each test signs a user in through TestHost first. Screens are chained by taking the intent the
 * previous activity started and building the next activity with that same intent, so the real
 * extras pass along. Asynchronous answers are awaited with TestHost.waitFor polling a condition.
 * plans() then reads the server's stored plans directly, so the assertions check what was saved,
 * not only what the UI shows.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CreatePlanFlowTest {
    /**
     * Start of day, so it compares equal to the dates the screens put into plans. Day offsets in
     * days() are counted from it.
     */
    private static final DateTime TODAY = DateTime.now().withTimeAtStartOfDay();
    private Application app;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the signed-in user's id is used in the plans and in the plans()
        // query.
        app = TestHost.setUp();
        user = TestHost.signInNewUser(app);
    }

    @Test
    public void createTabListsCitiesNarrowsByKeywordAndOpensTheForm() {
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        nav.findViewById(R.id.navigation_create).performClick();
        // The empty keyword lists 4 cities from the server's data; typing "浙江" fires a new query
        // that narrows the list to 1.
        waitRows(nav, R.id.city_list, 4);
        ((EditText) nav.findViewById(R.id.city_keyword)).setText("浙江");
        waitRows(nav, R.id.city_list, 1);
        assertEquals("杭州 · 浙江", text(row(nav, R.id.city_list, 0), R.id.city_name));
        row(nav, R.id.city_list, 0).performClick();
        // start() also checks that the row click targeted CreatePlanActivity.
        CreatePlanActivity form = start(nav, CreatePlanActivity.class);
        assertEquals("前往杭州的旅行", text(form, R.id.title));
    }

    @Test
    public void formWithDefaultDatesPassesTheCheckAndOpensTheChoice() {
        // Only the city is set; the form itself supplies the name and the default today and
        // tomorrow dates.
        CreatePlanActivity form = form("北京");
        assertEquals("今天", text(form, R.id.begin_date_content));
        assertEquals("明天", text(form, R.id.end_date_content));
        form.findViewById(R.id.btn_create_plan).performClick();
        // The form's check goes to the server, so the test waits until some activity has been
        // started.
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The plan arrives at the choice screen with the signed-in user's id, the generated name
        // and today to tomorrow as its dates.
        TravelPlan plan = (TravelPlan) start(form, ChooseCreatePlanActivity.class).getIntent().getSerializableExtra("plan");
        assertEquals(user.getUserId(), plan.getUserId());
        assertEquals("前往北京的旅行", plan.getName());
        assertEquals(TODAY.toDate(), plan.getStartDate());
        assertEquals(TODAY.plusDays(1).toDate(), plan.getEndDate());
        assertTrue(form.isFinishing());
    }

    @Test
    public void formRefusesStartAfterEndWithoutAskingAndReportsAnOverlap() throws Exception {
        // Seeds an existing plan so that the range chosen later overlaps it.
        TestHost.createPlan(user, "上海", 6, new long[]{7});
        CreatePlanActivity form = form("北京");
        DateTime start = TODAY.plusDays(5);
        pickDate(form, R.id.begin_date, start);
        // Expected label "周X yyyy年M月d日". Joda's day of week, 1 for Monday, indexes the seven
        // characters after 1 is subtracted.
        assertEquals("周" + "一二三四五六日".charAt(start.getDayOfWeek() - 1) + " " + start.getYear() + "年"
                + start.getMonthOfYear() + "月" + start.getDayOfMonth() + "日", text(form, R.id.begin_date_content));
        form.findViewById(R.id.btn_create_plan).performClick();
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        TestHost.settle();
        // The same toast after settling shows that no server answer replaced it, which means the
        // start-after-end case is refused locally.
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Today+5 to today+7 is in the right order but overlaps the seeded plan. The server's
        // refusal keeps the form open and starts nothing.
        pickDate(form, R.id.end_date, TODAY.plusDays(7));
        form.findViewById(R.id.btn_create_plan).performClick();
        TestHost.waitFor(() -> "您选择的时间段内已经存在计划".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    @Test
    public void pickingSpotsDayByDayCreatesThePlanWithBothDays() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The calendar tab is opened first, so it is already subscribed when CreatePlanEvent is
        // posted at the end.
        nav.findViewById(R.id.navigation_calendar).performClick();
        TestHost.settle(); // the calendar has loaded the user's (no) plans
        TravelPlan tomorrow = plan("上海", 2);
        // Moving the start to tomorrow while the end stays at today+2 leaves two days, at offsets
        // 1 and 2.
        tomorrow.setStartDate(TODAY.plusDays(1).toDate());
        ChooseCreatePlanActivity choice = choice(tomorrow);
        choice.findViewById(R.id.btn_choose_spot).performClick();
        assertTrue(choice.isFinishing());
        ChooseSpotActivity day1 = start(choice, ChooseSpotActivity.class);
        waitRows(day1, R.id.spot_list, 5);
        for (int i = 0; i < 5; i++) {
            ImageView image = row(day1, R.id.spot_list, i).findViewById(R.id.spot_image);
            // Waits until each of the five rows has its image set before ticking.
            TestHost.waitFor(() -> image.getDrawable() != null);
        }
        day1.findViewById(R.id.btn_create_plan).performClick();
        assertEquals("您未选择任何景点", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Rows 0 and 2 take 90 + 120 = 210 minutes, shown as "3小时30分钟".
        tick(day1, 0, 2); // 外滩 90 + 豫园 120
        assertEquals("2", text(day1, R.id.choose_spot_num));
        assertEquals("3小时30分钟", text(day1, R.id.cost_time));
        day1.findViewById(R.id.btn_create_plan).performClick();

        // Day 1 is not the last day, so its button opens the screen for the next day instead of
        // creating the plan.
        ChooseSpotActivity day2 = start(day1, ChooseSpotActivity.class);
        waitRows(day2, R.id.spot_list, 3);
        assertEquals("东方明珠广播电视塔", text(row(day2, R.id.spot_list, 0), R.id.spot_name));
        assertEquals("田子坊", text(row(day2, R.id.spot_list, 2), R.id.spot_name));
        tick(day2, 2, 0);
        day2.findViewById(R.id.btn_create_plan).performClick();
        // The last day's button creates the whole plan and then closes the screen.
        TestHost.waitFor(day2::isFinishing);

        List<TravelPlanAndDailySpotPlan> plans = plans();
        assertEquals(1, plans.size());
        // Priorities follow tick order. On day 1 the ticks on rows 0 and 2 give 7#1 and 9#2; on
        // day 2 row 2 is ticked first, so 8 gets #1 and 11 gets #2.
        assertEquals("[7@1#1, 9@1#2, 8@2#1, 11@2#2]", days(plans.get(0)));
        waitRows(nav, R.id.journey_events, 2); // the calendar followed CreatePlanEvent to the start day
        TestHost.settle(); // and the map agrees with it, whichever answer comes last
        Fragment map = nav.getSupportFragmentManager().findFragmentById(R.id.content);
        // Reads the fragment's private fields by name through reflection. It must show the new
        // plan and its first day's spots, 7 and 9.
        assertEquals(plans.get(0).getTravelPlan().getId(), ReflectionHelpers.<TravelPlan>getField(map, "travelPlan").getId());
        assertEquals("[7, 9]", ReflectionHelpers.<List<Spot>>getField(map, "spotList").stream().map(Spot::getId)
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void emptyPlanWayCreatesAPlanWithNoSpotsThatMyTravelsLists() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        nav.findViewById(R.id.navigation_travel).performClick();
        // Waits until the travel tab has loaded and shows its create button, which it does while
        // the user has no plans.
        TestHost.waitFor(() -> nav.findViewById(R.id.btn_create_plan) != null
                && nav.findViewById(R.id.btn_create_plan).getVisibility() == View.VISIBLE);
        ChooseCreatePlanActivity choice = choice(plan("苏州", 2));
        assertEquals("前往苏州的旅行", text(choice, R.id.title));
        choice.findViewById(R.id.btn_empty_plan).performClick();
        TestHost.waitFor(choice::isFinishing);
        List<TravelPlanAndDailySpotPlan> plans = plans();
        assertEquals(1, plans.size());
        assertEquals("苏州", plans.get(0).getTravelPlan().getCity());
        assertTrue(plans.get(0).getDailySpotPlanList().isEmpty());
        waitRows(nav, R.id.plan_list, 1);
        // Once the list has a row, the create button is hidden.
        assertEquals(View.GONE, nav.findViewById(R.id.btn_create_plan).getVisibility());
    }

    @Test
    public void oneDayPlanCountsOnlyTickedSpotsAndCreatesAtOnceOrOnARetry() throws Exception {
        // extraDays 0 makes a one-day plan. The activity is built directly with the same two
        // extras that the choice screen sends.
        ChooseSpotActivity day = Robolectric.buildActivity(ChooseSpotActivity.class, new Intent(app, ChooseSpotActivity.class)
                .putExtra("travelPlanAndDailySpotPlan", new TravelPlanAndDailySpotPlan(plan("杭州", 0), new ArrayList<>()))
                .putExtra("day", TODAY.toDate())).setup().get();
        waitRows(day, R.id.spot_list, 5);
        // Row 1 is ticked twice and so ends unticked. The count is 240 + 180 = 420 minutes,
        // "7小时0分钟".
        tick(day, 0, 1, 3, 1); // 西湖 240, 灵隐寺 150 on and off, 西溪 180
        assertEquals("2", text(day, R.id.choose_spot_num));
        assertEquals("7小时0分钟", text(day, R.id.cost_time));
        assertTrue(row(day, R.id.spot_list, 3).findViewById(R.id.spot_selector).isSelected());
        assertFalse(row(day, R.id.spot_list, 1).findViewById(R.id.spot_selector).isSelected());
        // the first try fails and the screen stays for another
        TestHost.offline(() -> day.findViewById(R.id.btn_create_plan).performClick());
        TestHost.waitFor(() -> "创建旅行计划失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(day.isFinishing());
        day.findViewById(R.id.btn_create_plan).performClick();
        TestHost.waitFor(day::isFinishing);
        // With a single day, creating the plan starts no further screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Both spots fall on offset 0; the 西湖 row, ticked first, gets priority 1.
        assertEquals("[12@0#1, 15@0#2]", days(plans().get(0)));
    }

    // ---- helpers

    private TravelPlan plan(String city, int extraDays) {
        // The plan runs from today to today+extraDays, so extraDays n covers n+1 days.
        TravelPlan plan = new TravelPlan();
        plan.setUserId(user.getUserId());
        plan.setCity(city);
        plan.setName("前往" + city + "的旅行");
        plan.setStartDate(TODAY.toDate());
        plan.setEndDate(TODAY.plusDays(extraDays).toDate());
        return plan;
    }

    private CreatePlanActivity form(String city) {
        TravelPlan plan = new TravelPlan();
        plan.setCity(city);
        return Robolectric.buildActivity(CreatePlanActivity.class,
                new Intent(app, CreatePlanActivity.class).putExtra("plan", plan)).setup().get();
    }

    private ChooseCreatePlanActivity choice(TravelPlan plan) {
        return Robolectric.buildActivity(ChooseCreatePlanActivity.class,
                new Intent(app, ChooseCreatePlanActivity.class).putExtra("plan", plan)).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call moves one
     * step along the chain. peekNextStartedActivity, used in the tests, leaves it in place.
     */
    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private void pickDate(Activity form, int rowId, DateTime date) {
        form.findViewById(rowId).performClick();
        // Clicking the date row opens a popup, and the newest PopupWindow is taken to be that
        // picker.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        WheelDatePicker wheel = popup.findViewById(R.id.wheel_date);
        wheel.setSelectedYear(date.getYear());
        wheel.setSelectedMonth(date.getMonthOfYear());
        wheel.setSelectedDay(date.getDayOfMonth());
        popup.findViewById(R.id.txt_confirm).performClick();
    }

    private static void tick(Activity a, int... positions) {
        for (int position : positions) {
            row(a, R.id.spot_list, position).findViewById(R.id.spot_selector).performClick();
            // Idling the main looper after each click lets the count and time labels update before
            // the next tick.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitRows(Activity a, int listId, int count) {
        TestHost.waitFor(() -> {
            RecyclerView list = a.findViewById(listId);
            // When count is above 0, the first row must also be laid out, so that row() and text()
            // can find its holder.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count
                    && (count == 0 || list.findViewHolderForAdapterPosition(0) != null);
        });
    }

    private static View row(Activity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled to the row first.
        list.scrollToPosition(position);
        TestHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<TravelPlanAndDailySpotPlan> plans() throws Exception {
        // A synchronous execute on the test thread; it reads the server's stored state rather than
        // the screens.
        return RetrofitUtil.get().create(TravelPlanService.class).query(user.getUserId()).execute().body().getData();
    }

    /** Each daily plan as spotId@dayOffset#priority, in the server's order (day, then priority). */
    private static String days(TravelPlanAndDailySpotPlan plan) {
        List<String> out = new ArrayList<>();
        for (DailySpotPlan d : plan.getDailySpotPlanList()) {
            // daysBetween counts whole days from TODAY, so the plan's first day is @0 when it
            // starts today.
            out.add(d.getSpotId() + "@" + Days.daysBetween(TODAY, new DateTime(d.getDay())).getDays() + "#" + d.getPriority());
        }
        return out.toString();
    }
}
