// Stand-in for the Baidu map SDK's MapStatus: what the map shows, as a zoom level (web-mercator
// style, 3-21) and the latitude/longitude box of the view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final float zoom;
    public final LatLngBounds bound;

    MapStatus(float zoom, LatLngBounds bound) {
        this.zoom = zoom;
        this.bound = bound;
    }

    @Override
    public String toString() {
        return "MapStatus(zoom=" + zoom + ", bound=" + bound + ")";
    }
}
