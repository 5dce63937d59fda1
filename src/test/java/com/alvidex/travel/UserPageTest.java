/*
 * Robolectric tests of the My travels list in NavigationActivity, run against plans stored through
 * TestHost and read back from the server through TravelPlanService. Each test seeds plans for the
 * user signed in by setUp and opens the screen with openMyTravels. It then taps rows, their more
 * button and its popup options, and pickDate fills the date popups. Replies come from other
 * threads and rows bind only after layout, so results are awaited with TestHost.waitFor, polling
 * row texts, the map's visible bounds, the calendar's flagged days, the latest toast or the
 * server. The activity field must be set, by openMyTravels or by the test itself, before any view
 * helper runs.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfo;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    private Application application;
    /**
     * The account signed in for the current test; serverPlans queries by its id, so the server
     * checks see only plans stored under this user.
     */
    private UserInfo user;
    /**
     * Set by openMyTravels or by a test that builds the screen itself; every view helper reads it,
     * so none may run before that.
     */
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        application = TestHost.setUp();
        user = TestHost.signInNewUser(application);
    }

    @Test
    public void withNoPlansTheCreateButtonOpensTheCityChoice() {
        // With zero rows openMyTravels waits for nothing, so settle has to let the empty query
        // answer before the item count is checked.
        openMyTravels(0, false);
        TestHost.settle();
        assertEquals(0, list().getAdapter().getItemCount());
        View button = activity.findViewById(R.id.btn_create_plan);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click's fragment transaction and bottom-sheet state change are posted to the main
        // looper, so they only take effect once it is idled.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_content) instanceof ChooseCityFragment);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState());
    }

    @Test
    public void twoPlansShowTheirRowsAndHideTheCreateButton() throws Exception {
        // The int looks to be the start as a day offset from today, and each long array one day's
        // spot ids: Beijing gets two days starting tomorrow, Shanghai one day starting in five.
        TravelPlan beijing = TestHost.createPlan(user, "北京", 1, new long[]{1, 2}, new long[]{3});
        TravelPlan shanghai = TestHost.createPlan(user, "上海", 5, new long[]{7});
        openMyTravels(2, false);
        assertRow(0, beijing.getName(), beijing.getStartDate(), beijing.getEndDate());
        assertRow(1, shanghai.getName(), shanghai.getStartDate(), shanghai.getEndDate());
        // Each poll moves the main looper's clock on by a second, so work the rows post with a
        // delay can run until both plan images are set.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return image(0).getDrawable() != null && image(1).getDrawable() != null;
        });
        assertEquals(View.GONE, activity.findViewById(R.id.btn_create_plan).getVisibility());
    }

    @Test
    public void tappingARowOpensThatPlanOnTheCalendarAndTheMap() throws Exception {
        TestHost.createPlan(user, "北京", 1, new long[]{1});
        TravelPlan shanghai = TestHost.createPlan(user, "上海", 5, new long[]{7});
        // The calendar tab is visited first; on opening, the map is then expected to show spot 1
        // of the Beijing plan.
        openMyTravels(2, true);
        TestHost.waitFor(() -> mapShows(1));
        // Position 1 is Shanghai; the tap should move the map to its spot 7 and hide the bottom
        // sheet.
        row(1).performClick();
        TestHost.waitFor(() -> mapShows(7));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState());
        tab(R.id.navigation_calendar);
        // the calendar opens on the plan's first day, with its spot
        TestHost.waitFor(() -> calendarSpot().equals("外滩"));
        assertEquals(OtherUtils.formatDate(shanghai.getStartDate()),
                ((TextView) activity.findViewById(R.id.journey_data_title)).getText().toString());
        assertNotNull(calendarDay(new DateTime(shanghai.getStartDate())).getBackground());
    }

    @Test
    public void renameStoresTheNameAndTheRowShowsIt() throws Exception {
        TestHost.createPlan(user, "北京", 1, new long[]{1});
        openMyTravels(1, false);
        // option returns the latest popup, here the rename popup, whose text field and confirm
        // button are used next.
        PopupWindow popup = option(R.id.plan_change_name);
        ((EditText) popup.getContentView().findViewById(R.id.travel_name)).setText("北京三日游");
        popup.getContentView().findViewById(R.id.txt_confirm).performClick();
        TestHost.waitFor(() -> text(0, R.id.plan_name).equals("北京三日游"));
        // Checked on the server directly, so the name is known to be stored and not only shown in
        // the row.
        assertEquals("北京三日游", onlyPlanOnServer().getName());
    }

    @Test
    public void changingTheStartDateStoresItAndTheMapAndCalendarFollow() throws Exception {
        // The plan covers next Monday (spot 4) and Tuesday (spot 1); moving the start to Tuesday
        // leaves only Tuesday, so the map should come to spot 1 and Monday should lose its flag.
        // The test relies on one tap on the week arrow reaching that week.
        TravelPlan plan = TestHost.createPlan(user, "北京", nextMonday(), new long[]{4}, new long[]{1});
        openMyTravels(1, false);
        TestHost.waitFor(() -> mapShows(4));
        DateTime monday = new DateTime(plan.getStartDate()), tuesday = monday.plusDays(1);
        pickDate(option(R.id.plan_change_from_date), tuesday);
        TestHost.waitFor(() -> text(0, R.id.plan_from_date).equals(OtherUtils.formatDate(tuesday.toDate())));
        assertEquals(tuesday.toDate(), onlyPlanOnServer().getStartDate());
        TestHost.waitFor(() -> mapShows(1)); // the map moves to the new first day
        openNextWeekOnCalendar();
        TestHost.waitFor(() -> flagged(tuesday));
        assertFalse(flagged(monday));
    }

    @Test
    public void changingTheEndDateStoresItAndTheCalendarFollows() throws Exception {
        TravelPlan plan = TestHost.createPlan(user, "北京", nextMonday(), new long[]{4}, new long[]{1});
        openMyTravels(1, false);
        // One day past the stored end; the plan starts Monday and ends Tuesday, so this is the
        // Wednesday.
        DateTime wednesday = new DateTime(plan.getEndDate()).plusDays(1);
        pickDate(option(R.id.plan_change_to_date), wednesday);
        TestHost.waitFor(() -> text(0, R.id.plan_to_date).equals(OtherUtils.formatDate(wednesday.toDate())));
        assertEquals(wednesday.toDate(), onlyPlanOnServer().getEndDate());
        openNextWeekOnCalendar();
        TestHost.waitFor(() -> flagged(wednesday));
    }

    @Test
    public void deleteRemovesThePlanAndTheButtonReturnsWhenTheListEmpties() throws Exception {
        TestHost.createPlan(user, "北京", 1, new long[]{1});
        TravelPlan shanghai = TestHost.createPlan(user, "上海", 5, new long[]{7});
        openMyTravels(2, false);
        option(R.id.plan_delete);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(shanghai.getId(), onlyPlanOnServer().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_create_plan).getVisibility());
        option(R.id.plan_delete);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_create_plan).getVisibility());
        assertTrue(serverPlans().isEmpty());
    }

    @Test
    public void deletesAnsweredAfterTheListChangedRemoveTheirOwnRows() throws Exception {
        TestHost.createPlan(user, "北京", 1, new long[0]);
        TravelPlan shanghai = TestHost.createPlan(user, "上海", 5, new long[0]);
        TestHost.createPlan(user, "杭州", 9, new long[0]);
        // Three rows: the test deletes positions 0 and 2 and expects only Shanghai, the middle
        // plan, to be left.
        openMyTravels(3, false);
        TestHost.settle();
        deleteRow(0);
        // Busy-waits for up to ten seconds while the main looper has nothing queued. The looper is
        // never idled here, so the first delete's answer stays queued when the second delete is
        // tapped. If the deadline passes, the test goes on without that ordering.
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5); // until the first answer waits on the main thread
        }
        deleteRow(2); // tapped while the list still holds the first plan
        // Each delete has to remove its own plan; deleting by a position taken after the first
        // removal would hit the wrong row, so both the server and the remaining row must be
        // Shanghai.
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(shanghai.getId(), onlyPlanOnServer().getId());
        TestHost.waitFor(() -> row(0) != null);
        assertEquals(shanghai.getName(), text(0, R.id.plan_name));
    }

    @Test
    public void movingTheCalendarsPlanOffItsDayLeavesThatDayWithoutAPlan() throws Exception {
        // Offset 0 starts the plan today. The calendar is visited first, and its reload after the
        // change is what takes the map back to today.
        TravelPlan plan = TestHost.createPlan(user, "北京", 0, new long[]{1}, new long[]{2});
        openMyTravels(1, true);
        DateTime tomorrow = new DateTime(plan.getStartDate()).plusDays(1);
        pickDate(option(R.id.plan_change_from_date), tomorrow);
        TestHost.waitFor(() -> text(0, R.id.plan_from_date).equals(OtherUtils.formatDate(tomorrow.toDate())));
        // The map screen's fragment; its private field named day is read by reflection in the wait
        // below.
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // the calendar reloads and takes the map back to today, which has no plan now
        TestHost.waitFor(() -> plan.getStartDate().equals(ReflectionHelpers.getField(map, "day")));
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView results = activity.findViewById(R.id.suggest_spot_list);
        // Submitting the query fills the suggestion list; the test expects exactly one result and
        // taps it to reach the spot selector.
        search.setQuery("颐和园", true);
        TestHost.waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        TestHost.waitFor(() -> activity.findViewById(R.id.spot_selector) != null);
        activity.findViewById(R.id.spot_selector).performClick();
        // Adding a spot on a day that no longer has a plan gives only this toast; no dialog may
        // open.
        assertEquals("请先创建您的旅行计划", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aListQueryFailingAfterTheScreenIsGoneOnlyShowsItsToast() {
        // Built here instead of with openMyTravels, which would wait for rows that a failed query
        // never brings.
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = screen.get();
        // The travel tab is opened inside TestHost.offline so its plan query fails. Pending
        // transactions are run so the list screen exists before the activity is torn down.
        TestHost.offline(() -> {
            activity.findViewById(R.id.navigation_travel).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
        });
        screen.pause().stop().destroy(); // the user has left before the failure comes
        // To pass, the failure's toast must appear, and its handling must not throw on the
        // destroyed screen.
        TestHost.waitFor(() -> "查询旅行计划失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedChangesLeaveTheRowAndTheServerAsTheyWere() throws Exception {
        TravelPlan plan = TestHost.createPlan(user, "北京", 1, new long[]{1}, new long[]{2});
        openMyTravels(1, false);
        DateTime start = new DateTime(plan.getStartDate()), end = new DateTime(plan.getEndDate());
        // A start one day after the end, and then an end one day before the start, are both
        // expected to be refused, each with its own toast.
        pickDate(option(R.id.plan_change_from_date), end.plusDays(1));
        TestHost.waitFor(() -> "修改起始日期失败".equals(ShadowToast.getTextOfLatestToast()));
        pickDate(option(R.id.plan_change_to_date), start.minusDays(1));
        TestHost.waitFor(() -> "修改结束日期失败".equals(ShadowToast.getTextOfLatestToast()));
        assertRow(0, plan.getName(), plan.getStartDate(), plan.getEndDate());
        TravelPlan stored = onlyPlanOnServer();
        assertEquals(plan.getStartDate(), stored.getStartDate());
        assertEquals(plan.getEndDate(), stored.getEndDate());
        // a plan already deleted elsewhere stays in the list with its toast
        RetrofitUtil.get().create(TravelPlanService.class).deletePlan(plan.getId()).execute();
        option(R.id.plan_delete);
        TestHost.waitFor(() -> "删除旅行计划失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void aPastPlanNotOnTheMapCanBeRescheduledAndDeleted() throws Exception {
        // Offset -5 means the plan started five days ago; its two days are long past.
        TravelPlan plan = TestHost.createPlan(user, "北京", -5, new long[]{1}, new long[]{2});
        openMyTravels(1, false);
        DateTime end = new DateTime(plan.getEndDate()).plusDays(1);
        pickDate(option(R.id.plan_change_to_date), end);
        TestHost.waitFor(() -> text(0, R.id.plan_to_date).equals(OtherUtils.formatDate(end.toDate())));
        option(R.id.plan_delete);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 0);
    }

    private TravelPlan onlyPlanOnServer() throws Exception {
        List<TravelPlanAndDailySpotPlan> plans = serverPlans();
        // Fails the test unless exactly one plan is stored for this user.
        assertEquals(1, plans.size());
        return plans.get(0).getTravelPlan();
    }

    private List<TravelPlanAndDailySpotPlan> serverPlans() throws Exception {
        // Runs the query synchronously with execute() on the calling thread and unwraps the body's
        // data list; a reply without a body makes this throw.
        return RetrofitUtil.get().create(TravelPlanService.class).query(user.getUserId()).execute().body().getData();
    }

    /**
     * Joda numbers Monday 1 to Sunday 7, so the result runs from 7 on a Monday to 1 on a Sunday (5
     * on a Wednesday). The plan therefore never starts today.
     */
    private static int nextMonday() {
        return 8 - DateTime.now().getDayOfWeek();
    }

    /** Starts the main screen (visiting the calendar first if asked) and opens My travels. */
    private void openMyTravels(int rows, boolean calendarFirst) {
        // setup takes the activity through create, start and resume; each call builds a new
        // activity and replaces the field.
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        if (calendarFirst) {
            tab(R.id.navigation_calendar);
        }
        tab(R.id.navigation_travel);
        if (rows > 0) {
            // Waits for the count and for the last row's view holder, since row() gives null until
            // the list has laid out that position.
            TestHost.waitFor(() -> list().getAdapter().getItemCount() == rows && row(rows - 1) != null);
        }
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs only the tasks already due on the main looper; delayed posts and answers from other
     * threads need TestHost.waitFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.plan_list);
    }

    private View row(int i) {
        // Null while the position has no laid-out view holder, for example before the first
        // layout.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    private String text(int i, int id) {
        // Throws a NullPointerException when row(i) is null, so this and image need the row laid
        // out first.
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private ImageView image(int i) {
        return row(i).findViewById(R.id.plan_image);
    }

    private void assertRow(int i, String name, Date from, Date to) {
        assertEquals(name, text(i, R.id.plan_name));
        assertEquals(OtherUtils.formatDate(from), text(i, R.id.plan_from_date));
        assertEquals(OtherUtils.formatDate(to), text(i, R.id.plan_to_date));
    }

    /** Taps the first row's more button, then the option; returns the popup shown last. */
    private PopupWindow option(int id) {
        // Always row 0, so two deletes through this helper remove the first two rows in turn.
        row(0).findViewById(R.id.plan_op_more).performClick();
        idle();
        // The options popup is the latest one after the more tap. After the option tap, a popup it
        // opens (rename or date) becomes the latest, which the return relies on.
        shadowOf(application).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
        return shadowOf(application).getLatestPopupWindow();
    }

    /** Taps the row's more button and then delete, with no wait for anything in between. */
    private void deleteRow(int i) {
        // Unlike option, this runs no idle between the taps or after them. This lets a second
        // deleteRow happen while the first delete's answer is still queued.
        row(i).findViewById(R.id.plan_op_more).performClick();
        shadowOf(application).getLatestPopupWindow().getContentView().findViewById(R.id.plan_delete).performClick();
    }

    private static void pickDate(PopupWindow popup, DateTime day) {
        WheelDatePicker wheel = popup.getContentView().findViewById(R.id.wheel_date);
        // Year, then month, then day: the day's range follows the year and month shown. Setting
        // the day first could keep it from landing on, say, the 31st while a 30-day month is
        // shown.
        wheel.setSelectedYear(day.getYear());
        // Joda's months run 1–12, the numbering the picker takes.
        wheel.setSelectedMonth(day.getMonthOfYear());
        wheel.setSelectedDay(day.getDayOfMonth());
        // Confirm sends the picked date; callers then wait for the row text or a toast, not for
        // this click.
        popup.getContentView().findViewById(R.id.txt_confirm).performClick();
    }

    private void openNextWeekOnCalendar() {
        tab(R.id.navigation_calendar);
        ViewGroup week = activity.findViewById(R.id.weekCalendar);
        ((ViewGroup) week.getChildAt(0)).getChildAt(2).performClick(); // the "›" arrow
    }

    private TextView calendarDay(DateTime day) {
        // Day cells carry their date as a yyyy-MM-dd tag, so a day is found without knowing its
        // position; the result is null if that day is not in the shown week.
        return activity.findViewById(R.id.weekCalendar).findViewWithTag(day.toString("yyyy-MM-dd"));
    }

    private boolean flagged(DateTime day) {
        // Index 3 of getCompoundDrawables is the bottom drawable. Any non-transparent colour on it
        // counts as the day being marked with a plan.
        Drawable dot = calendarDay(day).getCompoundDrawables()[3];
        return ((GradientDrawable) dot).getColor().getDefaultColor() != Color.TRANSPARENT;
    }

    /** Whether the map's view holds the seed spot (北京 1-4 and 上海 7 are used here). */
    private boolean mapShows(int spot) {
        // Indexed by spot - 1; entries 5 and 6 are empty, so only spots 1–4 and 7 may be passed.
        double[][] at = {{39.924091, 116.403414}, {39.888287, 116.416947}, {40.006235, 116.281229},
                {40.362642, 116.023916}, {}, {}, {31.245123, 121.497422}};
        double lat = at[spot - 1][0], lng = at[spot - 1][1];
        // Compares against the current status bounds, inclusive on every edge, so a spot lying
        // exactly on an edge counts as shown.
        LatLngBounds b = ((MapView) activity.findViewById(R.id.map_view)).getMap().getMapStatus().bound;
        return b.southwest.latitude <= lat && lat <= b.northeast.latitude
                && b.southwest.longitude <= lng && lng <= b.northeast.longitude;
    }

    private String calendarSpot() {
        RecyclerView spots = activity.findViewById(R.id.journey_events);
        // Gives an empty string instead of throwing while the events list or its first row is not
        // there yet, so waitFor can keep polling.
        RecyclerView.ViewHolder holder = spots == null ? null : spots.findViewHolderForAdapterPosition(0);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(R.id.events_title)).getText().toString();
    }
}
