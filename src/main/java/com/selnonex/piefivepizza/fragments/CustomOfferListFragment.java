package com.selnonex.piefivepizza.fragments;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.R;
import com.selnonex.piefivepizza.adapter.CustomOfferListAdapter;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.fragment.OfferListFragment;
import com.galberia.models.UserReward;
import com.galberia.utilities.BadgeUtils;

import java.util.ArrayList;

public class CustomOfferListFragment extends OfferListFragment {

    /**
     * This Method Show fetching dialog
     */
    @Override
    protected void showFetchingDialog() {
        CustomSpinKitDialogUtility.showSpinKitDialog(getActivity(), false, true);
    }

    /**
     * This Method handle Request Error
     *
     * @param error
     */
    @Override
    protected void onRequestError(VolleyError error) {
        // The error is passed to the callback before the spinner is hidden.
        callback.onError(error);
        CustomSpinKitDialogUtility.hideSpinKitDialog();
    }

    /**
     * This Method handle when user's offers are fetched successfully.
     * Update offers in the list
     *
     * @param offers Array of UserReward's
     */
    @Override
    protected void onOffersReceived(ArrayList<UserReward> offers) {
        updateOffers(offers);

        // Stores the user reward badge count.
        BadgeUtils.setUserRewardBadgeCount((Context) callback, offers.size());
        CustomSpinKitDialogUtility.hideSpinKitDialog();
    }

    /**
     * This Method sets up the RecyclerView with its layout manager and adapter
     *
     * @param rootView This is the main layout of this Fragment.
     *                 It contains the RecyclerView
     */
    @Override
    protected void setupList(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The app's adapter receives this fragment as its second argument.
        offerAdapter = new CustomOfferListAdapter(getActivity(), this);
        recyclerView.setAdapter(offerAdapter);
    }

}
