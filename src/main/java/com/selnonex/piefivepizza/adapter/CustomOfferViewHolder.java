/*
 * Offer row holder that also finds the left accent view, which CustomOfferListAdapter colors by
 * expiry bucket; bindViews runs the base lookups first and then adds view_left.
 */
package com.selnonex.piefivepizza.adapter;

import android.view.View;

import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.OfferListAdapter;
import com.galberia.adaptor.OfferViewHolder;

public class CustomOfferViewHolder extends OfferViewHolder {

    protected View leftAccentView;

    CustomOfferViewHolder(OfferListAdapter adapter, View itemView, OfferListAdapter.OnOfferItemClickListener clickListener) {
        super(adapter, itemView, clickListener);
    }

    @Override
    protected void bindViews(View itemView) {
        super.bindViews(itemView);
        leftAccentView = itemView.findViewById(R.id.view_left);
    }
}
