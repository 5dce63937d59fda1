/*
 * Checks what MapFragment draws on the Baidu map inside NavigationActivity for plans that TestHost
 * creates. A day's spots get circles, number overlays, a connecting line and hidden markers in
 * priority order, and the near spots get visible markers. The tests also cover search suggestions,
 * spot details in the bottom sheet and the response to bus events. The overlays are read from a
 * private field by reflection, and markers are compared with the coordinates SpotService returns
 * for given ids. start builds the activity and waits for the day's circles, so it must run before
 * map, activity or overlays are read.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.SpotService;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfo;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private UserInfo user;
    private NavigationActivity activity;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        user = TestHost.signInNewUser(TestHost.setUp());
    }

    @Test
    public void showsTodaysSpotsInPriorityOrderThenNearSpots() throws Exception {
        // The plan starts yesterday (offset -1), so its second day, spots 3, 1 and 2, is today and
        // spot 4's day has passed. start(3) waits for those three circles.
        TestHost.createPlan(user, "北京", -1, new long[]{4}, new long[]{3, 1, 2});
        start(3);
        // Markers can lag behind the circles, so they are waited for on their own.
        TestHost.waitFor(() -> markers(true).size() > 0);
        assertEquals(3, overlays().stream().filter(o -> o instanceof Circle).count());
        assertEquals(4, overlays().stream().filter(o -> o.getClass() == Overlay.class).count()); // 3 numbers, 1 line
        // The hidden markers list the day's spots first, in their planned order 3, 1, 2, and then
        // the near spots.
        assertAt(markers(false).subList(0, 3), spots(3, 1, 2));
        LatLngBounds bound = map.getMap().getMapStatus().bound;
        // The camera zooms in past level 9, and its bounds strictly contain every one of the day's
        // spots.
        assertTrue(map.getMap().getMapStatus().zoom > 9);
        for (Spot s : spots(3, 1, 2)) {
            assertTrue(s.getLat() < bound.northeast.latitude && s.getLat() > bound.southwest.latitude
                    && s.getLng() < bound.northeast.longitude && s.getLng() > bound.southwest.longitude);
        }
        // Spots 5 and 6 each get a visible marker and also a hidden one after the three day
        // markers.
        assertAt(markers(true), spots(5, 6));
        assertAt(markers(false).subList(3, 5), spots(5, 6));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void searchPagesAndClearingEmptiesOnlyTheSuggestions() throws Exception {
        TestHost.createPlan(user, "北京", 0, new long[]{3, 1, 2});
        start(3);
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView list = activity.findViewById(R.id.suggest_spot_list);
        search.setQuery("园", true);
        // The wait needs six results for 园 on page 1 and at least one laid-out row before the rows
        // are read.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        assertTrue(list.getChildCount() < 6);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.spot_name)).getText().toString().contains("园"));
        }
        Fragment mapFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Scrolling to the last result makes MapFragment request its next page. Its private page
        // and isLoading fields show when that request has completed.
        list.smoothScrollToPosition(5);
        // Every seed name holds 园 at most 6 times, so page 2 (from the 11th) comes back empty.
        TestHost.waitFor(() -> field(mapFragment, "page").equals(2) && field(mapFragment, "isLoading").equals(false));
        assertEquals(6, list.getAdapter().getItemCount());
        search.setQuery("颐和园", true); // a new search (page 1) lists its one match alone
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Closing the search clears the suggestions at once, with no wait. The map's own spots
        // stay, as the tap below shows.
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        Spot spot = spots(1).get(0);
        // Spot 1 is in today's plan, so tapping its position opens its detail as an in-plan spot.
        TestHost.tapMap(map, spot.getLat(), spot.getLng());
        assertDetail(spot, true);
    }

    @Test
    public void tappingASuggestionHighlightsItAndOpensItsDetail() throws Exception {
        TestHost.createPlan(user, "北京", 0, new long[]{3, 1, 2});
        start(3);
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView list = activity.findViewById(R.id.suggest_spot_list);
        search.setQuery("颐和园", true);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // The single match for 颐和园 is spot 3, one of today's spots.
        Spot daySpot = spots(3).get(0);
        assertDetail(daySpot, true); // one of the day's spots keeps its place in the plan
        // Tapping that spot on the map again must keep the same detail and highlight.
        TestHost.tapMap(map, daySpot.getLat(), daySpot.getLng());
        TestHost.settle();
        assertDetail(daySpot, true);
        search.setQuery("拙政", true);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        // The 拙政 match is spot 17, which is outside the plan. Picking it clears the suggestions,
        // shows its detail unselected, and moves the camera so that spot 17's latitude lies inside
        // the bounds while the north edge stays above 40.006.
        Spot spot = spots(17).get(0);
        assertDetail(spot, false);
        LatLngBounds bound = map.getMap().getMapStatus().bound;
        assertTrue(bound.southwest.latitude < spot.getLat() && bound.northeast.latitude > 40.006);
    }

    @Test
    public void showsTheNextPlansStartDayWithNoLineForOneSpot() throws Exception {
        // The Shanghai plan began three days ago and its two days are over. The Hangzhou plan
        // starts in two days, so its first day, spot 12 alone, is the one shown.
        TestHost.createPlan(user, "上海", -3, new long[]{7, 8}, new long[]{9});
        TestHost.createPlan(user, "杭州", 2, new long[]{12}, new long[]{13, 14});
        start(1);
        // A single spot gets one number overlay and no line, compared with three numbers and one
        // line for a three-spot day.
        assertEquals(1, overlays().stream().filter(o -> o.getClass() == Overlay.class).count());
        // The only hidden marker is spot 12, so no near spot marker is added here.
        assertAt(markers(false), spots(12));
    }

    @Test
    public void followsSwapSpotDeletionAndPlanDeletion() throws Exception {
        TravelPlan today = TestHost.createPlan(user, "北京", 0, new long[]{3, 1, 2});
        TestHost.createPlan(user, "杭州", 3, new long[]{12, 13});
        start(3);
        OttoBusProvider bus = OttoBusProvider.getInstance();
        // Swapping spots 3 and 2 turns 3, 1, 2 into 2, 1, 3. Otto delivers the post synchronously,
        // so the check needs no wait.
        bus.post(new OttoBusEvent.SwapPriorityEvent(3L, 2L));
        assertAt(markers(false).subList(0, 3), spots(2, 1, 3));
        // Removing spot 1 leaves 2, 3.
        bus.post(new OttoBusEvent.DeleteDaySpotEvent(1L));
        assertAt(markers(false).subList(0, 2), spots(2, 3));
        // The plan is deleted on the server before the event is posted, so the map's reload falls
        // back to the Hangzhou plan.
        RetrofitUtil.get().create(TravelPlanService.class).deletePlan(today.getId()).execute();
        bus.post(new OttoBusEvent.DeletePlanEvent(today.getId()));
        // The reload is asynchronous. The wait ends when the first hidden marker has moved south
        // of latitude 35, off the Beijing spots.
        TestHost.waitFor(() -> markers(false).get(0).getPosition().latitude < 35);
        assertAt(markers(false).subList(0, 2), spots(12, 13));
    }

    @Test
    public void withNoPlanAheadTheMapStaysEmptyThroughPlanEvents() throws Exception {
        TravelPlan past = TestHost.createPlan(user, "上海", -3, new long[]{7, 8});
        // The activity is built directly instead of through start, because no day spot is ever
        // drawn to wait for.
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        map = activity.findViewById(R.id.map_view);
        // Neither a change to a past plan nor that plan's deletion may draw any overlay.
        OttoBusProvider.getInstance().post(new OttoBusEvent.PlanChangedEvent(past));
        OttoBusProvider.getInstance().post(new OttoBusEvent.DeletePlanEvent(past.getId()));
        TestHost.settle();
        assertEquals(0, overlays().size());
    }

    /** Opens the main screen and waits until the map shows the given number of day spots. */
    private void start(int daySpots) {
        // activity and map are set here and read by every helper below.
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        map = activity.findViewById(R.id.map_view);
        TestHost.waitFor(() -> overlays().stream().filter(o -> o instanceof Circle).count() == daySpots);
    }

    @SuppressWarnings("unchecked")
    private List<Overlay> overlays() {
        // Every overlay, including the hidden markers, is read from the private overlays field of
        // the map object.
        return (List<Overlay>) field(map.getMap(), "overlays");
    }

    private List<Marker> markers(boolean visible) {
        // false selects the hidden markers (the day's spots, then the near spots) and true selects
        // the shown ones.
        return overlays().stream().filter(o -> o instanceof Marker && o.isVisible() == visible)
                .map(o -> (Marker) o).collect(Collectors.toList());
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses. Any
            // reflective failure becomes an AssertionError so the test fails.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Spot> spots(long... ids) throws Exception {
        List<Long> list = LongStream.of(ids).boxed().collect(Collectors.toList());
        // Fetches the spots by id from the server. assertAt compares in list order, so callers
        // pass the ids in the order expected on the map.
        return RetrofitUtil.get().create(SpotService.class).queryBySpotIdList(list).execute().body().getData();
    }

    private static void assertAt(List<Marker> markers, List<Spot> spots) {
        List<String> at = new ArrayList<>();
        // Positions become "lat,lng" strings, so the two lists compare element by element with
        // exact coordinate equality.
        markers.forEach(m -> at.add(m.getPosition().latitude + "," + m.getPosition().longitude));
        assertEquals(spots.stream().map(s -> s.getLat() + "," + s.getLng()).collect(Collectors.toList()), at);
    }

    /** The sheet shows the spot's detail and the map highlights the spot (a near spot also keeps its icon). */
    private void assertDetail(Spot spot, boolean inPlan) {
        // The sheet must settle collapsed before its fragment is read. Markers are then matched by
        // latitude alone, which counts one visible marker for an in-plan spot and two for any
        // other spot.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        TestHost.waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_content);
        assertTrue(detail instanceof SpotDetailFragment);
        assertEquals(spot.getName(), ((TextView) detail.getView().findViewById(R.id.city_name)).getText().toString());
        assertEquals(inPlan, detail.getView().findViewById(R.id.spot_selector).isSelected());
        assertAt(markers(true).stream().filter(m -> m.getPosition().latitude == spot.getLat()).collect(Collectors.toList()),
                inPlan ? List.of(spot) : List.of(spot, spot));
    }
}
