// Stand-in for the AMap 3D map SDK (not served here): a marker icon, from a bitmap or a drawable resource.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The icon's bitmap; null for an icon made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource the icon was made from; 0 for an icon made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
