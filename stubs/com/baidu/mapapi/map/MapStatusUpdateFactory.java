// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: makes the "fit these bounds" update.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    /** Fits {@code bounds} inside the view less the given padding in px (left, top, right, bottom). */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                                  int paddingRight, int paddingBottom) {
        if (bounds == null) {
            throw new IllegalArgumentException("bounds must not be null");
        }
        return new MapStatusUpdate(bounds, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
