/*
 * Fetches the user's offers with a Volley request as soon as the view is created and shows them in
 * a RecyclerView. The result or error is reported to the host's OfferResponseCallback, and the
 * badge counts are updated. A resource flag read in onAttach chooses either a spin kit dialog or a
 * native ProgressDialog as the progress indicator. Tapping an offer opens the detail screen with
 * the whole list and the tapped index. The host must implement OfferResponseCallback, or onAttach
 * throws.
 */
package com.galberia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.R;
import com.galberia.adaptor.OfferListAdapter;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserReward;
import com.galberia.requests.OfferRequest;
import com.galberia.utilities.BadgeUtils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;

import java.util.ArrayList;

public class OfferListFragment extends Fragment implements OfferListAdapter.OnOfferItemClickListener {

    protected RecyclerView recyclerView;
    protected OfferListAdapter offerAdapter;
    protected RecyclerView.LayoutManager layoutManager;

    protected OfferResponseCallback callback;
    protected ProgressDialog progressDialog;

    protected ArrayList<UserReward> offers;

    /**
     * Must run before loadOffers, because updateOffers writes into offerAdapter when the response
     * arrives.
     */
    protected void setupList(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        offerAdapter = new OfferListAdapter(getActivity(), this);
        recyclerView.setAdapter(offerAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Read here so the dialog style is known before onCreateView shows the fetching dialog.
        useSpinKit=getResources().getBoolean(R.bool.showSpinkitDialog);
        if (context instanceof OfferResponseCallback) {
            callback = (OfferResponseCallback) context;
        } else {
            throw new ClassCastException("Class should implement OfferResponseCallback interface");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);
        setupList(view);
        loadOffers();
        return view;
    }

    protected void loadOffers() {
        RequestQueue queue = MyVolley.getRequestQueue();
        // The host is passed as the request's Context, with the current time in milliseconds as
        // the last argument. The success and error listeners route to onOffersReceived and
        // onRequestError.
        OfferRequest<ArrayList<UserReward>> request = new OfferRequest(
                (Context) callback,
                new Response.Listener<ArrayList<UserReward>>() {
                    @Override
                    public void onResponse(ArrayList<UserReward> offers) {
                        onOffersReceived(offers);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
                },
                String.valueOf(System.currentTimeMillis()));

        // The dialog is shown before the request is queued, so a fast response cannot dismiss it
        // before it appears.
        showFetchingDialog();
        queue.add(request);
    }


    protected void showFetchingDialog() {
        showProgressDialog("", getString(R.string.fetching_offers), false);
    }

    protected void onRequestError(VolleyError error) {
        callback.onError(error);
        dismissProgressDialog();
    }

    protected void onOffersReceived(ArrayList<UserReward> offers) {
        updateOffers(offers);

        // The badge defaults to the total count. When the current card's decreaseBadgeCount is
        // true, only unread offers are counted. For example, 5 offers with 2 read give a total of
        // 5 and a badge of 3.
        int decCount = offers.size();
        if (GalberiaApplication.getAppliation() != null && GalberiaApplication.getAppliation().getCurrentCard() != null) {
            if (GalberiaApplication.getAppliation().getCurrentCard().decreaseBadgeCount()) {
                // Only unread offers count towards the badge when the card asks for it
                decCount = countUnread(offers);
            } else {
                decCount = offers.size();
            }
        }
        BadgeUtils.setUserTotalOfferCount((Context) callback, offers.size());
        BadgeUtils.setUserRewardBadgeCount((Context) callback, decCount);
        dismissProgressDialog();
    }

    boolean useSpinKit=false;
    /**
     * Hides whichever dialog type useSpinKit selects. Failures are swallowed and printed only in
     * non-release builds.
     */
    protected void dismissProgressDialog() {
        try {
            if(useSpinKit){
                CustomSpinKitDialogUtility.hideSpinKitDialog();

            }else{
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An offer counts as unread when its readAt is null.
     */
    protected int countUnread(ArrayList<UserReward> userRewards) {
        int cnt = 0;
        for (UserReward userReward : userRewards) {
            if (userReward.getReadAt() == null)
                cnt++;
        }
        return cnt;
    }

    protected void updateOffers(ArrayList<UserReward> newOffers) {
        // A null or empty response keeps the previous list and adapter. The callback still
        // receives this.offers, which is null until a non-empty response arrives.
        if (newOffers != null && newOffers.size() > 0) {
            this.offers = newOffers;
            offerAdapter.setDataSource(this.offers);
            offerAdapter.notifyDataSetChanged();
        }
        callback.onResponse(this.offers);
    }

    /**
     * Callback interface
     */
    public interface OfferResponseCallback {

        void onResponse(ArrayList<UserReward> news);

        void onError(VolleyError error);
    }

    @Override
    public void onOfferItemClick(int position) {
        Intent intent = new Intent(getString(R.string.INTENT_NEWSOFFERS_DETAIL));
        // The full list and the index are sent together so the detail screen can locate the tapped
        // offer.
        intent.putExtra(getString(R.string.Extra_UserReward_List), offers);
        intent.putExtra(getString(R.string.Extra_UserReward_Index), position);
        startActivity(intent);
    }

    protected void showNativeProgressDialog(String title, String msg, boolean cancelable) {

        // Any existing dialog is dismissed first so that only one is visible at a time. The new
        // ProgressDialog is indeterminate.
        dismissProgressDialog();
        try {
            progressDialog = ProgressDialog.show(this.getActivity(), title, msg, true, cancelable);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }


    protected void showProgressDialog(String title, String msg, boolean cancelable) {
        // Dispatches on the flag read in onAttach.
        if(useSpinKit){
            showSpinkitProgressDialog(title,msg,cancelable);
        }else{
            showNativeProgressDialog(title,msg,cancelable);
        }

    }

    protected void showSpinkitProgressDialog(String title, String msg, boolean cancelable) {
        // Dismisses any current dialog before showing the spin kit dialog.
        dismissProgressDialog();
        CustomSpinKitDialogUtility.showSpinKitDialog(getActivity(), cancelable,true);
    }

}
