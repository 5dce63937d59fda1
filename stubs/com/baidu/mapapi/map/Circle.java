// Stand-in for the Baidu map SDK's Circle: a circle overlay of a radius in metres around a centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    private final LatLng center;
    private int radius;

    Circle(LatLng center, int radius, int zIndex, boolean visible) {
        super(zIndex, visible);
        this.center = center;
        this.radius = radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
