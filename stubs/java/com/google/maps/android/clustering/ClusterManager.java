// Stand-in for the Maps utility library's ClusterManager, part of the map renderer stand-in: it groups its items by screen distance at the map's zoom and has its renderer draw them after each camera change.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the items greedily by screen distance at the map's current zoom and hands the groups to
 * the renderer, which draws them; once registered as the map's camera listener, it regroups after
 * every camera change, so items given to addItem show only after the next move. The grouping runs
 * synchronously on the calling thread each time, unlike the library's ClusterManager, which
 * clusters in a background task; marker taps reach the cluster or item listeners through the
 * renderer's marker lookups.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    /** Items closer than this on screen (in dp, either axis) fall into one group. */
    private static final double CLUSTER_DISTANCE_DP = 100.0;
    private static final double WORLD_DP = 256.0;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterInfoWindowClickListener<T> onClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markerManager = new MarkerManager(map);
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** Drawn at the next camera change. */
    public void addItem(T item) {
        items.add(item);
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** The old renderer's markers are taken off; anything already shown is drawn again by the new one. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        boolean wasRendered = this.renderer.hasRendered();
        this.renderer.removeMarkers();
        this.renderer = renderer;
        if (wasRendered) {
            cluster();
        }
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        onClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        cluster();
    }

    /** A tap on a drawn cluster or item goes to its listener; other markers are not handled here. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null && onClusterInfoWindowClickListener != null) {
            onClusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null && onClusterItemInfoWindowClickListener != null) {
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    /**
     * Greedy grouping at the map's current zoom: each item not yet taken starts a group and takes
     * every other free item within CLUSTER_DISTANCE_DP of it on screen.
     */
    private void cluster() {
        double worldSize = WORLD_DP * Math.pow(2, map.getCameraPosition().zoom);
        int count = items.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = (items.get(i).getPosition().longitude + 180.0) / 360.0 * worldSize;
            y[i] = mercatorY(items.get(i).getPosition().latitude) * worldSize;
        }
        boolean[] taken = new boolean[count];
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        for (int i = 0; i < count; i++) {
            if (taken[i]) {
                continue;
            }
            taken[i] = true;
            List<T> group = new ArrayList<T>();
            group.add(items.get(i));
            for (int j = i + 1; j < count; j++) {
                if (!taken[j] && Math.abs(x[j] - x[i]) <= CLUSTER_DISTANCE_DP && Math.abs(y[j] - y[i]) <= CLUSTER_DISTANCE_DP) {
                    taken[j] = true;
                    group.add(items.get(j));
                }
            }
            clusters.add(new Cluster<T>(items.get(i).getPosition(), group));
        }
        renderer.onClustersChanged(clusters);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
