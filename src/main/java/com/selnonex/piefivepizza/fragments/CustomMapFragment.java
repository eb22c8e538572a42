/*
 * Customises the marker clustering on the inherited map screen. Once the base class has created
 * the cluster manager, a renderer is attached that draws each single store as a store pin titled
 * with its name, and each group as a text bubble showing its size. Taps on a cluster are consumed
 * and hide the map toolbar. Taps on a single store show the toolbar and then go to the base
 * handler. The current location gets its own marker, which is recorded in the inherited marker
 * map.
 */
package com.selnonex.piefivepizza.fragments;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.selnonex.piefivepizza.R;
import com.galberia.fragment.GalberiaMapFragment;
import com.galberia.models.MarkerItem;

public class CustomMapFragment extends GalberiaMapFragment {

    /**
     * Creates the instance.
     * @return returns Fragment
     */
    public static GalberiaMapFragment newInstance() {
        return new CustomMapFragment();
    }

    /**
     * Initialize ClusterManager
     */
    @Override
    protected void initClusterManager() {
        // super must run first because the renderer's constructor passes mApp, mGoogleMap and
        // mClusterManager to DefaultClusterRenderer, so all three have to be set before it is
        // built.
        super.initClusterManager();
        mClusterManager.setRenderer(new LoneStarIconRenderer());
    }

    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
        // Turn off the "open in maps" button
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // Returning true marks the cluster tap as handled, and the base class's onClusterClick is
        // not called for clusters.
        return true;
    }

    @Override
    public boolean onClusterItemClick(MarkerItem item) {
        // Turn on the "open in maps" button
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        // After the toolbar is re-enabled, taps on a single store still go through the base class.
        return super.onClusterItemClick(item);
    }

    /**
     * Set Marker for current Location
     */
    @Override
    protected void setMarkersOnMapCurrentLocation() {
        // With clustering enabled, a current-location marker is also added to a new collection of
        // the cluster manager's marker manager, using the same options as the map marker below.
        if (getResources().getBoolean(R.bool.doShowMapClustering)) {
            mClusterManager.getMarkerManager().newCollection()
                    .addMarker(setDefaultMaker(getResources().getBoolean(R.bool.doShowDefaultMapPin),
                            mCurrentLocationLatLng)).setTitle(getString(R.string.str_current_location));
        }

        // This marker is added whether or not clustering is on, and it is the one kept in
        // markerHashMap for later lookup.
        Marker currentLocationMarker = mGoogleMap.addMarker(setDefaultMaker(getResources()
                .getBoolean(R.bool.doShowDefaultMapPin), mCurrentLocationLatLng));

        currentLocationMarker.setTitle(getString(R.string.str_current_location));
        markerHashMap.put("current_locaion", currentLocationMarker);
    }

    /**
     * Reads the outer mApp, mGoogleMap and mClusterManager, so it can only be built after those
     * are set, as initClusterManager does.
     */
    protected class LoneStarIconRenderer extends DefaultClusterRenderer<MarkerItem>
    {
        private final Context context = CustomMapFragment.this.mApp;
        private final IconGenerator mIconGenerator = new IconGenerator(context);
        /**
         * Cache of cluster icons keyed by cluster size, filled lazily in onBeforeClusterRendered.
         */
        private SparseArray mIcons = new SparseArray<BitmapDescriptor>();

        LoneStarIconRenderer() {
            super(CustomMapFragment.this.mApp, CustomMapFragment.this.mGoogleMap,
                    CustomMapFragment.this.mClusterManager);
            // The bubble layout becomes the icon body and the background is removed, so makeIcon
            // draws the given text inside text_bubble alone.
            mIconGenerator.setContentView(LayoutInflater.from(context).inflate(R.layout.text_bubble, null));
            mIconGenerator.setBackground(null);
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            // Draw a single store pin.
            // Set the info window to show its name.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_store)).title(item.name);

            // Turn on the "Open in Maps" icon
            CustomMapFragment.this.mGoogleMap.getUiSettings().setMapToolbarEnabled(true);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerItem> cluster, MarkerOptions markerOptions) {
            // Draw a cluster icon labelled with its size; icons are cached per size.
            int mClusterSize=cluster.getSize();
            // Two clusters of 12 items both look up key 12: the first builds the icon from the
            // text "12" and stores it, and the second reuses it.
            BitmapDescriptor descriptor = (BitmapDescriptor) mIcons.get(mClusterSize);
            if (descriptor == null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(mClusterSize + ""));
                mIcons.put(mClusterSize, descriptor);
            }
            markerOptions.icon(descriptor);
        }
    }
}
