/*
 * Walks NavigationActivity's bottom sheet for a newly signed-in user with no plan. The map
 * fragment fills the content area, and each navigation item puts its own fragment into the sheet
 * in its own state. A map tap or a back press hides the sheet, and a back press with the sheet
 * already hidden finishes the activity. open clicks an item, waits for the sheet state and then
 * checks the fragment class.
 */
package com.alvidex.travel;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private NavigationActivity activity;
    private BottomSheetBehavior<View> sheet;

    @Before
    public void setUp() throws Exception {
        TestHost.signInNewUser(TestHost.setUp());
    }

    @Test
    public void eachTabShowsItsFragmentInTheSheetMapTapOrBackHidesItAndBackThenLeaves() {
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MapFragment);
        assertEquals(STATE_HIDDEN, sheet.getState());
        // Creating a plan and the user page expand the sheet, while the calendar only collapses
        // it.
        open(R.id.navigation_create, ChooseCityFragment.class, STATE_EXPANDED);
        open(R.id.navigation_travel, UserPageFragment.class, STATE_EXPANDED);
        open(R.id.navigation_calendar, PlanFragment.class, STATE_COLLAPSED);

        // The user has no plan, so the map holds no marker: a tap is a tap on the map.
        MapView map = activity.findViewById(R.id.map_view);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        TestHost.waitFor(() -> sheet.getState() == STATE_HIDDEN);

        open(R.id.navigation_travel, UserPageFragment.class, STATE_EXPANDED);
        // The first back press only hides the sheet and keeps the activity open.
        activity.onBackPressed();
        TestHost.waitFor(() -> sheet.getState() == STATE_HIDDEN);
        assertFalse(activity.isFinishing());
        activity.onBackPressed(); // with the sheet hidden, back leaves the main screen
        assertTrue(activity.isFinishing());
    }

    /**
     * The sheet state is waited for before the fragment is read, so the check follows the tab's
     * transition.
     */
    private void open(int item, Class<?> fragment, int state) {
        activity.findViewById(item).performClick();
        TestHost.waitFor(() -> sheet.getState() == state);
        assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_content).getClass());
    }
}
