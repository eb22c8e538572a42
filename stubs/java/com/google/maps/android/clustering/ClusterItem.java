// Stand-in for the Maps utility library's ClusterItem, part of the map renderer stand-in.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
