/*
 * Lists the business locations held by the host MapStoresActivity's map fragment in a ListView and
 * opens a store detail screen when a row is tapped. onCreateView reads the locations from the map
 * fragment and builds the adapter only when the list is non-empty. It then applies the host's
 * search text as a filter. setAdapter and notifyListAdapter later reload or re-sort that same
 * list. The host activity must be a MapStoresActivity, because every method that uses `activity`
 * casts it.
 */
package com.galberia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galberia.MapStoresActivity;
import com.galberia.R;
import com.galberia.adaptor.StoreLocationListAdapter;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalberiaMapStoreListFragment extends Fragment {

	protected GalberiaMapFragment mapFragment;
	protected View rootView;
	protected ListView locationListView;
	protected ArrayList<BusinessLocation> locations;
	protected StoreLocationListAdapter storeAdapter = null;
	protected Activity activity = null;

	public static GalberiaMapStoreListFragment newInstance() {
		GalberiaMapStoreListFragment fragment = new GalberiaMapStoreListFragment();

		return fragment;
	}

	protected StoreLocationListAdapter createAdapter(){

		// Assigns the field as well as returning the adapter, so storeAdapter is set even where
		// the return value is ignored.
		return storeAdapter = new StoreLocationListAdapter(activity, locations);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.view_fragment_tab_store_list, container, false);
		activity = getActivity();

		// The cast throws ClassCastException if this fragment is hosted by any activity other than
		// MapStoresActivity.
		mapFragment = ((MapStoresActivity) activity).getGalberiaMapFragmentInstance();
		((MapStoresActivity) activity).getGalberiaMapStoreListFragmentInstance();
		locationListView = (ListView) rootView.findViewById(R.id.view_list_locations);

		locations = mapFragment.getBusinessLocation();

		// Set the list and adapter with details loaded
		if (locations != null && locations.size() > 0) {
			// With no locations, storeAdapter stays null, so filter and notifyListAdapter do
			// nothing until setAdapter finds data.
			locationListView.setAdapter(storeAdapter = createAdapter());
		}

		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row is read back through the adapter, so the extra is whatever item the
				// adapter holds at that position.
				startActivity(new Intent(getString(R.string.INTENT_STORE_DETAIL))
						.putExtra("EXTRA_MAP_BUSINESS_LOCATION",
								(BusinessLocation) storeAdapter.getItem(position)));
			}
		});

		applyLocationFilter();
		return rootView;
	}


	/**
	 * Runs only when the enableLocationFiltering resource is true, no search has been performed,
	 * and the host's search field holds non-blank text. If there is no adapter yet, or the filter
	 * publishes zero items, setAdapter rebuilds the list from the map fragment's full, sorted
	 * locations.
	 */
	protected void applyLocationFilter(){
		if(((MapStoresActivity) activity).getResources().getBoolean(R.bool.enableLocationFiltering)) {
			if (((MapStoresActivity) activity).isSearchPerformed()){
				return;
			}
			if((((MapStoresActivity) activity).searchLocationEditText.getText()!=null) && (((MapStoresActivity) activity).searchLocationEditText.getText().toString().trim().length()>0)){
				if (storeAdapter == null) {
					Log.e("Size Locations","Zero");
					setAdapter();
					return;
				}
				storeAdapter.getFilter().filter(((MapStoresActivity) activity).searchLocationEditText.getText().toString(), new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						if((storeAdapter.getPublishLocationLst().size()==0)){
							Log.e("Size Locations","Zero");
							setAdapter();
						}
						else{
							Log.e("Size MLocations","Non Zero");
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing before an adapter exists, so text typed while the list is empty is not applied.
	 */
	public void filter(String text) {
		if (storeAdapter != null) {
			storeAdapter.getFilter().filter(text);
		}

	}

	/**
	 * Needs at least two locations; with zero or one, nothing is pushed to the adapter. Only the
	 * first two entries are checked for a distance before sorting, and the comparator places any
	 * later null distances last.
	 */
	public void notifyListAdapter() {
		if (storeAdapter != null) {
			if (locations != null && locations.size() >= 2) {

				if (locations.get(0)
						.getDistance() != null && locations.get(1)
						.getDistance() != null) {
					sortLocations();
				}

				storeAdapter.setLocations(locations);
				storeAdapter.notifyDataSetChanged();
			}
			Log.e("Notify","Data Set Changed");
		}
	}

	public void setAdapter()
	{
		if(mapFragment!=null)
		{
			// Reloads from the map fragment each time. An empty or null result keeps the current
			// adapter and list unchanged.
			locations = mapFragment.getBusinessLocation();
			if(locations!=null && locations.size()>0)
			{
				sortLocations();
				locationListView.setAdapter(storeAdapter = createAdapter());
			}
		}
	}

	/**
	 * Ascending by distance parsed as a double, so "1.5" sorts before "10". Entries with a missing
	 * distance sort after those with one. A non-numeric distance throws NumberFormatException.
	 */
	protected void sortLocations()
	{
		java.util.Collections.sort(locations, new Comparator<BusinessLocation>() {
			public int compare(BusinessLocation o1, BusinessLocation o2) {
				if (o1.getDistance() != null && o2.getDistance() != null){
					return Double.valueOf(Double.parseDouble(o1.getDistance())).compareTo(Double.valueOf(Double.parseDouble(o2.getDistance())));
				} else if (o1.getDistance() != null) {
					return -1;
				} else if (o2.getDistance() != null) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}
}
