/*
 * Holds the views of one offer card and forwards a tap anywhere on the card to the listener
 * supplied by OfferListAdapter. The constructor registers the holder as the item view's click
 * listener, then looks up the title, expiry, description and image views that OfferListAdapter
 * fills when it binds the row.
 */
package com.galberia.adaptor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galberia.R;

public class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView offerTitle;
    public TextView offerExpiry;
    public TextView offerDesc;
    public ImageView offerImageView;
    public OfferListAdapter.OnOfferItemClickListener itemClickListener;
    public OfferListAdapter offerListAdapter;


    public OfferViewHolder(OfferListAdapter offerListAdapter, View itemView, OfferListAdapter.OnOfferItemClickListener itemClickListener) {
        super(itemView);
        itemView.setOnClickListener(this);
        this.offerListAdapter = offerListAdapter;
        this.itemClickListener = itemClickListener;
        bindViews(itemView);
    }

    protected void bindViews(View v) {
       offerTitle = v.findViewById(R.id.txt_offer_title);
       offerExpiry = v.findViewById(R.id.txt_offer_expiry);
       offerDesc= v.findViewById(R.id.txt_offer_desc);
       offerImageView = v.findViewById(R.id.img_offer);
    }

    @Override
    public void onClick(View v) {
        // The position is passed on unchecked, so during a removal the listener can receive
        // RecyclerView.NO_POSITION (-1).
        itemClickListener.onOfferItemClick(this.getAdapterPosition());
    }
}
