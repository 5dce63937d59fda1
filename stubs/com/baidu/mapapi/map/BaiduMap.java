// Stand-in for the Baidu map SDK's BaiduMap: the map controller behind a MapView. It keeps the
// overlays, a map status (zoom and visible bounds, web-mercator scale, linear in between), moves
// it for bounds updates and reports moves and taps to the listeners. It draws nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BaiduMap {
    /** View size used for the status while the view has not been laid out yet. */
    private static final int DEFAULT_WIDTH_PX = 1080;
    private static final int DEFAULT_HEIGHT_PX = 1920;
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;
    /** A tap this close to a marker's position (in dp) is a tap on that marker. */
    private static final float MARKER_TAP_RADIUS_DP = 30f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus mapStatus);

        void onMapStatusChangeStart(MapStatus mapStatus, int reason);

        void onMapStatusChange(MapStatus mapStatus);

        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

    // The initial status: Beijing, zoomed out to show a large part of China.
    private double centerLat = 39.915;
    private double centerLng = 116.404;
    private float zoom = 5f;
    /** A bounds update made while the view had no size; applied again once it has one. */
    private MapStatusUpdate pendingFit;
    private boolean destroyed;

    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapStatusChangeListener mapStatusChangeListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        overlays.clear();
    }

    public MapStatus getMapStatus() {
        int width = viewWidth();
        int height = viewHeight();
        double lngPerPx = 360.0 / (256.0 * Math.pow(2, zoom));
        double latPerPx = lngPerPx * Math.cos(Math.toRadians(centerLat));
        double halfLng = width / 2.0 * lngPerPx;
        double halfLat = height / 2.0 * latPerPx;
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(new LatLng(clamp(centerLat + halfLat, -85, 85), clamp(centerLng + halfLng, -180, 180)))
                .include(new LatLng(clamp(centerLat - halfLat, -85, 85), clamp(centerLng - halfLng, -180, 180)))
                .build();
        return new MapStatus(zoom, bound);
    }

    /**
     * Moves the map so that the update's bounds fill the view less its padding, then, as the SDK
     * does once a move ends, calls the status listener's onMapStatusChangeFinish on the main thread.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        fit(update);
        pendingFit = hasSize() ? null : update;
        final MapStatus status = getMapStatus();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapStatusChangeListener listener = mapStatusChangeListener;
                if (!destroyed && listener != null) {
                    listener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.mapStatusChangeListener = listener;
    }

    private void fit(MapStatusUpdate update) {
        int width = viewWidth();
        int height = viewHeight();
        int availWidth = Math.max(1, width - update.paddingLeft - update.paddingRight);
        int availHeight = Math.max(1, height - update.paddingTop - update.paddingBottom);
        LatLng ne = update.bounds.northeast;
        LatLng sw = update.bounds.southwest;
        double midLat = (ne.latitude + sw.latitude) / 2;
        double midLng = (ne.longitude + sw.longitude) / 2;
        double cosLat = Math.cos(Math.toRadians(midLat));
        double lngSpan = ne.longitude - sw.longitude;
        double latSpan = ne.latitude - sw.latitude;
        double zoomForWidth = lngSpan > 0 ? log2(360.0 * availWidth / (256.0 * lngSpan)) : MAX_ZOOM;
        double zoomForHeight = latSpan > 0 ? log2(360.0 * availHeight * cosLat / (256.0 * latSpan)) : MAX_ZOOM;
        zoom = (float) clamp(Math.min(zoomForWidth, zoomForHeight), MIN_ZOOM, MAX_ZOOM);
        // The bounds' centre sits in the middle of the padded area, so uneven padding moves the
        // view's centre away from it.
        double lngPerPx = 360.0 / (256.0 * Math.pow(2, zoom));
        centerLng = midLng - (update.paddingLeft - update.paddingRight) / 2.0 * lngPerPx;
        centerLat = midLat + (update.paddingTop - update.paddingBottom) / 2.0 * lngPerPx * cosLat;
    }

    /** Called by MapView when its size changes: a fit made before layout is made again. */
    void onViewSizeChanged() {
        if (pendingFit != null && hasSize()) {
            fit(pendingFit);
            pendingFit = null;
        }
    }

    /**
     * A tap at (x, y) px in the view: the marker whose position is nearest, within the tap radius,
     * goes to the marker listener (hidden markers too; on equal distance the one drawn on top);
     * otherwise the tapped position goes to the map-click listener.
     */
    void onTap(float x, float y) {
        if (destroyed || !hasSize()) {
            return;
        }
        int width = viewWidth();
        int height = viewHeight();
        LatLngBounds bound = getMapStatus().bound;
        double west = bound.southwest.longitude;
        double north = bound.northeast.latitude;
        double lngSpan = bound.northeast.longitude - west;
        double latSpan = north - bound.southwest.latitude;
        double maxDistance = MARKER_TAP_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;

        Marker hit = null;
        double hitDistance = Double.MAX_VALUE;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlay;
            double mx = (marker.getPosition().longitude - west) / lngSpan * width;
            double my = (north - marker.getPosition().latitude) / latSpan * height;
            double distance = Math.hypot(mx - x, my - y);
            if (distance > maxDistance) {
                continue;
            }
            // Later overlays are on top of earlier ones with the same zIndex.
            if (hit == null || distance < hitDistance
                    || (distance == hitDistance && marker.zIndex >= hit.zIndex)) {
                hit = marker;
                hitDistance = distance;
            }
        }
        if (hit != null) {
            OnMarkerClickListener listener = markerClickListener;
            if (listener != null) {
                listener.onMarkerClick(hit);
            }
            return;
        }
        OnMapClickListener listener = mapClickListener;
        if (listener != null) {
            listener.onMapClick(new LatLng(north - y / height * latSpan, west + x / width * lngSpan));
        }
    }

    void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        overlays.clear();
    }

    private boolean hasSize() {
        return mapView.getWidth() > 0 && mapView.getHeight() > 0;
    }

    private int viewWidth() {
        return hasSize() ? mapView.getWidth() : DEFAULT_WIDTH_PX;
    }

    private int viewHeight() {
        return hasSize() ? mapView.getHeight() : DEFAULT_HEIGHT_PX;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
