/*
 * Main screen where a map fragment fills the content area and a bottom sheet hosts one of four
 * other fragments. The fragment in the sheet is chosen by the bottom navigation bar or by events
 * posted on the Otto bus. onCreate builds the map first, then the views and fields the listeners
 * use, sets the shared calendar date range, and registers with the bus; onDestroy unregisters.
 * Each tab and each event swaps the sheet's fragment through showFragment and sets the sheet to
 * collapsed, expanded or hidden. bottomsheetHidden mirrors the sheet state from its callback and
 * decides whether Back hides the sheet or closes the activity.
 */
package com.alvidex.travel;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.squareup.otto.Subscribe;

import journeycalendar.jessie.com.calendarlib.journey.DateUtil;

import org.joda.time.DateTime;

public class NavigationActivity extends AppCompatActivity {

    private LinearLayout bottom_sheet;
    private ChooseCityFragment chooseCityFragment;
    private PlanFragment planFragment;
    private SpotDetailFragment spotDetailFragment;
    private UserPageFragment userPageFragment;

    private BottomNavigationView navView;
    private BottomSheetBehavior sheetBehavior;

    private MapFragment mapFragment;
    /**
     * One third of the display height, used as the collapsed height when the sheet shows the plan
     * or spot detail fragment.
     */
    private int peekHeight;

    /**
     * True while the sheet is hidden; it starts as true and is then kept current by the sheet
     * callback.
     */
    private boolean bottomsheetHidden;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        // initViews must run before initListeners and bottomSheetListener, because those use
        // bottom_sheet, navView and sheetBehavior.
        initMapFragment();
        initViews();
        initDateUtil();
        initListeners();

        bottomSheetListener();

        // Registering last means events arrive only after every field they touch is ready.
        OttoBusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering stops the bus from delivering events to a destroyed activity.
        OttoBusProvider.getInstance().unregister(this);
    }

    /**
     * Configures the static DateUtil of the calendar library; the final CUSTOM state uses a window
     * from three months before today to six months after. Example: if today falls in month 11, the
     * start is month 8 of this year and the end is month 5 of the next year.
     */
    private void initDateUtil() {
        DateUtil.setCurState(DateUtil.DYNAMIC);
        DateUtil.setMonthRange(3, 6);

        DateUtil.setCurState(DateUtil.CUSTOM);
        // Uses midnight today, so the time of day cannot affect the month arithmetic or the
        // current day.
        DateTime now = new DateTime().withTimeAtStartOfDay();
        DateTime start = now.minusMonths(3);
        DateTime end = now.plusMonths(6);

        DateUtil.setStartYear(start.getYear());
        DateUtil.setEndYear(end.getYear());
        DateUtil.setStartMonth(start.getMonthOfYear());
        DateUtil.setEndMonth(end.getMonthOfYear());

        DateUtil.setCurDay(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());
    }

    private void initViews() {
        bottom_sheet = findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);

        navView = findViewById(R.id.nav_view);

        planFragment = new PlanFragment();
        chooseCityFragment = new ChooseCityFragment();
        userPageFragment = new UserPageFragment();
        spotDetailFragment = new SpotDetailFragment();

        // Integer division, so a display 2400 pixels high gives a peek height of 800.
        peekHeight = getWindowManager().getDefaultDisplay().getHeight() / 3;
        bottomsheetHidden = true;
    }

    private void initListeners() {
        navigationListener();
        bottomSheetListener();
    }

    private void navigationListener() {
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Only the calendar tab collapses the sheet to the peek height; the other two tabs
                // open it fully.
                switch (item.getItemId()) {
                    case R.id.navigation_calendar:
                        showFragment(planFragment);
                        sheetBehavior.setPeekHeight(peekHeight);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        return true;
                    case R.id.navigation_create:
                        showFragment(chooseCityFragment);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        return true;
                    case R.id.navigation_travel:
                        showFragment(userPageFragment);
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        return true;
                }
                // Any other item hides the sheet, and returning false leaves the selection
                // unchanged.
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return false;
            }
        });
    }

    @Override
    protected void onPostResume() {
        // Hides the sheet every time the activity resumes, so coming back to this screen shows
        // only the map.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        super.onPostResume();
    }

    /**
     * Replaces whatever fragment the sheet holds with the given one; the commit runs
     * asynchronously, so a caller that needs the fragment attached at once must execute pending
     * transactions.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.bottom_sheet_content, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    //点击sheet
    private void bottomSheetListener() {

        //点击面板动态切换状态
        bottom_sheet.setClickable(true);//  设置可点击属性
        // Tapping the sheet expands it from any other state, collapsed included, and hides it when
        // it is already expanded.
        bottom_sheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //展开--->隐藏        //其他--->展开
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        // Capturing Callbacks on BottomSheet State changes 展开或折叠的状态监听
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Every state other than hidden, including dragging and settling, marks the sheet
                // as visible.
                bottomsheetHidden = false;
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        break;
                    }
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        break;
                    }
                    case BottomSheetBehavior.STATE_HIDDEN: {
                        bottomsheetHidden = true;
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * The map goes into the main content area, apart from the sheet container, so swapping sheet
     * fragments leaves it in place.
     */
    private void initMapFragment() {
        mapFragment = new MapFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, mapFragment);
        fragmentTransaction.show(mapFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible sheet; a press with the sheet already hidden finishes the
        // activity without calling super.
        if (!bottomsheetHidden) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            finish();
        }
    }

    /**
     * Fired when a spot is tapped; it loads the event into the detail fragment and shows that
     * fragment at the peek height.
     */
    @Subscribe
    public void clickSpotEvent(OttoBusEvent.ClickSpotEvent event) {
        spotDetailFragment.update(event);
        showFragment(spotDetailFragment);
        // Runs the pending replace at once so the fragment is attached before refresh is called on
        // it.
        getSupportFragmentManager().executePendingTransactions();
        spotDetailFragment.refresh();

        sheetBehavior.setPeekHeight(peekHeight);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Subscribe
    public void onClickPlan(OttoBusEvent.ClickPlanEvent event) {
        // Hides the sheet and leaves its current fragment in place.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Subscribe
    public void onResumeCreatePlan(OttoBusEvent.ResumeCreatePlanEvent event) {
        // Shows the city chooser fully expanded, the same way as selecting the create tab.
        showFragment(chooseCityFragment);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Subscribe
    public void onCollapseFragment(OttoBusEvent.CollapseFragmentEvent event) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
