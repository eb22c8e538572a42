/*
 * Binds reward offers into rows with a colored left accent and an expiry label, after dropping
 * offers whose end time has passed. setDataSource stores the list, sets image options and reads
 * the expiry format. Only when mDateFormat is then non-null does it set the current date and run
 * removeExpiredOffer. That pass removes expired offers and calls setOfferExpiryDate for the rest.
 * setOfferExpiryDate writes the label text and an Expiry bucket, which bindOfferHolder later turns
 * into a color.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.OfferListAdapter;
import com.galberia.models.UserReward;
import com.galberia.utilities.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CustomOfferListAdapter extends OfferListAdapter {

    /**
     * Used for resource lookups in binding, in filtering and in label formatting.
     */
    private Context mContext;

    public CustomOfferListAdapter(Context context, OnOfferItemClickListener listener) {
        super(context, listener);
        mContext = context;
    }

    @Override
    protected void bindOfferHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CustomOfferViewHolder.
        final CustomOfferViewHolder vh = (CustomOfferViewHolder) holder;
        UserReward offer = offersList.get(position);
        // Visibility is set in both directions because holders are rebound to different offers.
        if (offer.getExpiryDate() != null && offer.getExpiryDate().length() > 0) {
            vh.offerExpiry.setVisibility(View.VISIBLE);
            vh.offerExpiry.setText(offer.getExpiryDate());
        } else {
            vh.offerExpiry.setVisibility(View.GONE);
        }
        vh.offerDesc.setText(offer.getDescription());
        imageLoader.displayImage(offer.getImage(), vh.offerImageView, options);
        vh.offerTitle.setText(offer.getName());

        // An offer that was never bucketed (null Expiry) falls through to the last branch and gets
        // the older-than-week color.
        if (offer.getOfferExpiry() == UserReward.Expiry.TODAY) {
            vh.leftAccentView.setBackgroundColor(mContext.getResources().getColor(R.color.NewsV2_offers_today));
            vh.offerExpiry.setTextColor(mContext.getResources().getColor(R.color.NewsV2_offers_today));
        } else if (offer.getOfferExpiry() == UserReward.Expiry.THIS_WEEK) {
            vh.leftAccentView.setBackgroundColor(mContext.getResources().getColor(R.color.NewsV2_offers_thisweek));
            vh.offerExpiry.setTextColor(mContext.getResources().getColor(R.color.NewsV2_offers_thisweek));
        } else {
            vh.leftAccentView.setBackgroundColor(mContext.getResources().getColor(R.color.NewsV2_offers_olderthanweek));
            vh.offerExpiry.setTextColor(mContext.getResources().getColor(R.color.NewsV2_offers_olderthanweek));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        return new CustomOfferViewHolder(this, v, mClickListener);
    }

    @Override
    protected void removeExpiredOffer(ArrayList<UserReward> offers) {
        // Rebuilt on every pass because setOfferExpiryDate formats dates with it, so it must exist
        // before that call.
        mOfferOutputDateFormat = new SimpleDateFormat(mContext.getString(R.string.date_offersExpiryTimeFormat));
        DateUtility dateUtility = new DateUtility(mContext);
        Iterator<UserReward> offerListIterator = offers.iterator();
        while (offerListIterator.hasNext()) {
            String offerExpDate;
            UserReward offer = offerListIterator.next();
            // An offer with no end date is kept unchanged and gets no new label or bucket here.
            if (!TextUtils.isEmpty(offer.getEndDateTZ())) {
                offerExpDate = dateUtility.setExpiryDateOnScreen(mContext, offer.getEndDateTZ(), mDateUtility.getFormat(offer.getEndDateTZ()));
            } else {
                continue;
            }
            Date offerExpiryDate;
            try {
                // A parse failure is caught below, and the offer stays in the list without a new
                // label.
                offerExpiryDate = mDateFormat.parse(offerExpDate);
                // Equal times do not count as "after", so an offer ending exactly now stays, with
                // diffHours of 0.
                if (currentDate.after(offerExpiryDate)) {
                    offerListIterator.remove();
                } else {
                    long seconds = offerExpiryDate.getTime() - currentDate.getTime();
                    // The millisecond difference divided by 3,600,000 is truncated to whole hours;
                    // for example, 30 h 59 min remaining gives 30.
                    long diffHours = seconds / (60 * 60 * 1000);
                    setOfferExpiryDate(offer, offerExpiryDate, diffHours);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setDataSource(ArrayList<UserReward> dataSource) {
        offersList = dataSource;
        setImageOptions();
        getOfferExpiryFormat(offersList);
        if (mDateFormat != null) {
            setupCurrentDate();
            removeExpiredOffer(offersList);
        }
    }

    @Override
    protected void setImageOptions() {
        // Loading, empty-URI and failure cases all show the same placeholder, and images are
        // cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.drawable.placeholder_thumb)
                .showImageForEmptyUri(R.drawable.placeholder_thumb)
                .showImageOnFail(R.drawable.placeholder_thumb)
                .cacheOnDisc(true).build();
    }

    @Override
    protected void setOfferExpiryDate(UserReward offer, Date offerExpDate, long diffHours) {
        // Buckets by whole hours. 0–24 reads "today" (TODAY), 25–48 reads "tomorrow" (THIS_WEEK),
        // and up to hoursInWeek shows the formatted date (THIS_WEEK). Anything beyond shows the
        // formatted date as OLDER_THAN_WEEK. Because of truncation, 24 h 59 min gives 24 and still
        // counts as today, while 36 gives tomorrow.
        if (diffHours >= 0 && diffHours <= 24) {
            String expString = mContext.getString(R.string.str_Today);
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires, expString));
            offer.setOfferExpiry(UserReward.Expiry.TODAY);
        } else if (diffHours > 24 && diffHours <= 48) {
            String expString = mContext.getString(R.string.str_Tomorrow);
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires, expString));
            offer.setOfferExpiry(UserReward.Expiry.THIS_WEEK);
        } else if (diffHours > 24 && diffHours <= hoursInWeek) {
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires, mOfferOutputDateFormat.format(offerExpDate)));
            offer.setOfferExpiry(UserReward.Expiry.THIS_WEEK);
        } else {
            offer.setOfferExpiry(UserReward.Expiry.OLDER_THAN_WEEK);
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires, mOfferOutputDateFormat.format(offerExpDate)));
        }
    }
}
