/*
 * Shows a user's reward offers as cards and prepares the list when it is set. setDataSource
 * chooses a date pattern from the first offer that has an end date, reduces the current time to
 * that pattern's precision, then walks the list. It drops offers whose end has passed and labels
 * the rest as expiring today, tomorrow, this week or later. The list is changed in place, so the
 * caller's list loses expired entries too. Images come from the Universal Image Loader singleton,
 * and taps reach OnOfferItemClickListener through OfferViewHolder with the adapter position.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserReward;
import com.galberia.utilities.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class OfferListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnOfferItemClickListener{

        void onOfferItemClick(int position);
    }

    protected ArrayList<UserReward> offersList;
    protected Context mContext;
    /**
     * Pattern used both to parse offer end dates and to reduce "now"; it is chosen again on each
     * setDataSource call.
     */
    protected SimpleDateFormat mDateFormat;
    protected SimpleDateFormat mOfferOutputDateFormat;
    /**
     * The current time cut down to mDateFormat's precision. It stays null if setupCurrentDate
     * fails, which makes every expiry comparison throw and be caught.
     */
    protected Date currentDate;
    protected ImageLoader imageLoader;
    protected final OnOfferItemClickListener mClickListener;
    protected DateUtility mDateUtility;
    /**
     * 3,600,000 ms, used to turn the gap until expiry into whole hours.
     */
    protected final long millisInHour = 60 * 60 * 1000;
    /**
     * 7 days × 24 hours: the upper bound for the "this week" label.
     */
    protected int hoursInWeek = 168;
    protected DisplayImageOptions options;




    public OfferListAdapter(Context context, OnOfferItemClickListener clickListener) {

        mClickListener = clickListener;
        mContext = context;
        imageLoader = ImageLoader.getInstance();
        mDateUtility = new DateUtility(mContext);
    }



    /**
     * Sets every offer's thumbnail, including offers that are later removed. Offers with no end
     * date stay in the list with no expiry label.
     */
    protected void removeExpiredOffer(ArrayList<UserReward> offers) {

        mOfferOutputDateFormat = new SimpleDateFormat(mContext.getString(R.string.date_offersExpiryTimeFormat));
        String expiryDate;
        DateUtility mDateUtility = new DateUtility(mContext);
        Iterator<UserReward> iter = offers.iterator();

        //Remove old offers which are already expired
        while(iter.hasNext()) {
            UserReward offer = iter.next();
            setThumbnailImage(offer);

            if (!TextUtils.isEmpty(offer.getEndDateTZ())) {

                // The returned text is parsed back with mDateFormat, so it must match that
                // pattern. A mismatch throws, is caught below, and leaves the offer in the list
                // with no label.
                expiryDate = mDateUtility.setExpiryDateOnScreen(mContext, offer.getEndDateTZ(),
                        this.mDateUtility.getFormat(offer.getEndDateTZ()));

                try {
                    Date offerExpiryDate = mDateFormat.parse(expiryDate);
                    // after() is strict, so an offer ending exactly at the reduced current time is
                    // kept.
                    if (currentDate.after(offerExpiryDate)) {
                        iter.remove();
                    } else {

                        long diff = offerExpiryDate.getTime() - currentDate.getTime();
                        // Integer division truncates: a gap of 25 h 50 min counts as 25 hours.
                        long hoursUntilExpire = diff / millisInHour;
                        setOfferExpiryDate(offer, offerExpiryDate, hoursUntilExpire);

                    }
                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hour bands: 0–24 is today, 25–48 is tomorrow, 49–168 is this week and above 168 is later.
     * Only the last two show the formatted date. For example, 30 hours gives "tomorrow" and 100
     * hours gives a dated this-week label.
     */
    protected void setOfferExpiryDate(UserReward offer, Date offerExpiryDate, long hoursUntilExpire) {

        if(hoursUntilExpire >= 0 && hoursUntilExpire <= 24){
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires,mContext.getString(R.string.str_Today)));
            offer.setOfferExpiry(UserReward.Expiry.TODAY);
        }
        else if(hoursUntilExpire > 24 && (hoursUntilExpire<=48)){
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires,mContext.getString(R.string.str_Tomorrow)));
            offer.setOfferExpiry(UserReward.Expiry.TOMORROW);
        }
        else if (hoursUntilExpire > 24 && (hoursUntilExpire <= hoursInWeek)){

            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires,mOfferOutputDateFormat.format(offerExpiryDate)));
            offer.setOfferExpiry(UserReward.Expiry.THIS_WEEK);
        }
        else{
            offer.setOfferExpiry(UserReward.Expiry.OLDER_THAN_WEEK);
            offer.setExpiryDate(mContext.getString(R.string.str_offer_expires,mOfferOutputDateFormat.format(offerExpiryDate)));
        }
    }

    /**
     * The thumbnail is simply the offer's full image URL.
     */
    protected void setThumbnailImage(UserReward offers) {
        String thumbnailImg;

        thumbnailImg = offers.getImage();
        offers.setThumbnail(thumbnailImg);
    }

    /**
     * The first offer with an end date decides the pattern for the whole list, which assumes all
     * end dates share it.
     */
    protected void getOfferExpiryFormat(ArrayList<UserReward> mArrListOffers){

        for (UserReward offers : mArrListOffers) {
            if (!TextUtils.isEmpty(offers.getEndDateTZ())) {
                mDateFormat = new SimpleDateFormat(mDateUtility.getFormat(offers.getEndDateTZ()));
                return;
            }
        }

        // Reached only when no offer has an end date. The default applies only if no earlier call
        // set a pattern; otherwise the old one is kept.
        if(mDateFormat == null) {
            mDateFormat = new SimpleDateFormat(mContext.getString(R.string.date_NewsAndoffersExpiryTimeFormat));
        }
    }

    /**
     * Built again on each setDataSource. The launcher icon is the stub, empty-URI and failure
     * image, cached in memory and on disc.
     */
    protected void setImageOptions(){
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.drawable.launcher)
                .showImageForEmptyUri(R.drawable.launcher)
                .showImageOnFail(R.drawable.launcher)
                .cacheOnDisc(true)
                .build();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offer, parent, false);
        return new OfferViewHolder(this,v, mClickListener);

    }

    /**
     * The expiry line is hidden when no label was set. An offer without an image is given an empty
     * URI, so the loader shows the launcher icon.
     */
    protected void bindOfferHolder(RecyclerView.ViewHolder holder, int position){
        OfferViewHolder mViewHolder = (OfferViewHolder) holder;
        UserReward userReward = offersList.get(position);

        if (userReward.getExpiryDate() != null && userReward.getExpiryDate().length() > 0) {
            mViewHolder.offerExpiry.setVisibility(View.VISIBLE);
            mViewHolder.offerExpiry.setText(userReward.getExpiryDate());
        } else {
            mViewHolder.offerExpiry.setVisibility(View.GONE);
        }


        mViewHolder.offerDesc.setText(userReward.getDescription());
        String imageUri;
        if(!TextUtils.isEmpty(userReward.getImage()))
            imageUri = userReward.getThumbnail();
        else
            imageUri = "";
        imageLoader.displayImage(imageUri , mViewHolder.offerImageView, options);
        mViewHolder.offerTitle.setText(userReward.getName());

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOfferHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // Reports zero until setDataSource has supplied a list.
        return offersList != null ? offersList.size() : 0;
    }

    /**
     * The order is required: pattern, then current date, then the expiry pass. The method does not
     * notify the adapter, so the caller has to refresh the list.
     */
    public void setDataSource(ArrayList<UserReward> mArrListOffers){
        offersList = mArrListOffers;
        setImageOptions();
        getOfferExpiryFormat(offersList);
        if(mDateFormat != null) {
            setupCurrentDate();
            removeExpiredOffer(offersList);
        }
    }

    /**
     * The format-then-parse round trip truncates the time: with a date-only pattern, 15:30 today
     * becomes midnight today, so expiry hours are counted from the start of the day.
     */
    protected void setupCurrentDate(){
        try {
            String currentDateFormat =  mDateFormat.format(new Date());
            currentDate = mDateFormat.parse(currentDateFormat);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }
}
