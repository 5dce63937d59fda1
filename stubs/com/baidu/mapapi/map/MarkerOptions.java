// Stand-in for the Baidu map SDK's MarkerOptions: builder of a Marker (position, icon, visibility,
// zIndex). A marker needs a position and an icon.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private int zIndex;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @Override
    Overlay newOverlay() {
        if (position == null) {
            throw new IllegalArgumentException("MarkerOptions: position must be set");
        }
        if (icon == null) {
            throw new IllegalArgumentException("MarkerOptions: icon must be set");
        }
        return new Marker(position, icon, zIndex, visible);
    }
}
