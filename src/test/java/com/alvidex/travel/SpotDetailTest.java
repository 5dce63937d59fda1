/*
 * Exercises the spot detail sheet of the navigation screen under Robolectric, with a new signed-in
 * user per test and data stored through the app's own services. Most tests skip the map and open
 * the sheet by posting a ClickSpotEvent on the bus; the helpers then work the sheet's controls,
 * confirm its dialogs, read the intents it starts and check the day plan on the server. Navigation
 * tests register map app packages in the shadow package manager first, since the sheet decides by
 * which packages are present.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.DailySpotPlanService;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.SpotService;
import com.alvidex.travel.session.UserInfo;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest {
    private Application application;
    private UserInfo user;
    /**
     * Set by open; every test calls open before touching a view.
     */
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        application = TestHost.setUp();
        user = TestHost.signInNewUser(application);
    }

    @Test
    public void tappingMarkerOpensDetailWithNameAndPage() throws Exception {
        // A plan starting today with spot 1 on the first day and spot 2 on the second.
        TestHost.createPlan(user, "北京", 0, new long[]{1, 2});
        open();
        BaiduMap map = ((MapView) activity.findViewById(R.id.map_view)).getMap();
        // tapMap turns the point into pixels from the map's current bounds, so the tap waits until
        // the map has zoomed past level 5.
        TestHost.waitFor(() -> map.getMapStatus().zoom > 5);
        // Spot 1's coordinates, the same pair the baidu_map_view item passes on unchanged below.
        TestHost.tapMap(activity.findViewById(R.id.map_view), 39.924091, 116.403414);
        TestHost.waitFor(() -> activity.findViewById(R.id.city_name) != null);
        assertEquals("故宫博物院", ((TextView) activity.findViewById(R.id.city_name)).getText().toString());
        WebView web = activity.findViewById(R.id.spot_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/spot/1"));
    }

    @Test
    public void aPageLinkThatNoAppTakesLeavesThePageAsItIs() throws Exception {
        open();
        showDetail(null, null, spot(1), false);
        WebView web = activity.findViewById(R.id.spot_web_view);
        // With this set, starting an activity that nothing resolves throws, as on a device with no
        // app for the link.
        shadowOf(application).checkActivities(true); // no installed app handles the link
        // True means the client handled the link itself, and the loaded page must stay the spot's
        // page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/spot/1"));
    }

    @Test
    public void selectorAddsSpotToDayThenRemovesIt() throws Exception {
        TravelPlan plan = TestHost.createPlan(user, "北京", 0, new long[]{1});
        open();
        BaiduMap map = ((MapView) activity.findViewById(R.id.map_view)).getMap();
        TestHost.waitFor(() -> map.getMapStatus().zoom > 5);
        Spot spot = spot(3);
        // The plan starts today, so its start date is the day that today() formats in the dialog
        // text.
        showDetail(plan, plan.getStartDate(), spot, false);
        View selector = activity.findViewById(R.id.spot_selector);

        selector.performClick();
        confirm("是否将该景点添加到" + today() + "的计划中?");
        TestHost.waitFor(selector::isSelected);
        assertTrue(dayHolds(plan, 3));
        // Adding the spot refits the map, so its bounds come to include the spot and leave it
        // again after removal.
        TestHost.waitFor(() -> contains(map.getMapStatus().bound, spot));

        selector.performClick();
        confirm("是否从" + today() + "的计划中移除该景点?");
        TestHost.waitFor(() -> !selector.isSelected());
        assertFalse(dayHolds(plan, 3));
        TestHost.waitFor(() -> !contains(map.getMapStatus().bound, spot));
    }

    @Test
    public void selectorRefusesWithoutPlanOrOutsideIt() throws Exception {
        TravelPlan plan = TestHost.createPlan(user, "北京", 0, new long[]{1});
        open();
        // Without a plan the selector refuses with a toast before asking anything.
        showDetail(null, null, spot(3), false);
        activity.findViewById(R.id.spot_selector).performClick();
        assertEquals("请先创建您的旅行计划", ShadowToast.getTextOfLatestToast());

        // The plan has only one day, so three days after its start lies outside it.
        Date later = new DateTime(plan.getStartDate()).plusDays(3).toDate();
        showDetail(plan, later, spot(3), false);
        activity.findViewById(R.id.spot_selector).performClick();
        assertEquals("您在" + OtherUtils.formatDate(later, "yyyy-MM-dd") + "日没有旅行计划",
                ShadowToast.getTextOfLatestToast());
        // Neither refusal opened a confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(dayHolds(plan, 3));
    }

    @Test
    public void navigateWithAmapGivesGcj02Point() throws Exception {
        install("com.autonavi.minimap");
        open();
        showDetail(null, null, spot(1), false);
        Uri uri = navigate(R.id.gaode_map_view).getData();
        assertEquals("故宫博物院", uri.getQueryParameter("dname"));
        // The sheet converts the stored point to GCJ-02 for this app; 2e-6 degrees allows for
        // rounding.
        assertEquals(39.9177516, Double.parseDouble(uri.getQueryParameter("dlat")), 2e-6);
        assertEquals(116.3970476, Double.parseDouble(uri.getQueryParameter("dlon")), 2e-6);
    }

    /** Google gets WGS-84 in China, Baidu its own BD-09, and outside China the point is unchanged. */
    @Test
    public void navigateConvertsOnlyInsideChinaAndPerApp() throws Exception {
        install("com.google.android.apps.maps");
        install("com.baidu.BaiduMap");
        install("com.tencent.map");
        open();
        showDetail(null, null, spot(1), false);
        // Splitting on "=", "," and "&" leaves a key first, so q[1] and q[2] are the latitude and
        // longitude that follow it.
        String[] q = navigate(R.id.google_map_view).getData().getSchemeSpecificPart().split("[=,&]");
        assertEquals(39.9163502, Double.parseDouble(q[1]), 3e-5);
        assertEquals(116.3908055, Double.parseDouble(q[2]), 3e-5);
        // This item gets the stored point as it is, with the name in front.
        assertEquals("name:故宫博物院|latlng:39.924091,116.403414",
                navigate(R.id.baidu_map_view).getData().getQueryParameter("destination"));

        // A point outside China, so no item converts it.
        Spot paris = new Spot();
        paris.setName("埃菲尔铁塔");
        paris.setLat(48.858370);
        paris.setLng(2.294481);
        paris.setHybirdQunarUrl("about:blank");
        showDetail(null, null, paris, false);
        Uri uri = navigate(R.id.tencent_map_view).getData();
        assertEquals("埃菲尔铁塔", uri.getQueryParameter("to"));
        // The exact text shows the coordinates are passed on as set, with six decimals.
        assertEquals("48.858370,2.294481", uri.getQueryParameter("tocoord"));
    }

    @Test
    public void navigateWithoutAppOffersStorePage() throws Exception {
        open();
        showDetail(null, null, spot(1), false);
        activity.findViewById(R.id.navigate_btn).performClick();
        // No map package is installed here, so the item shows a dialog instead of starting
        // navigation.
        shadowOf(application).getLatestPopupWindow().getContentView().findViewById(R.id.gaode_map_view).performClick();
        confirm("导航功能需要安装高德地图app");
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Confirming opens the store page for the missing app's package.
        assertEquals("market://details?id=com.autonavi.minimap", store.getDataString());
    }

    private void open() {
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    private void showDetail(TravelPlan plan, Date day, Spot spot, boolean inPlan) {
        // The detail sheet opens from this bus event; settle gives it time to load the spot.
        OttoBusProvider.getInstance().post(new OttoBusEvent.ClickSpotEvent(plan, day, spot, inPlan));
        TestHost.settle();
    }

    /**
     * Opens the navigate popup, taps one map item in it and returns the intent that the tap
     * started, or null if none was started.
     */
    private Intent navigate(int mapItem) {
        activity.findViewById(R.id.navigate_btn).performClick();
        shadowOf(application).getLatestPopupWindow().getContentView().findViewById(mapItem).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void confirm(String message) {
        // Reads the dialog shown last, checks its message and accepts it; settle lets any request
        // the acceptance sends finish.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
    }

    /**
     * Inclusive box check; for example, latitude 39.92 lies inside bounds from 39.8 to 40.0.
     */
    private static boolean contains(LatLngBounds b, Spot s) {
        return s.getLat() >= b.southwest.latitude && s.getLat() <= b.northeast.latitude
                && s.getLng() >= b.southwest.longitude && s.getLng() <= b.northeast.longitude;
    }

    private static String today() {
        // Midnight today, formatted as the service and the dialogs expect it.
        return OtherUtils.formatDate(DateTime.now().withTimeAtStartOfDay().toDate(), "yyyy-MM-dd");
    }

    private static Spot spot(long id) throws Exception {
        // Fetches one spot by id through the service and takes the first of the list it returns.
        return RetrofitUtil.get().create(SpotService.class).queryBySpotIdList(Collections.singletonList(id))
                .execute().body().getData().get(0);
    }

    private static boolean dayHolds(TravelPlan plan, long spotId) throws Exception {
        // Reads today's day plan, which is the plan's first day in the tests that call it.
        List<DailySpotPlan> day = RetrofitUtil.get().create(DailySpotPlanService.class)
                .queryDayPlan(plan.getId(), today()).execute().body().getData();
        return day.stream().anyMatch(d -> d.getSpotId() == spotId);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Makes the package count as installed, so the sheet offers that app instead of the store.
        shadowOf(application.getPackageManager()).installPackage(info);
    }
}
