/*
 * Tests the calendar tab of NavigationActivity: the week strip, the month popup, the day's spot
 * list and how the map follows the chosen day. open signs in a new user with a Beijing plan whose
 * days start at today plus an offset, then opens the tab. The static act and plan it sets are what
 * the other helpers read. Day cells are found by their yyyy-MM-dd tag. A cell counts as selected
 * when its text is white and as flagged when its bottom drawable has a non-transparent color.
 * rows() reports a count only once every row is laid out.
 */
package com.alvidex.travel;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvidex.travel.calendar.SpotListAdapter;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h891dp") // a phone tall enough to show a day's rows
public class PlanCalendarTest {
    /**
     * Both fields are static so the helpers can be called from another test class. Each open call
     * replaces both.
     */
    static NavigationActivity act;
    static TravelPlan plan;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
    }

    @Test
    public void calendarTabShowsThisWeekWithFlagsAndTodaysSpots() throws Exception {
        // Day 0 is today with spots 1, 3 and 4. Day 1, tomorrow, has spot 2.
        open(app, 0, new long[]{1, 3, 4}, new long[]{2});
        TestHost.waitFor(() -> rows() == 3);
        assertTrue(flagged(cell(week(), 0)) && selected(0));
        // Tomorrow may fall outside the shown week, in which case its cell is absent.
        assertTrue(cell(week(), 1) == null || flagged(cell(week(), 1)));
        assertTrue(cell(week(), -1) == null || !flagged(cell(week(), -1)));
        assertEquals(asList("故宫博物院", "4小时", "13.9千米", "55分钟"), row(0));
        assertEquals(asList("颐和园", "3小时30分钟", "45.3千米", "1小时30分钟"), row(1));
        // The day's last spot has no next stop, so both of its trailing fields are empty.
        assertEquals(asList("八达岭长城", "4小时", "", ""), row(2));
    }

    @Test
    public void rowsLaidOutBeforeTheirSpotsArriveShowNoNextStopYet() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        SpotListAdapter adapter = new SpotListAdapter();
        list.setAdapter(adapter);
        // No spot list is passed, yet both rows must still bind, leaving the distance blank.
        adapter.fillData(asList(daySpot(1), daySpot(3)), null); // the spot query is still out
        // Measuring and laying out by hand binds the rows without an activity.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("", text(list.getChildAt(0), R.id.next_stop_distance));
    }

    @Test
    public void tappingAnotherPlanDayShowsItsSpotsAndTheMapFollows() throws Exception {
        // Today has spots 1 and 3 and tomorrow has 2 and 6, so tapping day 1 must switch both the
        // list and the map.
        open(app, 0, new long[]{1, 3}, new long[]{2, 6});
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(1L, 3L)));
        tapDay(1);
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(2L, 6L)));
        assertEquals(asList("天坛公园", "2小时30分钟", "6.2千米", "24分钟"), row(0));
        // The title shows the tapped day's date.
        assertEquals(day(1).toString("yyyy年M月d日"), text(week().getRootView(), R.id.journey_data_title));
    }

    @Test
    public void aDayWithNoSpotsShowsTheDefault() throws Exception {
        open(app, 0, new long[]{1}, new long[0]);
        TestHost.waitFor(() -> rows() == 1);
        tapDay(1);
        // Tomorrow has no spots, so the list empties and the default view takes its place.
        TestHost.waitFor(() -> rows() == 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.ly_default).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.journey_events).getVisibility());
    }

    @Test
    public void monthPopupShowsFlagsAndPickingThePlansLastDaySelectsIt() throws Exception {
        // The plan starts tomorrow: day 1 holds spots 2 and 6 and day 2 holds 5 and 1. In the
        // popup today stays unflagged and both later days are flagged.
        open(app, 1, new long[]{2, 6}, new long[]{5, 1});
        act.findViewById(R.id.journey_month_click).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View month = popup.getContentView();
        // The popup's flags can appear after it opens, so the last day's flag is waited for.
        TestHost.waitFor(() -> flagged(cell(month, 2)));
        assertTrue(flagged(cell(month, 1)) && !flagged(cell(month, 0)));
        cell(month, 2).performClick();
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(5L, 1L)));
        assertEquals("天安门广场", row(0).get(0));
        // Picking a day closes the popup and moves the week strip's selection to that day.
        assertFalse(popup.isShowing());
        assertTrue(selected(2));
        // The map keeps the plan of the picked day (its last day, found only from midnight on).
        assertEquals(plan.getId(), ((TravelPlan) mapField("travelPlan")).getId());
    }

    @Test
    public void todayAndBackWork() throws Exception {
        open(app, 0, new long[]{1, 3}, new long[]{2});
        TestHost.waitFor(() -> rows() == 2);
        tapDay(1);
        TestHost.waitFor(() -> rows() == 1);
        // The today button goes from tomorrow's one row back to today's two and returns the map to
        // spots 1 and 3.
        act.findViewById(R.id.text_today).performClick();
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(1L, 3L)));
        assertTrue(selected(0));
        assertEquals(day(0).toString("yyyy年M月d日"), text(week().getRootView(), R.id.journey_data_title));

        act.findViewById(R.id.journey_month_click).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // With the popup open, the first back closes only the popup and leaves the sheet
        // collapsed. The second back hides the sheet.
        act.findViewById(R.id.img_back).performClick();
        assertFalse(popup.isShowing());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(act.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        act.findViewById(R.id.img_back).performClick();
        TestHost.waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
    }

    // ---- helpers, also used by SpotOperationsTest

    static DateTime day(int offset) {
        // Returns midnight today plus offset days; the offset may be negative.
        return DateTime.now().withTimeAtStartOfDay().plusDays(offset);
    }

    static DailySpotPlan daySpot(long spotId) {
        // Builds a today's entry with a 60-minute stay and a name made from the id, which is
        // enough for the adapter to bind a row without the server.
        DailySpotPlan dailySpotPlan = new DailySpotPlan();
        dailySpotPlan.setSpotId(spotId);
        dailySpotPlan.setSpotName("景点" + spotId);
        dailySpotPlan.setLingerMinutes(60);
        dailySpotPlan.setDay(day(0).toDate());
        return dailySpotPlan;
    }

    /** A new user with a Beijing plan from today+start, on the main screen's calendar tab. */
    static void open(Application app, int start, long[]... days) throws Exception {
        // days[i] lists the spot ids of day start+i. For example, start 1 with {2, 6}, {5, 1} puts
        // spots 2 and 6 tomorrow.
        plan = TestHost.createPlan(TestHost.signInNewUser(app), "北京", start, days);
        act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        act.findViewById(R.id.navigation_calendar).performClick();
        // The week calendar exists only once the calendar fragment is in the sheet, so it is
        // waited for before settling.
        TestHost.waitFor(() -> act.findViewById(R.id.weekCalendar) != null);
        TestHost.settle();
    }

    static View week() {
        return act.findViewById(R.id.weekCalendar);
    }

    /** The day cell, in the week strip or the month popup, of today+offset. */
    static View cell(View calendar, int offset) {
        // Returns null when that day is not among the calendar's cells.
        return calendar.findViewWithTag(day(offset).toString("yyyy-MM-dd"));
    }

    static boolean selected(int offset) {
        return ((TextView) cell(week(), offset)).getCurrentTextColor() == Color.WHITE;
    }

    static boolean flagged(View cell) {
        // Index 3 of getCompoundDrawables is the bottom drawable. The cast requires each cell to
        // carry a GradientDrawable there.
        GradientDrawable mark = (GradientDrawable) ((TextView) cell).getCompoundDrawables()[3];
        return mark.getColor().getDefaultColor() != Color.TRANSPARENT;
    }

    /** Taps a day of the week strip, going to the next week first when it is not shown. */
    static void tapDay(int offset) {
        if (cell(week(), offset) == null) {
            ((ViewGroup) ((ViewGroup) week()).getChildAt(0)).getChildAt(2).performClick();
        }
        cell(week(), offset).performClick();
        TestHost.settle();
    }

    /** The rows of the day's list, -1 while they are not all laid out with their next stops. */
    static int rows() {
        RecyclerView list = act.findViewById(R.id.journey_events);
        int n = list.getAdapter().getItemCount();
        // For n = 3 with three children and a filled first next-stop time this returns 3;
        // otherwise it returns -1. A single row has no next stop to wait for, and an empty list
        // counts as ready at once.
        return n == 0 || list.getChildCount() == n && (n == 1 || !text(listRow(0), R.id.next_stop_time).isEmpty()) ? n : -1;
    }

    static View listRow(int row) {
        // The lookup goes through the layout manager by adapter position, so the row must be laid
        // out or null comes back.
        return ((RecyclerView) act.findViewById(R.id.journey_events)).getLayoutManager().findViewByPosition(row);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Name, stay time, distance and travel time to the next stop of a row. */
    static List<String> row(int row) {
        View view = listRow(row);
        return asList(text(view, R.id.events_title), text(view, R.id.spot_period),
                text(view, R.id.next_stop_distance), text(view, R.id.next_stop_time));
    }

    static <T> T mapField(String name) {
        // Reads a private field of the fragment in the content area, which is the map fragment.
        return ReflectionHelpers.getField(act.getSupportFragmentManager().findFragmentById(R.id.content), name);
    }

    /** The spots the map shows, in the order of their numbers. */
    static List<Long> mapSpots() {
        // Reads the map fragment's spotList and maps it to ids in list order.
        return PlanCalendarTest.<List<Spot>>mapField("spotList").stream().map(Spot::getId).collect(Collectors.toList());
    }
}
