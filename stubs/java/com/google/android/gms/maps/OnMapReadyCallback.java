// Stand-in for Google Maps' OnMapReadyCallback, part of the map renderer stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
