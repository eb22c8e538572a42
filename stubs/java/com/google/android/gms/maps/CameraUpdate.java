// Stand-in for Google Maps' CameraUpdate (a camera move: a point and zoom, or a rectangle to fit), part of the map renderer stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The point of a newLatLngZoom update; null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom of a newLatLngZoom update. */
    public float getZoom() {
        return zoom;
    }

    /** The rectangle of a newLatLngBounds update; null for a point update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The edge padding in pixels of a newLatLngBounds update. */
    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}"
                : "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
