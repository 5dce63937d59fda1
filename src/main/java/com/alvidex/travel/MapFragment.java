/*
 * Shows one day of a travel plan on a Baidu map and keeps it in step with events from the rest of
 * the app. Plan, day and spot events arrive on the Otto bus and usually trigger a Retrofit query;
 * most paths end in showSpotListOnMap, which clears the map and redraws the day's spots as
 * numbered circles joined by a polyline. When the zoom goes above 9 after a pan or zoom, nearby
 * spots are fetched and drawn as photo markers. Each drawn spot also gets a hidden highlight
 * marker, and at most one of these is shown at a time. A search box pages spot names into a
 * suggestion list, and tapping a suggestion moves the camera and acts like a marker click.
 */
package com.alvidex.travel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.gson.Gson;
import com.alvidex.travel.event.OttoBusEvent;
import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.NearSpotRequest;
import com.alvidex.travel.model.Spot;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.service.DailySpotPlanService;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.SpotService;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.session.UserInfoProvider;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;
import de.hdodenhof.circleimageview.CircleTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import journeycalendar.jessie.com.calendarlib.journey.week.tools.OtherUtils;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment {
    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Every lifecycle callback below forwards to this view, which the Baidu MapView needs in order
     * to manage its own resources.
     */
    private MapView mapView = null;

    private BaiduMap mBaiduMap = null;

    /**
     * Icon for the hidden highlight markers that appear over the selected spot.
     */
    private BitmapDescriptor markerBitmap;

    /**
     * Placeholder icon a nearby-spot marker shows until Picasso delivers its photo.
     */
    private BitmapDescriptor loadingBitmap;

    /**
     * Spots of the shown day in visit order. The number drawn on each circle is its index plus
     * one. showSpotListOnMap replaces this reference, and the bus handlers change the list in
     * place before redrawing.
     */
    private List<Spot> spotList;

    /**
     * Nearby spots already on the map. It is used to drop duplicates from later responses and to
     * match marker clicks. It is emptied whenever the map is cleared.
     */
    private List<Spot> nearSpotList;

    /**
     * Kept as a field so that the suggestion list can simulate a click on a marker.
     */
    private OnMarkerClickListener markerClickListener;

    /**
     * Hidden highlight markers for both day spots and nearby spots. refreshMarkersVisible shows
     * one of them and hides the rest.
     */
    private List<Marker> markers;

    /**
     * Circle overlays of the day spots. They are kept so their radius can follow the zoom level.
     */
    private List<Circle> circles;

    /**
     * Plan and date currently shown. They go out in every ClickSpotEvent and are reused when the
     * day is re-queried. Both stay null until a plan has been chosen.
     */
    private TravelPlan travelPlan;

    private Date day;

    /**
     * Pixel edge of the nearby-spot photo icons. addMarker declares a local of the same name,
     * which hides this field there.
     */
    private int radius = 100;

    private Activity activity;

    private SearchView searchView;

    private RecyclerView suggestSpotListView;

    private SpotAdapter spotAdapter;

    /**
     * Holds each Picasso Target until its load finishes, because Picasso keeps only a weak
     * reference to a Target. Without this list, a pending icon could be garbage collected and
     * never applied.
     */
    final List<Target> targets = Collections.synchronizedList(new ArrayList<>());

    /**
     * Last requested page of search results, counted from 1.
     */
    private int page;

    /**
     * True while a search page request is in flight. It stops the scroll listener from starting a
     * second request.
     */
    private boolean isLoading = false;

    // 用于判断滑动方向是否是向下
    private boolean scrollDown = false;

    /**
     * Photo markers of nearby spots. Their visibility follows the latest nearby-spot response.
     */
    private List<Marker> nearSpotMarkers;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are not looked up here. initData finds them through the activity.
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Registration comes before initData, so bus handlers can fire from then on. They depend
        // on the lists and views that initData sets up.
        super.onActivityCreated(savedInstanceState);
        OttoBusProvider.getInstance().register(this);
        initData();
    }

    private void initData() {
        activity = getActivity();

        // All views are found through the host activity rather than through this fragment's own
        // view.
        searchView = activity.findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new OnQueryTextListener());

        suggestSpotListView = activity.findViewById(R.id.suggest_spot_list);
        spotAdapter = new SpotAdapter(new ArrayList<>());
        suggestSpotListView.setAdapter(spotAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        suggestSpotListView.setLayoutManager(layoutManager);
        suggestSpotListView.addOnScrollListener(new OnSuggestListScrollListener(layoutManager));
        searchView.setSubmitButtonEnabled(true);

        mapView = activity.findViewById(R.id.map_view);

        mBaiduMap = mapView.getMap();

        markerClickListener = new OnMarkerClickListener();

        mBaiduMap.setOnMarkerClickListener(markerClickListener);

        circles = new ArrayList<>();
        // markers and nearSpotMarkers are synchronized lists. circles is a plain list.
        markers = Collections.synchronizedList(new ArrayList<>());

        markerBitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.spotlight);

        loadingBitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_loading);

        nearSpotList = new ArrayList<>();

        spotList = new ArrayList<>();

        nearSpotMarkers = Collections.synchronizedList(new ArrayList<>());

        // Starts the async fetch of the current or next plan. The map status listener is installed
        // afterwards.
        showLatestDayTravelData();

        mBaiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener());

        // A tap on empty map space posts a CollapseFragmentEvent.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                OttoBusProvider.getInstance().post(new OttoBusEvent.CollapseFragmentEvent());
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves POI taps unhandled here.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the MapView.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so that no bus handler runs against the map after it has been
        // destroyed.
        OttoBusProvider.getInstance().unregister(this);
        mapView.onDestroy();
        super.onDestroy();
    }

    private void showLatestDayTravelData() {
        Long userId = UserInfoProvider.instance(getContext()).getUserId();
        // Picks, among plans whose end date is today or later, the one with the earliest start.
        // Example: if today is T, plan A runs from T-5 to T+2 and plan B from T+1 to T+10. Both
        // are unfinished, and A starts earlier, so A is chosen and today is shown.
        RetrofitUtil.get().create(TravelPlanService.class).query(userId).enqueue(new Callback<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Response<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> response) {
                ResponseWrapper<List<TravelPlanAndDailySpotPlan>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<TravelPlanAndDailySpotPlan> travelPlanAndDailySpotPlanList = body.getData();
                    if (travelPlanAndDailySpotPlanList == null || travelPlanAndDailySpotPlanList.size() <= 0) {
                        return;
                    }
                    TravelPlanAndDailySpotPlan sourceTravelPlan = null;
                    // Today is taken at midnight, so a plan whose end date falls on today still
                    // counts as unfinished.
                    Date today = DateTime.now().withTimeAtStartOfDay().toDate();
                    for (TravelPlanAndDailySpotPlan travelPlanAndDailySpotPlan : travelPlanAndDailySpotPlanList) {
                        TravelPlan travelPlan = travelPlanAndDailySpotPlan.getTravelPlan();
                        if (travelPlan.getEndDate().compareTo(today) >= 0) {
                            // The comparison is strict, so when two plans share a start date, the
                            // first one in the response wins.
                            if (sourceTravelPlan == null || sourceTravelPlan.getTravelPlan().getStartDate().compareTo(travelPlan.getStartDate()) > 0) {
                                sourceTravelPlan = travelPlanAndDailySpotPlan;
                            }
                        }
                    }
                    if (sourceTravelPlan == null) {
                        return;
                    }
                    // The later of today and the plan's start is used. An ongoing plan opens on
                    // today, and a future plan opens on its first day.
                    day = today.compareTo(sourceTravelPlan.getTravelPlan().getStartDate()) > 0 ? today : sourceTravelPlan.getTravelPlan().getStartDate();
                    travelPlan = sourceTravelPlan.getTravelPlan();
                    showSelectedDayPlan(day, travelPlan, sourceTravelPlan.getDailySpotPlanList());
                } else {
                    // body may be null here. Gson then logs the text "null".
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "查询旅行计划失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<TravelPlanAndDailySpotPlan>>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "查询旅行计划失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe
    public void onCreatePlan(OttoBusEvent.CreatePlanEvent createPlanEvent) {
        // A newly created plan is shown at its start date.
        showPlanById(createPlanEvent.getTravelPlan());
    }

    @Subscribe
    public void onPlanChanged(OttoBusEvent.PlanChangedEvent planChangedEvent) {
        // A change to any plan other than the one on screen is ignored.
        if (travelPlan != null && planChangedEvent.getTravelPlan().getId().equals(travelPlan.getId())) {
            showPlanById(planChangedEvent.getTravelPlan());
        }
    }

    @Subscribe
    public void onDeletePlan(OttoBusEvent.DeletePlanEvent deletePlanEvent) {
        if (travelPlan != null && deletePlanEvent.getPlanId().equals(travelPlan.getId())) {
            // Resets the shown plan and falls back to the nearest unfinished plan. The old
            // overlays stay on the map until that fallback draws something.
            travelPlan = null;
            day = null;
            spotList = new ArrayList<>();
            showLatestDayTravelData();
        }
    }

    @Subscribe
    public void onSelectDayPlan(OttoBusEvent.SelectedDayEvent selectedDayEvent) {
        // The event already carries the plan's daily entries. showSelectedDayPlan filters them to
        // the chosen day.
        showSelectedDayPlan(
                selectedDayEvent.getDay(),
                selectedDayEvent.getTravelPlan(),
                selectedDayEvent.getDailySpotPlans()
        );
    }

    @Subscribe
    public void onChangeVisitDay(OttoBusEvent.ChangeVisitDayEvent changeVisitDayEvent) {
        DailySpotPlan dailySpotPlan = changeVisitDayEvent.getDailySpotPlan();
        // Dereferences travelPlan, so this handler needs a plan to have been shown already.
        if (!dailySpotPlan.getPlanId().equals(travelPlan.getId())) {
            return;
        }
        // Only a spot moved away from the shown day is removed here. A spot moved onto the shown
        // day is not added by this handler.
        if (changeVisitDayEvent.getFromDay().compareTo(day) == 0) {
            travelPlan = changeVisitDayEvent.getTravelPlan();
            Spot removeSpot = null;
            for (Spot spot : spotList) {
                if (spot.getId().equals(dailySpotPlan.getSpotId())) {
                    removeSpot = spot;
                    break;
                }
            }
            // If no spot matched, removeSpot is null, the list is unchanged, and the map is still
            // redrawn.
            spotList.remove(removeSpot);
            showSpotListOnMap(spotList);
        }
    }

    @Subscribe
    public void onSwapVisitPriority(OttoBusEvent.SwapPriorityEvent swapPriorityEvent) {
        // Both indexes start at -1 and are overwritten only when the matching id is found. A swap
        // of spots that are not both on the shown day changes nothing here.
        int theIndex = -1, anotherIndex = -1;
        for (int i = 0; i < spotList.size(); i++) {
            Spot spot = spotList.get(i);
            if (spot.getId().equals(swapPriorityEvent.getSpotId())) {
                theIndex = i;
            }
            if (spot.getId().equals(swapPriorityEvent.getAnotherSpotId())) {
                anotherIndex = i;
            }
        }
        if (theIndex < 0 || anotherIndex < 0) {
            return;
        }
        // Swapping and redrawing renumbers the circles. For example, [A, B, C] with A and C
        // swapped becomes [C, B, A], and C is now drawn as 1.
        Spot spot = spotList.get(theIndex);
        spotList.set(theIndex, spotList.get(anotherIndex));
        spotList.set(anotherIndex, spot);
        showSpotListOnMap(spotList);
    }

    @Subscribe
    public void onDeleteDaySpot(OttoBusEvent.DeleteDaySpotEvent deleteDaySpotEvent) {
        Spot removeSpot = null;
        for (Spot spot : spotList) {
            if (spot.getId().equals(deleteDaySpotEvent.getSpotId())) {
                removeSpot = spot;
                break;
            }
        }
        if (removeSpot == null) {
            return;
        }
        // The redraw renumbers the remaining spots. Deleting the second of three spots makes the
        // old third spot number 2.
        spotList.remove(removeSpot);
        showSpotListOnMap(spotList);
    }

    @Subscribe
    public void onChangeSpotSelectState(OttoBusEvent.ChangeSpotSelectStateEvent changeSpotSelectStateEvent) {
        // Reloads the shown day from the server and redraws it. It dereferences travelPlan and
        // day, so both must be set. The date is sent as yyyy-MM-dd.
        String formattedDate = OtherUtils.formatDate(day, "yyyy-MM-dd");
        RetrofitUtil.get().create(DailySpotPlanService.class).queryDayPlan(travelPlan.getId(), formattedDate).enqueue(new Callback<ResponseWrapper<List<DailySpotPlan>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<DailySpotPlan>>> call, Response<ResponseWrapper<List<DailySpotPlan>>> response) {
                ResponseWrapper<List<DailySpotPlan>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<DailySpotPlan> data = body.getData();
                    showSelectedDayPlan(day, travelPlan, data);
                } else {
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "获取最新计划失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<DailySpotPlan>>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "获取最新计划失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Subscribe
    public void onClickSpot(OttoBusEvent.ClickSpotEvent clickSpotEvent) {
        Spot spot = clickSpotEvent.getSpot();
        // Finds the highlight marker by exact coordinate equality with the spot and makes it the
        // only visible one. Marker clicks in this fragment post ClickSpotEvent, so they also
        // arrive here.
        for (Marker marker : markers) {
            if (marker.getPosition().latitude == spot.getLat() &&  marker.getPosition().longitude == spot.getLng()) {
                refreshMarkersVisible(markers, marker);
                break;
            }
        }
    }

    @Subscribe
    public void onClickPlan(OttoBusEvent.ClickPlanEvent clickPlanEvent) {
        showPlanById(clickPlanEvent.getTravelPlan());
    }

    private void showPlanById(TravelPlan travelPlan) {
        // Always opens the plan at its start date. day is set before the request, so it changes
        // even if the request fails.
        this.travelPlan = travelPlan;
        this.day = travelPlan.getStartDate();
        RetrofitUtil.get().create(SpotService.class).queryByPlanIdAndDay(travelPlan.getId(), OtherUtils.formatDate(day, "yyyy-MM-dd")).enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<Spot>>> call, Response<ResponseWrapper<List<Spot>>> response) {
                ResponseWrapper<List<Spot>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<Spot> data = body.getData();
                    showSpotListOnMap(data);
                } else {
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<Spot>>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSelectedDayPlan(Date day, TravelPlan travelPlan, List<DailySpotPlan> data) {
        this.day = day;
        this.travelPlan = travelPlan;
        List<DailySpotPlan> filteredDailySpotPlanList = new ArrayList<>();
        // Keeps only the entries whose date equals the requested day exactly, including the time
        // part.
        for (DailySpotPlan dailySpotPlan : data) {
            if (dailySpotPlan.getDay().compareTo(day) == 0) {
                filteredDailySpotPlanList.add(dailySpotPlan);
            }
        }
        // A day with no entries still clears the map, by drawing an empty list.
        if (filteredDailySpotPlanList.size() <= 0) {
            showSpotListOnMap(new ArrayList<>());
            return;
        }
        // Sorting uses DailySpotPlan's own ordering. The spot ids are then sent in that order.
        Collections.sort(filteredDailySpotPlanList);
        List<Long> spotIdList = new ArrayList<>();
        for (DailySpotPlan dailySpotPlan : filteredDailySpotPlanList) {
            spotIdList.add(dailySpotPlan.getSpotId());
        }
        // The map then draws the spots in the order the server returns them.
        RetrofitUtil.get().create(SpotService.class).queryBySpotIdList(spotIdList).enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<Spot>>> call, Response<ResponseWrapper<List<Spot>>> response) {
                ResponseWrapper<List<Spot>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<Spot> data = body.getData();
                    showSpotListOnMap(data);
                } else {
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<Spot>>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSpotListOnMap(List<Spot> spotList) {
        // The map is cleared before the list is stored. With an empty or null list, the result is
        // a blank map and a reset spotList.
        clearMap();
        this.spotList = spotList;
        if (spotList == null || spotList.size() <= 0) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> points = new ArrayList<>();
        for (Spot spot : spotList) {
            LatLng latLng = new LatLng(spot.getLat(), spot.getLng());
            points.add(latLng);
            builder.include(latLng);
        }
        // A polyline needs at least two points, so a single spot gets only its circle.
        if (spotList.size() > 1) {
            OverlayOptions polyline = new PolylineOptions().width(10)
                    .color(0xaa000080)
                    .points(points).zIndex(0);

            mBaiduMap.addOverlay(polyline);
        }
        // Circles are sized for the current zoom, taken before the camera moves.
        // onMapStatusChangeFinish resizes them once the animation ends.
        MapStatus mapStatus = mBaiduMap.getMapStatus();
        for (int i = 0; i < points.size(); i++) {
            LatLng latLng = points.get(i);
            addMarker(latLng, i + 1, mapStatus.zoom);
        }
        // Fits the camera to every spot, with a padding of one eighth of the view on each side.
        // For example, a view 800 px wide gets 100 px of padding on the left and on the right.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(), mapView.getWidth() / 8, mapView.getHeight() / 8, mapView.getWidth() / 8, mapView.getHeight() / 8));
    }

    private void clearMap() {
        // mBaiduMap.clear() removes every overlay, so the handle lists and nearSpotList are
        // emptied to match. The null checks cover a call made before initData.
        mBaiduMap.clear();
        if (circles != null) {
            circles.clear();
        }
        if (markers != null) {
            markers.clear();
        }
        if (nearSpotMarkers != null) {
            nearSpotMarkers.clear();
        }
        if (nearSpotList != null) {
            nearSpotList.clear();
        }
    }

    public void addMarker(LatLng loc, int priority, float zoom) {
        // Radius is in meters and depends on zoom, so the circle covers a steady screen size. It
        // is unrelated to the field of the same name.
        int radius = radius(zoom);

        // Each day spot gets three overlays: the circle (z 2), its number (z 3) and a hidden
        // highlight marker (z 5), which sits above nearby-spot highlights (z 4).
        OverlayOptions circle = new CircleOptions().center(loc)
                .radius(radius)
                .fillColor(0xaaffffff)
                .stroke(new Stroke(5, 0xaa000080))
                .zIndex(2);

        Circle mCircle = (Circle) mBaiduMap.addOverlay(circle);
        circles.add(mCircle);

        // priority is the one-based visit position passed in by showSpotListOnMap.
        OverlayOptions text = new TextOptions().text(String.valueOf(priority))
                .bgColor(0xaaffffff)
                .fontSize(40)
                .fontColor(0xaa000080)
                .position(loc)
                .zIndex(3);
        mBaiduMap.addOverlay(text);

        // The marker starts hidden. Only refreshMarkersVisible reveals it.
        OverlayOptions markerOption = new MarkerOptions()
                .position(loc)
                .icon(markerBitmap)
                .visible(false)
                .zIndex(5);
        Marker marker = (Marker) mBaiduMap.addOverlay(markerOption);
        markers.add(marker);
    }

    /**
     * Circle radius in meters for the given map zoom level.
     */
    public static int radius(float zoom) {
        // Above zoom 9, the zoom is reduced by one first, so zoom 9 and zoom 10 both give 8333.
        if (zoom > 9) {
            zoom -= 1;
        }
        // Every three whole levels divide the radius by 10, and the levels in between divide it by
        // 2 each time. The fractional part of the zoom scales the result smoothly.
        int power = (int) (zoom - 1);
        // Trace for zoom 12: it becomes 11, power is 10, 10/3 is 3 and 10%3 is 1. The divisor is
        // 10^3 * 2^1 = 2000, and 10000000 / 2000 / 3 is 1666.67, truncated to 1666. For zoom 12.5,
        // the divisor is 1000 * 2^1.5 ≈ 2828, which gives 1178.
        return (int) (10000000 / (Math.pow(10, (power / 3)) * Math.pow(2, (power % 3) + (zoom - (int) zoom))) / 3);
    }

    /**
     * Only the end of a map movement is handled. The start and in-progress callbacks do nothing.
     */
    class OnMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // Resizes every circle to the new zoom once a pan or zoom has settled.
            if (circles.size() > 0) {
                for (Circle circle : circles) {
                    circle.setRadius(radius(mapStatus.zoom));
                }
                // Installs a new click listener on the map. The markerClickListener field stays
                // the one the suggestion list calls, and both act the same way.
                mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener());
            }
            // Nearby spots are requested only above zoom 9, the same threshold radius uses.
            if (mapStatus.zoom > 9) {
                showNearSpots(mapStatus);
            }
        }
    }

    private void showNearSpots(MapStatus mapStatus) {
        // Asks for up to 7 spots around the current day's spots, limited to the visible area. min
        // and max are taken because the corner fields are not assumed to be ordered.
        NearSpotRequest nearSpotRequest = new NearSpotRequest();
        nearSpotRequest.setLimit(7);
        nearSpotRequest.setCenterSpotList(spotList);
        nearSpotRequest.setMinLng(Math.min(mapStatus.bound.northeast.longitude, mapStatus.bound.southwest.longitude));
        nearSpotRequest.setMaxLng(Math.max(mapStatus.bound.northeast.longitude, mapStatus.bound.southwest.longitude));
        nearSpotRequest.setMinLat(Math.min(mapStatus.bound.northeast.latitude, mapStatus.bound.southwest.latitude));
        nearSpotRequest.setMaxLat(Math.max(mapStatus.bound.northeast.latitude, mapStatus.bound.southwest.latitude));
        RetrofitUtil.get().create(SpotService.class).listNearSpots(nearSpotRequest).enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<Spot>>> call, Response<ResponseWrapper<List<Spot>>> response) {
                ResponseWrapper<List<Spot>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<Spot> nearSpotList = body.getData();
                    overlayNearSpotList(nearSpotList);
                } else {
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "查询附近景点失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<Spot>>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "查询附近景点失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void overlayNearSpotList(List<Spot> nearSpotList) {
        // Visibility is refreshed from the full response, before duplicates are dropped. Photo
        // markers already drawn stay visible only if they appear again in this response. An empty
        // response leaves their visibility unchanged.
        refreshNearSpotsVisibility(nearSpotList);
        // After this step, only spots whose ids are new to nearSpotList remain. They are appended
        // to it and drawn.
        nearSpotList = removeDuplicateSpots(nearSpotList);
        this.nearSpotList.addAll(nearSpotList);
        if (nearSpotList.size() <= 0) {
            return;
        }
        for (Spot spot : nearSpotList) {
            LatLng latLng = new LatLng(spot.getLat(), spot.getLng());
            // The photo marker shows the loading icon until setIconForMarker replaces it.
            OverlayOptions options = new MarkerOptions().position(latLng)
                    .icon(loadingBitmap)
                    .zIndex(1);
            Marker marker = (Marker) mBaiduMap.addOverlay(options);
            setIconForMarker(spot.getImageSrc(), marker);
            nearSpotMarkers.add(marker);

            // Hidden highlight marker at the same spot. Its z 4 puts it under the day-spot
            // highlights.
            OverlayOptions markerOption = new MarkerOptions()
                    .position(latLng)
                    .icon(markerBitmap)
                    .visible(false)
                    .zIndex(4);
            Marker markerToAdd = (Marker) mBaiduMap.addOverlay(markerOption);
            markers.add(markerToAdd);
        }
    }

    private void setIconForMarker(String imageSrc, Marker markerWithIcon) {
        // On success, the marker gets the loaded bitmap. On failure, it keeps the loading icon and
        // a toast is shown. Either way, the target removes itself from targets.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                        .fromBitmap(bitmap);
                markerWithIcon.setIcon(bitmapDescriptor);
                targets.remove(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                Toast.makeText(activity, "图片加载失败", Toast.LENGTH_LONG).show();
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // radius here is the 100 field, so every icon is cropped to 100 x 100 px. It is not the
        // zoom-dependent circle radius.
        // Added before into(), which calls back at once when the image is already in memory.
        targets.add(target);
        Picasso.get()
                .load(imageSrc)
                .resize(radius, radius)
                .centerCrop()
                .transform(new CircleTransform(radius, 8, imageSrc))
                .into(target);
    }

    private void refreshNearSpotsVisibility(List<Spot> nearSpotList) {
        // A photo marker is visible exactly when its coordinates match a spot in the latest
        // response. setVisible is called only when the state actually changes. If either list is
        // empty, nothing is touched.
        if (nearSpotMarkers != null && nearSpotMarkers.size() > 0) {
            if (nearSpotList != null && nearSpotList.size() > 0) {
                for (Marker marker : nearSpotMarkers) {
                    boolean visible = false;
                    for (Spot spot : nearSpotList) {
                        if (spot.getLat() == marker.getPosition().latitude && spot.getLng() == marker.getPosition().longitude) {
                            visible = true;
                            break;
                        }
                    }
                    if (marker.isVisible() != visible) {
                        marker.setVisible(visible);
                    }
                }
            }
        }
    }

    private List<Spot> removeDuplicateSpots(List<Spot> nearSpotList) {
        // Removes in place from the passed list every spot whose id is already in nearSpotList,
        // then returns that same list.
        if (this.nearSpotList != null && this.nearSpotList.size() > 0) {
            Iterator<Spot> iterator = nearSpotList.iterator();
            while (iterator.hasNext()) {
                Spot spot = iterator.next();
                boolean exist = false;
                for (Spot oldSpot : this.nearSpotList) {
                    if (spot.getId().equals(oldSpot.getId())) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    iterator.remove();
                }
            }
        }
        return nearSpotList;
    }

    /**
     * 刷新标注可见性
     */
    private void refreshMarkersVisible(List<Marker> markers, Marker visibleMarker) {
        // Uses reference identity. Passing a marker that is not in the list, or null, hides them
        // all.
        for (Overlay marker : markers) {
            if (marker == visibleMarker) {
                if (!marker.isVisible()) {
                    marker.setVisible(true);
                }
            } else {
                if (marker.isVisible()) {
                    marker.setVisible(false);
                }
            }
        }
    }

    /**
     * Checks the day spots first and then the nearby spots. A position present in both lists posts
     * two events. Returning true marks the click as handled.
     */
    class OnMarkerClickListener implements BaiduMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The ClickSpotEvent posted from here also reaches this fragment's onClickSpot, which
            // reveals the matching highlight marker.
            propagateEvent(marker, spotList, true);
            propagateEvent(marker, nearSpotList, false);
            return true;
        }
    }

    /**
     * Posts one event for the first spot at exactly the marker's position. The boolean tells
     * receivers whether the spot belongs to the shown day.
     */
    private void propagateEvent(Marker marker, List<Spot> spotList, boolean curDaySpotList) {
        if (spotList == null || spotList.size() <= 0) {
            return;
        }
        for (Spot spot : spotList) {
            if (marker.getPosition().latitude == spot.getLat() && marker.getPosition().longitude == spot.getLng()) {
                OttoBusProvider.getInstance().post(new OttoBusEvent.ClickSpotEvent(
                                travelPlan,
                                day,
                                spot,
                                curDaySpotList
                        )
                );
                break;
            }
        }
    }

    private void loadMoreSuggestSpots() {
        // Reuses the text currently in the search box for the next page.
        loadPage(page + 1, searchView.getQuery().toString());
    }

    private void loadPage(int page, String queryText) {
        isLoading = true;
        this.page = page;
        // Pages hold 10 results. Page 3, for example, asks for offset 20 and limit 10. Inside the
        // callback, page is this call's parameter, not the field.
        RetrofitUtil.get().create(SpotService.class).queryByName(queryText, (page - 1) * 10, 10).enqueue(new Callback<ResponseWrapper<List<Spot>>>() {
            @Override
            public void onResponse(Call<ResponseWrapper<List<Spot>>> call, Response<ResponseWrapper<List<Spot>>> response) {
                ResponseWrapper<List<Spot>> body = response.body();
                if (body != null && body.isSuccess()) {
                    List<Spot> data = body.getData();
                    // A first page replaces the old suggestions instead of being appended to them.
                    if (page == 1) {
                        spotAdapter.spotList.clear();
                        spotAdapter.notifyDataSetChanged();
                    }
                    int size = spotAdapter.getItemCount();
                    // A new search (page 1) starts from an empty list. Later pages are appended
                    // after the current items, and only the new range is announced to the adapter.
                    spotAdapter.spotList.addAll(data);
                    if (data.size() > 0) {
                        spotAdapter.notifyItemRangeInserted(size, data.size());
                    }
                } else {
                    Log.e(TAG, new Gson().toJson(body));
                    Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
                }
                // Cleared on every response, success or not, and in onFailure, so a failed page
                // does not block later loads.
                isLoading = false;
            }

            @Override
            public void onFailure(Call<ResponseWrapper<List<Spot>>> call, Throwable t) {
                isLoading = false;
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(activity, "查询景点列表失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private class OnQueryTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Blank queries are ignored. Returning false leaves the default submit handling to the
            // SearchView.
            if ("".equals(query.trim())) {
                return false;
            }
            loadPage(1, query);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Clearing the box empties the suggestions. Other edits wait for a submit.
            if ("".equals(newText)) {
                spotAdapter.spotList.clear();
                spotAdapter.notifyDataSetChanged();
            }
            return false;
        }
    }

    /**
     * Lists search results. The fragment changes spotList directly and then notifies this adapter.
     */
    private class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.ViewHolder> {
        List<Spot> spotList;

        SpotAdapter(List<Spot> spotList) {
            this.spotList = spotList;
        }

        public void setSpotList(List<Spot> spotList) {
            this.spotList = spotList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_suggest_spot_item, parent, false);
            final ViewHolder viewHolder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the camera to show the day's spots together with the chosen one, then
                    // empties the suggestions.
                    Spot spot = spotList.get(viewHolder.getAdapterPosition());
                    updateMapStatus(spot);
                    spotList.clear();
                    notifyDataSetChanged();
                    // Membership uses Spot.equals. A spot already on the map only gets a simulated
                    // click on its highlight marker, which is found by exact coordinates.
                    if (nearSpotList.contains(spot) || MapFragment.this.spotList.contains(spot)) {
                        //已经在附近景点列表中
                        for (Marker marker : markers) {
                            if (marker.getPosition().longitude == spot.getLng() && marker.getPosition().latitude == spot.getLat()) {
                                markerClickListener.onMarkerClick(marker);
                                break;
                            }
                        }
                        return;
                    }
                    // Same two-marker setup as overlayNearSpotList. The spot is recorded in
                    // nearSpotList so a later click on its marker is matched.
                    nearSpotList.add(spot);
                    LatLng latLng = new LatLng(spot.getLat(), spot.getLng());
                    OverlayOptions options = new MarkerOptions().position(latLng)
                            .icon(loadingBitmap)
                            .zIndex(1);
                    Marker marker = (Marker) mBaiduMap.addOverlay(options);
                    setIconForMarker(spot.getImageSrc(), marker);
                    nearSpotMarkers.add(marker);

                    OverlayOptions markerOption = new MarkerOptions()
                            .position(latLng)
                            .icon(markerBitmap)
                            .visible(false)
                            .zIndex(4);
                    Marker markerToAdd = (Marker) mBaiduMap.addOverlay(markerOption);
                    markers.add(markerToAdd);
                    // The simulated click posts ClickSpotEvent just as a real marker tap would.
                    markerClickListener.onMarkerClick(markerToAdd);
                    spotList.clear();
                    notifyDataSetChanged();
                }

                private void updateMapStatus(Spot theSpot) {
                    // Works on a copy, so the chosen spot is not added to the day's list. The
                    // camera fits all the points, with one eighth of the view as padding.
                    List<Spot> spots = new ArrayList<>(MapFragment.this.spotList);
                    spots.add(theSpot);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    List<LatLng> latLngList = new ArrayList<>();
                    for (Spot spot : spots) {
                        LatLng latLng = new LatLng(spot.getLat(), spot.getLng());
                        latLngList.add(latLng);
                        builder.include(latLng);
                    }
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(), mapView.getWidth() / 8, mapView.getHeight() / 8, mapView.getWidth() / 8, mapView.getHeight() / 8));
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            Spot spot = spotList.get(position);
            viewHolder.spotNameView.setText(spot.getName());
            viewHolder.spotDescView.setText(spot.getSpotDesc());
            viewHolder.spotImageView.showImage(spot.getImageSrc(), 40);
        }

        @Override
        public int getItemCount() {
            return spotList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView spotNameView;
            TextView spotDescView;
            CircleImageView spotImageView;
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                spotNameView = itemView.findViewById(R.id.spot_name);
                spotDescView = itemView.findViewById(R.id.spot_desc);
                spotImageView = itemView.findViewById(R.id.spot_image);
            }
        }
    }

    /**
     * Loads the next page when a downward scroll comes to rest on the last item and no request is
     * in flight.
     */
    private class OnSuggestListScrollListener extends RecyclerView.OnScrollListener {
        private LinearLayoutManager layoutManager;

        public OnSuggestListScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading) {
                // scrollDown stops an upward scroll that ends at the last item from loading
                // another page.
                if (scrollDown && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    loadMoreSuggestSpots();
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Only the sign of the last delta is kept. A zero delta counts as not downward.
            scrollDown = dy > 0;
        }
    }
}
