package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvidex.travel.coordinate.GPS;
import com.alvidex.travel.coordinate.GPSConverterUtils;
import com.alvidex.travel.coordinate.InChinaUtils;

import org.junit.Test;

public class CoordinateTest {

    @Test
    public void insideChinaForBeijingAndShanghaiNotForTokyoAndParis() {
        assertTrue(InChinaUtils.isInsideChina(39.9042, 116.4074));
        assertTrue(InChinaUtils.isInsideChina(31.2304, 121.4737));
        assertFalse(InChinaUtils.isInsideChina(35.6762, 139.6503));
        assertFalse(InChinaUtils.isInsideChina(48.8566, 2.3522));
    }

    /** The separate rings (Taiwan, Hainan) count too; near neighbours across the border don't. */
    @Test
    public void islandRingsInsideNeighboursOutside() {
        assertTrue(InChinaUtils.isInsideChina(25.0330, 121.5654)); // 台北
        assertTrue(InChinaUtils.isInsideChina(18.7757, 109.5168)); // 五指山
        assertTrue(InChinaUtils.isInsideChina(43.8171, 125.3235)); // 长春
        assertFalse(InChinaUtils.isInsideChina(37.5665, 126.9780)); // 首尔
        assertFalse(InChinaUtils.isInsideChina(21.0278, 105.8342)); // 河内
        assertFalse(InChinaUtils.isInsideChina(47.8864, 106.9057)); // 乌兰巴托
    }

    /**
     * Expected values worked out apart from the code (python3, published BD-09/GCJ-02 constants,
     * WGS-84 by iterating the WGS-84 to GCJ-02 offset to a fixed point). Baidu's 天安门
     * (39.915, 116.404) is the usual reference point; GCJ-02 (39.908657, 116.397627).
     */
    @Test
    public void bd09ConvertsToGcj02AndWgs84() {
        assertGps(39.9086567, 116.3976273, GPSConverterUtils.bd09_To_Gcj02(39.915, 116.404), 1e-6);
        assertGps(39.9072550, 116.3913860, GPSConverterUtils.bd09_To_Gps84(39.915, 116.404), 3e-5);
        assertGps(31.2394430, 121.4908210, GPSConverterUtils.bd09_To_Gcj02(31.245123, 121.497422), 1e-6);
        assertGps(31.2414160, 121.4863400, GPSConverterUtils.bd09_To_Gps84(31.245123, 121.497422), 3e-5);
    }

    private static void assertGps(double lat, double lon, GPS gps, double tolerance) {
        assertEquals(lat, gps.getLat(), tolerance);
        assertEquals(lon, gps.getLon(), tolerance);
    }
}
