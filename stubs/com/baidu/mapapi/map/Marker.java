// Stand-in for the Baidu map SDK's Marker: an icon overlay at a position; taps near its position
// go to BaiduMap's marker-click listener (hidden markers included).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex, boolean visible) {
        super(zIndex, visible);
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
