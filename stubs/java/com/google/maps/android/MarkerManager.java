// Stand-in for the Maps utility library's MarkerManager (groups of markers on one map), part of the map renderer stand-in.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkerManager {

    private final GoogleMap map;

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** A group of markers added to the manager's map. */
    public class Collection {
        private final List<Marker> markers = new ArrayList<Marker>();

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public List<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }
    }
}
