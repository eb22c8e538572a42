// Stand-in for the Maps utility library's Cluster (items drawn as one marker), part of the map renderer stand-in.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Cluster<T extends ClusterItem> {

    private final LatLng position;
    private final List<T> items;

    Cluster(LatLng position, List<T> items) {
        this.position = position;
        this.items = Collections.unmodifiableList(items);
    }

    /** Where the cluster's marker goes: the position of the item the group was grown from. */
    public LatLng getPosition() {
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
