/*
 * Converts Baidu BD-09 coordinates to GCJ-02 by undoing Baidu's shift in polar form. WGS-84 is
 * obtained by subtracting the GCJ-02 offset, evaluated at the GCJ-02 point rather than at the
 * unknown WGS-84 point. The result therefore carries a small error; the tests allow 3e-5 degrees
 * for it, against 1e-6 for BD-09 to GCJ-02.
 */
package com.alvidex.travel.coordinate;

/**
 * 坐标系转换：百度坐标（BD-09）转火星坐标（GCJ-02）与 GPS 坐标（WGS-84）
 */
public class GPSConverterUtils {

    /**
     * The scale used inside the sin and cos correction terms of the BD-09 formula.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    // 克拉索夫斯基椭球的长半轴与第一偏心率的平方
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /**
     * BD-09 转 GCJ-02
     */
    public static GPS bd09_To_Gcj02(double lat, double lon) {
        // Removes Baidu's fixed shift: x is the longitude and y the latitude.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        // z is the radius and theta the angle of the point, each with a small correction term.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // Since x was the longitude, sin gives the latitude and cos gives the longitude, in the
        // GPS (lat, lon) order.
        return new GPS(z * Math.sin(theta), z * Math.cos(theta));
    }

    /**
     * BD-09 转 WGS-84：先转 GCJ-02，再减去该点的加密偏移
     */
    public static GPS bd09_To_Gps84(double lat, double lon) {
        GPS gcj = bd09_To_Gcj02(lat, lon);
        GPS offset = gcj02Offset(gcj.getLat(), gcj.getLon());
        return new GPS(gcj.getLat() - offset.getLat(), gcj.getLon() - offset.getLon());
    }

    /**
     * WGS-84 加密成 GCJ-02 时在该点加上的纬度、经度偏移（度）
     */
    private static GPS gcj02Offset(double lat, double lon) {
        // The polynomial inputs are measured from 105°E, 35°N, with x as longitude and y as
        // latitude.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Scales to degrees with the meridian radius a(1-e²)/(1-e²sin²φ)^1.5 (magic·sqrtMagic is
        // magic^1.5) and, for longitude, the parallel radius a/sqrt(1-e²sin²φ)·cos φ.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new GPS(dLat, dLon);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
