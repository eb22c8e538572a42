/*
 * Plugs a project-specific store-row adapter into the inherited map store list. createAdapter
 * builds a CustomStoreLocationListAdapter from the inherited activity and locations, stores it in
 * storeAdapter and returns it.
 */
package com.selnonex.piefivepizza.fragments;

import com.selnonex.piefivepizza.adapter.CustomStoreLocationListAdapter;
import com.galberia.adaptor.StoreLocationListAdapter;
import com.galberia.fragment.GalberiaMapStoreListFragment;

public class CustomGalberiaMapStoreListFragment extends GalberiaMapStoreListFragment {

    public static CustomGalberiaMapStoreListFragment newInstance() {
        return new CustomGalberiaMapStoreListFragment();
    }

    @Override
    protected StoreLocationListAdapter createAdapter() {
        return storeAdapter = new CustomStoreLocationListAdapter(activity, locations);
    }
}
