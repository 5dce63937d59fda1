/*
 * Checks the per-row menu of a day's spot list: moving a spot to another day, changing its stay
 * time, reordering, deleting and opening its detail. Each test starts from a three-day plan and
 * waits for both the list and the map to show today's three spots. Actions go through the popup
 * menus and their wheel pickers; results are read back from the rows, from the markers on the map
 * and from the server's day plans.
 */
package com.alvidex.travel;

import static com.alvidex.travel.PlanCalendarTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.aigestudio.wheelpicker.widgets.WheelTimePicker;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.service.DailySpotPlanService;
import com.alvidex.travel.service.RetrofitUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h891dp")
public class SpotOperationsTest {
    private Application app;

    /** Today 天安门广场, 故宫博物院, 颐和园; tomorrow 天坛公园; the day after, nothing yet. */
    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        // Days at offsets 0, 1 and 2 hold spots 5, 1, 3, then 2, then none.
        open(app, 0, new long[]{5, 1, 3}, new long[]{2}, new long[0]);
        TestHost.waitFor(() -> rows() == 3 && mapSpots().size() == 3);
    }

    @Test
    public void changeDayMovesTheSpotToAnotherDayOfThePlan() {
        // Moves row 1 (spot 1) from today to tomorrow.
        pickDate(1, day(1));
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(5L, 3L)));
        // The row above now shows the way to the spot after the moved one.
        assertEquals(asList("天安门广场", "1小时", "15.0千米", "30分钟"), row(0));
        assertEquals(asList(5L, 3L), server(0));
        // The moved spot goes after the one tomorrow already had.
        assertEquals(asList(2L, 1L), server(1));
        pickDate(1, day(2)); // a plan day with no spots yet
        TestHost.waitFor(() -> rows() == 1 && mapSpots().equals(asList(5L)));
        assertEquals(asList(3L), server(2));
        tapDay(1);
        TestHost.waitFor(() -> rows() == 2);
        // Spot 1 ends up last on tomorrow's list.
        assertEquals("故宫博物院", row(1).get(0));
        tapDay(2);
        TestHost.waitFor(() -> rows() == 1);
        assertEquals("颐和园", row(0).get(0));
    }

    @Test
    public void changeStayTimeStoresTheWheelsHoursAndMinutes() {
        View wheel = menu(0, R.id.spot_change_period).findViewById(R.id.wheel_time);
        // One hour and thirty minutes: 1 * 60 + 30 = 90 stored minutes.
        scroll(wheel, 0, 1);
        scroll(wheel, 1, 30);
        confirm(wheel);
        TestHost.waitFor(() -> row(0).get(1).equals("1小时30分钟"));
        assertEquals(90, (int) dayPlans(0).get(0).getLingerMinutes());
    }

    @Test
    public void moveUpAndDownSwapTheOrderAndTheMapRenumbers() {
        // Moves spot 5 down one place, after spot 1.
        menu(0, R.id.spot_move_download);
        TestHost.waitFor(() -> mapSpots().equals(asList(1L, 5L, 3L)));
        assertEquals(asList("故宫博物院", "4小时", "1.6千米", "21分钟"), row(0));
        assertEquals(asList(1L, 5L, 3L), server(0));
        // Row 2 now holds spot 3; moving it up puts it before spot 5.
        menu(2, R.id.spot_move_up);
        TestHost.waitFor(() -> mapSpots().equals(asList(1L, 3L, 5L)));
        assertEquals("颐和园", row(1).get(0));
        assertEquals(asList(1L, 3L, 5L), server(0));
    }

    @Test
    public void deleteRemovesTheSpot() {
        menu(1, R.id.spot_delete);
        TestHost.waitFor(() -> rows() == 2 && mapSpots().equals(asList(5L, 3L)));
        assertEquals(asList(5L, 3L), server(0));
        assertEquals(asList("天安门广场", "1小时", "15.0千米", "30分钟"), row(0));
    }

    @Test
    public void tappingARowOpensTheSpotDetail() {
        listRow(2).performClick();
        TestHost.waitFor(() -> act.getSupportFragmentManager()
                .findFragmentById(R.id.bottom_sheet_content) instanceof SpotDetailFragment);
        assertEquals("颐和园", text(act.getWindow().getDecorView(), R.id.city_name));
    }

    @Test
    public void confirmingAnUnscrolledWheelStoresTheTimeItShows() {
        WheelTimePicker wheel = menu(2, R.id.spot_change_period).findViewById(R.id.wheel_time);
        // What the wheel shows as it opens, e.g. 2 hours 15 gives 135 minutes.
        int shown = wheel.getCurrentHour() * 60 + wheel.getCurrentMinute();
        confirm(wheel);
        TestHost.waitFor(() -> dayPlans(0).get(2).getLingerMinutes() == shown);
    }

    @Test
    public void refusedOrEmptyOperationsLeaveTheDayAsItIs() {
        // Offset 3 lies one day past the three-day plan, so the move is refused with a toast.
        pickDate(1, day(3));
        TestHost.waitFor(() -> "您选择的游玩日期不在原计划日期范围内".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming the wheel as it opens, moving the first row up and moving the last row down
        // change nothing.
        pickDate(1, null);
        menu(0, R.id.spot_move_up);
        menu(2, R.id.spot_move_download);
        TestHost.settle();
        // Only the first refusal showed a toast; the three later actions showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, rows());
        assertEquals(asList(5L, 1L, 3L), mapSpots());
        assertEquals(asList(5L, 1L, 3L), server(0));
    }

    /** Taps an option of a row's menu; returns the content of the popup shown last. */
    private View menu(int row, int option) {
        listRow(row).findViewById(R.id.spot_spinner).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(option).performClick();
        // After the option is tapped, the latest popup may be the one it opened, such as a wheel.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Changes a row's day to the given one (null: confirms the wheel as it opens). */
    private void pickDate(int row, DateTime to) {
        View wheel = menu(row, R.id.spot_change_date).findViewById(R.id.wheel_date);
        if (to != null) {
            scroll(wheel, 0, to.getYear());
            scroll(wheel, 1, to.getMonthOfYear());
            scroll(wheel, 2, to.getDayOfMonth());
        }
        confirm(wheel);
    }

    /** Scrolls one wheel of a picker to the value, as a finger would. */
    private static void scroll(View wheel, int index, int value) {
        NumberPicker picker = (NumberPicker) ((ViewGroup) wheel).getChildAt(index);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the listener, so the change is reported by hand as
        // a finger scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void confirm(View wheel) {
        ((View) wheel.getParent()).findViewById(R.id.txt_confirm).performClick();
    }

    private static List<DailySpotPlan> dayPlans(int offset) {
        // Checked exceptions become assertion errors, so this also works inside the conditions
        // passed to waitFor.
        try {
            return RetrofitUtil.get().create(DailySpotPlanService.class).queryDayPlan(
                    plan.getId(), day(offset).toString("yyyy-MM-dd")).execute().body().getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The spots the server holds for a day of the plan, in their order. */
    private static List<Long> server(int offset) {
        return dayPlans(offset).stream().map(DailySpotPlan::getSpotId).collect(Collectors.toList());
    }
}
