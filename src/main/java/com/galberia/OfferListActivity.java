/*
 * Hosts an OfferListFragment inside the fragment_offers_container view. On Android N and later,
 * the base context is first wrapped by the locale wrapper so resources follow the app's locale.
 * The offer response and error callbacks are left empty, so this activity does not act on the
 * fragment's results.
 */
package com.galberia;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.galberia.config.GalberiaLocaleContextWrapper;
import com.galberia.fragment.OfferListFragment;
import com.galberia.models.UserReward;

import java.util.ArrayList;

public class OfferListActivity extends AppCompatActivity implements OfferListFragment.OfferResponseCallback {

    @Override
    protected void attachBaseContext(Context newBase) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase = GalberiaLocaleContextWrapper.wrap(newBase);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_list);
        addOfferListFragment();
    }

    protected void addOfferListFragment() {
        OfferListFragment offerListFragment = new OfferListFragment();
        // The fragment is added on every onCreate with no check for an existing instance.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_offers_container, offerListFragment).commit();
    }

    @Override
    public void onResponse(ArrayList<UserReward> userRewardsList) {

    }

    @Override
    public void onError(VolleyError error) {

    }
}
