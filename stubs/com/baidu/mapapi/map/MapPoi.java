// Stand-in for the Baidu map SDK's MapPoi: a point of interest printed on the map base layer. This
// stand-in draws no base layer, so no MapPoi is ever made; the type exists for
// BaiduMap.OnMapClickListener.onMapPoiClick.
package com.baidu.mapapi.map;

public final class MapPoi {
    private MapPoi() {
    }
}
