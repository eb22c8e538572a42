// Stand-in for Google Maps' Marker, part of the map renderer stand-in: a marker the GoogleMap stand-in keeps until it is removed.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Told when a marker leaves the map; the GoogleMap stand-in drops it from its list. */
    public interface RemoveListener {
        void onRemoved(Marker marker);
    }

    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;
    private RemoveListener removeListener;
    private boolean removed;

    public Marker(MarkerOptions options, RemoveListener removeListener) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.removeListener = removeListener;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The icon it was added with; null is the map's default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map; later calls do nothing. */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        if (removeListener != null) {
            removeListener.onRemoved(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{" + title + " @ " + position + (removed ? ", removed" : "") + "}";
    }
}
