// Stand-in for the Baidu map SDK's Overlay: something BaiduMap.addOverlay put on the map, with a
// drawing order (zIndex) and a visibility flag. Text and polyline overlays are plain Overlays.
package com.baidu.mapapi.map;

public class Overlay {
    final int zIndex;
    private boolean visible;

    Overlay(int zIndex, boolean visible) {
        this.zIndex = zIndex;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
