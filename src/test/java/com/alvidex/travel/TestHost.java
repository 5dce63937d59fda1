package com.alvidex.travel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alvidex.travel.event.OttoBusProvider;
import com.alvidex.travel.model.DailySpotPlan;
import com.alvidex.travel.model.TravelPlan;
import com.alvidex.travel.model.TravelPlanAndDailySpotPlan;
import com.alvidex.travel.model.User;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.TravelPlanService;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfo;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLngBounds;
import com.alvidex.travel.session.UserInfoProvider;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import travelapi.TravelApiServer;

/**
 * The host's part for the tests: the API replacement on a free local port (one for the whole run,
 * each test works with its own user), runtime permissions, Picasso's provider, a clean bus and
 * session, waiting on the main looper for network answers, and a dropped network.
 */
public final class TestHost {
    private static TravelApiServer server;
    private static final AtomicInteger users = new AtomicInteger();

    private TestHost() {
    }

    /** Starts the API once and points RetrofitUtil at it before that class loads. */
    public static synchronized void startApi() {
        if (server == null) {
            server = TravelApiServer.start(0);
            System.setProperty("travel.api.url", "http://127.0.0.1:" + server.port() + "/");
        }
    }

    /** Runs the step with the network down: the requests that it sends fail. */
    public static void offline(Runnable step) {
        Retrofit online = RetrofitUtil.get();
        ReflectionHelpers.setStaticField(RetrofitUtil.class, "retrofit",
                online.newBuilder().baseUrl("http://127.0.0.1:1/").build());
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(RetrofitUtil.class, "retrofit", online);
        }
    }

    /** Everything a test needs before it starts a screen, with no saved user. */
    public static Application setUp() throws Exception {
        startApi();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(PicassoProvider.class);
        OttoBusProvider.disposeInstance();
        Field instance = UserInfoProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return application;
    }

    /** A user name no other test has used. */
    public static String newUserName() {
        return "user" + users.incrementAndGet() + "_" + System.nanoTime() % 100000;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for an answer");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending answers arrive for a while when nothing visible is to be waited for. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Registers a new user through the app's own service and saves it as the signed-in user. */
    public static UserInfo signInNewUser(Application application) throws Exception {
        User user = new User();
        user.setUserName(newUserName());
        user.setEmail(user.getUserName() + "@example.com");
        user.setPassword("secret1");
        Long userId = RetrofitUtil.get().create(UserService.class).register(user).execute().body().getData();
        UserInfo info = new UserInfo();
        info.setUserId(userId);
        info.setUserName(user.getUserName());
        info.setPassword(user.getPassword());
        UserInfoProvider.saveOrUpdateUserInfo(application, info);
        return info;
    }

    /**
     * Stores a plan through the app's own service: it starts startOffsetDays from today and has one
     * day for each array of spot ids, in priority order.
     */
    public static TravelPlan createPlan(UserInfo user, String city, int startOffsetDays, long[]... spotIdsPerDay)
            throws Exception {
        DateTime start = DateTime.now().withTimeAtStartOfDay().plusDays(startOffsetDays);
        TravelPlan plan = new TravelPlan();
        plan.setUserId(user.getUserId());
        plan.setName("前往" + city + "的旅行");
        plan.setCity(city);
        plan.setStartDate(start.toDate());
        plan.setEndDate(start.plusDays(spotIdsPerDay.length - 1).toDate());
        List<DailySpotPlan> days = new ArrayList<>();
        for (int day = 0; day < spotIdsPerDay.length; day++) {
            for (int i = 0; i < spotIdsPerDay[day].length; i++) {
                DailySpotPlan dailySpotPlan = new DailySpotPlan();
                dailySpotPlan.setUserId(user.getUserId());
                dailySpotPlan.setSpotId(spotIdsPerDay[day][i]);
                dailySpotPlan.setDay(start.plusDays(day).toDate());
                dailySpotPlan.setPriority(i + 1);
                days.add(dailySpotPlan);
            }
        }
        return RetrofitUtil.get().create(TravelPlanService.class)
                .createPlanAndDailyPlan(new TravelPlanAndDailySpotPlan(plan, days)).execute().body().getData();
    }

    /** A user's tap on the map view at the point's place on screen, from the map's current bounds. */
    public static void tapMap(MapView view, double lat, double lng) {
        LatLngBounds b = view.getMap().getMapStatus().bound;
        float x = (float) ((lng - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * view.getWidth());
        float y = (float) ((b.northeast.latitude - lat) / (b.northeast.latitude - b.southwest.latitude) * view.getHeight());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
