/*
 * Feeds a RecyclerView with offer cards, each built from the UserReward returned by a
 * UserNotificationV2's getOffers. Binding fills the title and description, turns the end date into
 * an expiry label, and loads the thumbnail through Universal Image Loader with placeholder images.
 * A tap on a card reports its adapter position to the OnOfferItemClickListener given at
 * construction. setDataSource only swaps the list, so the caller has to trigger a refresh.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnonex.piefivepizza.R;
import com.galberia.models.UserNotificationV2;
import com.galberia.models.UserReward;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PieFiveOffersAdapter extends RecyclerView.Adapter<PieFiveOffersAdapter.MyHolder> {

    private ArrayList<UserNotificationV2> offersList = new ArrayList<>();
    private final OnOfferItemClickListener mClickListener;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private Context mContext;
    private SimpleDateFormat mDateFormat1;
    private SimpleDateFormat mDateFormat2;
    /**
     * Captured once when the adapter is created, so every expiry label is measured against that
     * moment, not the bind time.
     */
    private Date currentDate = new Date();

    public PieFiveOffersAdapter(Context context, OnOfferItemClickListener listener) {
        this.mClickListener = listener;
        this.mContext = context;
        imageLoader = ImageLoader.getInstance();
        // The 'Z' is a literal and no time zone is set, so end dates are read in the device's
        // default zone.
        mDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        mDateFormat2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        // Caches images in memory and on disk, and shows one placeholder drawable while loading,
        // for an empty URI and after a failed load.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.drawable.placeholder_thumb) // resource or drawable
                .showImageForEmptyUri(R.drawable.placeholder_thumb) // resource or drawable
                .showImageOnFail(R.drawable.placeholder_thumb) // resource or drawable
                .cacheOnDisc(true).build();
    }


    @Override
    public int getItemCount() {
        return offersList.size();
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        UserReward reward = offersList.get(position).getOffers();
        holder.titleText.setText(reward.getName());

        if (reward.getEndDateTZ() != null && reward.getEndDateTZ().length() > 0) {
            holder.expiryText.setVisibility(View.VISIBLE);
            Date expiryDate;
            try {
                expiryDate = mDateFormat1.parse(reward.getEndDateTZ());
                // The millisecond difference is divided by one hour and truncated toward zero:
                // 23.9 hours gives 23 and shows Today, 36 gives 36 and shows Tomorrow, half an
                // hour past expiry gives 0 and still shows Today, and 1.5 hours past gives -1.
                long hoursUntilExpiry = (expiryDate.getTime() - currentDate.getTime()) / 3600000;
                if (hoursUntilExpiry >= 0 && hoursUntilExpiry <= 24) {
                    holder.expiryText.setText(mContext.getString(R.string.str_reward_expires, mContext.getString(R.string.str_Today)));
                } else if (hoursUntilExpiry > 24 && hoursUntilExpiry <= 48) {
                    holder.expiryText.setText(mContext.getString(R.string.str_reward_expires, mContext.getString(R.string.str_Tomorrow)));
                } else {
                    // Anything more than 48 hours ahead, or at least an hour past, shows the end
                    // date as day/month/year.
                    holder.expiryText.setText(mContext.getString(R.string.str_reward_expires, mDateFormat2.format(mDateFormat1.parse(reward.getEndDateTZ()))));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable end date hides the label rather than leaving text from a recycled
                // card.
                holder.expiryText.setVisibility(View.GONE);
            }
        } else {
            holder.expiryText.setVisibility(View.GONE);
        }

        holder.descText.setText(reward.getDescription());

        imageLoader.displayImage(reward.getThumbnail(), holder.imageView, options);
    }

    @Override
    public PieFiveOffersAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View sampleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        MyHolder mh = new MyHolder(sampleView);

        return mh;
    }

    public void setDataSource(ArrayList<UserNotificationV2> offersList) {
        // Keeps the caller's list itself, not a copy; notifyDataSetChanged is not called here.
        this.offersList = offersList;
    }


    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText, expiryText, descText;
        ImageView imageView;

        MyHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleText = (TextView) itemView.findViewById(R.id.txt_offer_title);
            expiryText = (TextView) itemView.findViewById(R.id.txt_offer_expiry);
            descText = (TextView) itemView.findViewById(R.id.txt_offer_desc);
            imageView = (ImageView) itemView.findViewById(R.id.img_offer);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION while the item is being removed.
            mClickListener.onOfferItemClick(getAdapterPosition());
        }
    }

    public interface OnOfferItemClickListener {
        void onOfferItemClick(int position);
    }
}
