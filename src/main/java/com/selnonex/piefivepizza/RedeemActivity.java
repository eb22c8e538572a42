/*
 * Shows the banked rewards balance and the list of offers. onCreate uses the balance to choose
 * between the redeem-amount views and the no-offer view, enlarges the dollar amount in the info
 * text, and adds CustomOfferListFragment. That fragment reports back through
 * OfferResponseCallback, where onResponse and onError set the offers view's visibility. The
 * no-offer view is hidden on a non-empty response and is not shown again by an empty one.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.fragments.CustomOfferListFragment;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.fragment.OfferListFragment;
import com.galberia.models.UserReward;

import java.util.ArrayList;

public class RedeemActivity extends AppCompatActivity implements OfferListFragment.OfferResponseCallback {

    private View noOfferAvailable;

    protected void showOffersFragment() {
        CustomOfferListFragment offerListFragment = new CustomOfferListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_offers_container, offerListFragment).commit();
    }

    /**
     * Bound from the layout; opens the amount redemption screen.
     */
    public void navigateToWheelActivity(View view){
        startActivity(new Intent(this, AmountRedemptionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_screen);


        noOfferAvailable = findViewById(R.id.view_no_offer);

        TextView redeemInfo =findViewById(R.id.txt_redeem_info);
        String bankedRewards =  Utils.formatDoubleValue(MyApplication.getMyApplication().getBalanceDetails().getBankedRewards());
        View banked = findViewById(R.id.header_rewards);

        // Only a positive balance shows the redeem amount and rewards header; zero or negative
        // shows the no-offer view instead.
        if(MyApplication.getMyApplication().getBalanceDetails().getBankedRewards() > 0){
            noOfferAvailable.setVisibility(View.GONE);
            findViewById(R.id.view_redeem_amount).setVisibility(View.VISIBLE);
            banked.setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.view_redeem_amount).setVisibility(View.GONE);
            banked.setVisibility(View.GONE);
            noOfferAvailable.setVisibility(View.VISIBLE);
        }

        redeemInfo.setText(getString(R.string.str_redeem_amt, bankedRewards));

        String statusText = redeemInfo.getText().toString();
        SpannableStringBuilder sb = new SpannableStringBuilder(statusText);
        // The span starts at the "$" before the amount and covers the amount plus one character
        // for the "$". For example, "You have $5.00" with amount "5.00" spans indexes 9 to 14. The
        // string resource must contain "$" immediately before the amount, since indexOf returning
        // -1 would make setSpan throw.
        sb.setSpan(new RelativeSizeSpan(1.5f), statusText.indexOf("$" +bankedRewards), statusText.indexOf("$" +bankedRewards) + bankedRewards.length() +1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        redeemInfo.setText(sb);

        showOffersFragment();
    }

    @Override
    public void onError(VolleyError error) {
        findViewById(R.id.view_offers).setVisibility(View.GONE);
    }

    @Override
    public void onResponse(ArrayList<UserReward> rewards) {
        // A non-empty list shows the offers and hides the no-offer view; null or empty only hides
        // the offers.
        if(rewards != null && rewards.size() > 0){
            findViewById(R.id.view_offers).setVisibility(View.VISIBLE);
            noOfferAvailable.setVisibility(View.GONE);
        }else
            findViewById(R.id.view_offers).setVisibility(View.GONE);
    }
}
