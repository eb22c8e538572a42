/*
 * Colors each account-history row. Rows pending refresh get orange footer and point text. Other
 * rows get footer text colors, and their point colors depend on whether the event name contains
 * "Redemption". The detail arrow appears only on redemption rows that carry event details.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.view.View;

import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.AccountHistoryAdapter;
import com.galberia.models.AccountHistory;

import java.util.ArrayList;

public class CustomAccountHistoryAdapter extends AccountHistoryAdapter {

    public CustomAccountHistoryAdapter(ArrayList<AccountHistory> arrAccountHistory, Context context) {
        super(arrAccountHistory, context);
    }

    @Override
    protected void bindColors(ViewHolder viewHolder, AccountHistory item) {

        if (item.isPendingRefresh()) {
            viewHolder.body.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_body));
            viewHolder.footer.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_footer));
            viewHolder.footerItems.setTextColor(context.getResources().getColor(R.color.pumpkin_orange));
            viewHolder.footerRewards.setTextColor(context.getResources().getColor(R.color.pumpkin_orange));
            viewHolder.footerPoints.setTextColor(context.getResources().getColor(R.color.pumpkin_orange));
            viewHolder.bodyPoints.setTextColor(context.getResources().getColor(R.color.pumpkin_orange));
            // While pending, the secondary points line keeps the normal text color and the other
            // texts turn orange.
            viewHolder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.AccountHistory_text));
        } else {
            viewHolder.body.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_body));
            viewHolder.footer.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_footer));
            viewHolder.footerItems.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));
            viewHolder.footerRewards.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));
            viewHolder.footerPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));

            // A case-sensitive substring test: "Reward Redemption" matches, "redemption" does not.
            if (item.getEventName().contains("Redemption")) {
                viewHolder.bodyPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_positive));
                viewHolder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_positive));
            } else {
                viewHolder.bodyPoints.setTextColor(context.getResources().getColor(R.color.theme_app_green));
                viewHolder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.theme_app_green));
            }
        }

        // A redemption row without event details gets no arrow. INVISIBLE, rather than GONE, keeps
        // the arrow's space in the layout.
        if (item.getEventName().contains("Redemption") && item.getEventDeatils() != null) {
            viewHolder.arrow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.arrow.setVisibility(View.INVISIBLE);
        }

    }
}
