// Stand-in for Google Maps' BitmapDescriptor (a marker icon), part of the map renderer stand-in; it keeps the resource id or bitmap it came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable id given to fromResource, or 0 for an icon made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap given to fromBitmap, or null for an icon made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
