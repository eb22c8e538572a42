// Stand-in for Google Maps' GoogleMap (the real one needs Google Play services to render): it keeps the markers it is given and the camera it is moved to, so a run can read them.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** True when the click was handled, which skips the default centring and info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Zoom 0 shows the whole world in this many dp across. */
    private static final double WORLD_DP = 256.0;
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;

    /**
     * @param fragment the fragment the map is drawn in; its view's laid-out size is used to fit
     *                 bounds
     */
    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Marker.RemoveListener() {
            @Override
            public void onRemoved(Marker marker) {
                markers.remove(marker);
                if (infoWindowMarker == marker) {
                    infoWindowMarker = null;
                }
            }
        });
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    /** Applied at once; only the listener is told later, as after a finished animation. */
    public void animateCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- What a run can read or do on the map (a user's taps) ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Every camera update applied so far, oldest first. */
    public List<CameraUpdate> getCameraUpdates() {
        return Collections.unmodifiableList(new ArrayList<CameraUpdate>(cameraUpdates));
    }

    /** The rectangle of the last newLatLngBounds update applied, or null if there was none. */
    public LatLngBounds getLastCameraBounds() {
        for (int i = cameraUpdates.size() - 1; i >= 0; i--) {
            if (cameraUpdates.get(i).getBounds() != null) {
                return cameraUpdates.get(i).getBounds();
            }
        }
        return null;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * A tap on a marker: the click listener first; unless it handles the tap, the camera centres
     * on the marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        applyCameraUpdate(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        infoWindowMarker = marker;
    }

    /** A tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void applyCameraUpdate(CameraUpdate update) {
        cameraUpdates.add(update);
        if (update.getBounds() != null) {
            LatLngBounds bounds = update.getBounds();
            cameraPosition = new CameraPosition(bounds.getCenter(), fitZoom(bounds, update.getPadding()));
        } else {
            cameraPosition = new CameraPosition(update.getTarget(), Math.min(MAX_ZOOM, update.getZoom()));
        }
        final CameraPosition position = cameraPosition;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /**
     * The largest zoom at which the rectangle (in Web Mercator) fits the map view less the
     * padding. Before the view has been laid out, the map is taken to fill the screen.
     */
    private float fitZoom(LatLngBounds bounds, int padding) {
        View mapView = fragment.getView();
        DisplayMetrics metrics = mapView != null ? mapView.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        int width = mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
        int height = mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
        width = Math.max(1, width - 2 * padding);
        height = Math.max(1, height - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double xFraction = lngSpan / 360.0;
        double yFraction = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double zoomX = xFraction > 0 ? log2(width / (WORLD_DP * metrics.density * xFraction)) : MAX_ZOOM;
        double zoomY = yFraction > 0 ? log2(height / (WORLD_DP * metrics.density * yFraction)) : MAX_ZOOM;
        return (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
    }

    /** Web Mercator y of a latitude, as a fraction of the world's height. */
    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
