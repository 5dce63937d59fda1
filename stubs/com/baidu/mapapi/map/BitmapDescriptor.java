// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, made by
// BitmapDescriptorFactory from a drawable resource id or a Bitmap. Nothing is drawn with it.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
