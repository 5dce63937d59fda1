// Stand-in for the Baidu map SDK's TextOptions: builder of a text label overlay (text, colours,
// font size, position, zIndex); BaiduMap.addOverlay returns it as a plain Overlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
    private String text;
    private int bgColor;
    private int fontSize = 12;
    private int fontColor = 0xff000000;
    private LatLng position;
    private int zIndex;

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions bgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @Override
    Overlay newOverlay() {
        if (text == null || position == null) {
            throw new IllegalArgumentException("TextOptions: text and position must be set");
        }
        return new Overlay(zIndex, true);
    }
}
