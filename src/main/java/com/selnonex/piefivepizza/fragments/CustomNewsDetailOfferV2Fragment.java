/*
 * Shows one user reward in the inherited offer detail screen, using a project layout. newInstance
 * puts the reward into the fragment's arguments as a Serializable. onCreateView reads it back,
 * fills in the image, title, description and expiry text, and colours the expiry text by how soon
 * the offer expires. When the host is a CustomNewsOfferDetailActivity it becomes the listener, and
 * clicks on the redeem button go to this fragment.
 */
package com.selnonex.piefivepizza.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.selnonex.piefivepizza.CustomNewsOfferDetailActivity;
import com.selnonex.piefivepizza.R;
import com.galberia.fragment.NewsDetailOfferV2Fragment;
import com.galberia.models.UserReward;
import com.galberia.utilities.DateUtility;

public class CustomNewsDetailOfferV2Fragment extends NewsDetailOfferV2Fragment {

    private static final String DESCRIBABLE_KEY = "userReward_key";

    /**
     * @param userReward a user Reward used to configure this fragment.
     *
     */
    public static NewsDetailOfferV2Fragment newInstance(final UserReward userReward) {
        NewsDetailOfferV2Fragment fragment = new CustomNewsDetailOfferV2Fragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreateView reads, so the reward is carried in the
        // arguments bundle when the fragment is re-created.
        args.putSerializable(DESCRIBABLE_KEY, userReward);
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Intentionally empty: no date text is populated here.
     * @param startDateTime
     * @param redeemDays
     */
    @Override
    protected void setDateText(String startDateTime, int redeemDays){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomNewsOfferDetailActivity) {
            // The cast requires CustomNewsOfferDetailActivity to implement
            // INewsDetailOfferV2Fragment. Any other host leaves listener unchanged here.
            listener = (INewsDetailOfferV2Fragment) context;

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // super.onCreateView is not called, so this method itself sets the inherited fields
        // rootView, activity, dateUtility, reward, imageLoader, imageOptions and the view
        // references.
        rootView = inflater.inflate(R.layout.fragment_news_offers_v2_detail, container, false);
        activity = getActivity();
        dateUtility = new DateUtility(activity);

        reward = (UserReward) getArguments().getSerializable(DESCRIBABLE_KEY);
        imageLoader = ImageLoader.getInstance();

        // make rounded corner image
        int radius = getResources().getDimensionPixelSize(R.dimen.dp_10);

        // Images get rounded corners with the dp_10 radius and are cached in memory and on disk.
        // no_offer_detail is shown while loading, for an empty URI and on failure.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(radius))
                .cacheInMemory(true)
                .showStubImage(R.drawable.no_offer_detail)
                .showImageForEmptyUri(R.drawable.no_offer_detail)
                .showImageOnFail(R.drawable.no_offer_detail)
                .cacheOnDisc(true)
                .build();

        redeemButton = rootView.findViewById(R.id.fragment_newsdetailv2_btnRedeem);
        picView = (ImageView) rootView.findViewById(R.id.fragment_newsdetailv2_pic);
        titleView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_title);
        descView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_desc);
        dateView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_date);


        // Lets a long description scroll inside its own TextView.
        descView.setMovementMethod(new ScrollingMovementMethod());

        // With no reward, the views keep their layout defaults and the redeem button gets no click
        // listener.
        if(null != reward) {
            // Each field is applied only when it is non-empty, so a blank value leaves the
            // layout's image or text in place.
            if (!TextUtils.isEmpty(reward.getImage())) {
                imageLoader.displayImage(reward.getImage(), picView, imageOptions);
            }
            if (!TextUtils.isEmpty(reward.getName())) {
                titleView.setText(reward.getName());
            }

            if (!TextUtils.isEmpty(reward.getDescription())) {
                descView.setText(reward.getDescription());
            }
            if (!TextUtils.isEmpty(reward.getExpiryDate())) {
                dateView.setText(reward.getExpiryDate());
            }

            redeemButton.setOnClickListener(this);

            // TODAY uses the today colour, and TOMORROW and THIS_WEEK share the this-week colour.
            // Any other value, null included, falls through to the older-than-week colour.
            if(reward.getOfferExpiry() == UserReward.Expiry.TODAY){
                expiryColor = R.color.NewsV2_offers_today;
            }else if (reward.getOfferExpiry() == UserReward.Expiry.TOMORROW
                    || reward.getOfferExpiry() == UserReward.Expiry.THIS_WEEK){
                expiryColor = R.color.NewsV2_offers_thisweek;
            }else{
                expiryColor = R.color.NewsV2_offers_olderthanweek;
            }
            dateView.setTextColor(activity.getResources().getColor(expiryColor));
        }

        return rootView;
    }
}
