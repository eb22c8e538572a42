/*
 * Shows a swipeable series of user rewards, one fragment per reward, starting from a list and
 * index passed in the launching intent. onCreate runs performDefaultAction, which inflates the
 * layout, wires the arrow buttons and reads the list and start index, and then setupPager, which
 * attaches the page listener and adapter. Showing or scrolling a page sends a one-time read-status
 * request for that reward, and a successful reply lowers a badge count. The next and previous
 * buttons move the pager and swap the arrow images. A redemption click from a fragment builds
 * redeemIntent, which is started either at once or after a result with request code 7007 arrives.
 */
package com.galberia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.fragment.NewsDetailOfferV2Fragment;
import com.galberia.models.User;
import com.galberia.models.UserReward;
import com.galberia.requests.NotificationStatusRequest;
import com.galberia.utilities.BadgeUtils;

import java.util.ArrayList;

public class NewsOffersV2DetailActivity extends BaseActivity implements View.OnClickListener, NewsDetailOfferV2Fragment.INewsDetailOfferV2Fragment {

    protected ViewPager viewPager;
    protected TabsPagerAdapter tabsPagerAdapter;
    protected ArrayList<UserReward> userRewards = null;

    protected int currentPosition = 0;
    protected ImageButton nextButton;
    protected ImageButton previousButton;
    protected Intent redeemIntent = null;


    /**
     * Sends a read-status request with the id turned into a string and the current time in
     * milliseconds, and queues it on the shared Volley queue. Errors are ignored, so a failed
     * request leaves the badge unchanged.
     */
    protected void markNotificationRead(long notificationId) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The application or card may be gone by the time the reply arrives, so both are
                // checked first. The badge is lowered only when the card's decreaseBadgeCount
                // returns true.
                if (GalberiaApplication.getAppliation() != null
                        && (GalberiaApplication.getAppliation().getCurrentCard() != null)) {
                    if (GalberiaApplication.getAppliation().getCurrentCard().decreaseBadgeCount()) {
                        decrementBadgeCount();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
        NotificationStatusRequest request = new NotificationStatusRequest(NewsOffersV2DetailActivity.this, notificationId + "", null, getResources().getString(R.string.str_read_via_app), responseListener, errorListener, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    /**
     * A null readAt means the reward is unread. Setting it to an empty string right after sending
     * keeps the frequent scroll callbacks down to one request per reward. A null list or an
     * out-of-range position is caught here.
     */
    protected void markRewardReadAt(int position) {
        try {
            if (userRewards.get(position).getReadAt() == null) {
                markNotificationRead(userRewards.get(position).getId());
                userRewards.get(position).setReadAt("");
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The name is trimmed and lower-cased before matching, so a reward at index 2 named " Birthday
     * Reward " moves the start position to 3.
     */
    protected void skipBirthdayReward() {

        String rewardName = userRewards.get(currentPosition).getName().trim().toLowerCase();
        if (rewardName != null && rewardName.contains("birthday reward")) {
            currentPosition++;
        }
    }

    protected void setupPager() {
        // The listener keeps currentPosition in step with swipes, so the buttons step from the
        // page actually shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                markRewardReadAt(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The arrow images are refreshed during swipes as well as on button clicks. With 3
                // rewards at position 2, next is disabled and previous is enabled.
                if (position == userRewards.size() - 1) {
                    ((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.down_arrow_disable);
                }
                if (position > 0) {
                    ((ImageButton) findViewById(R.id.btnPrevious)).setImageResource(R.drawable.up_arrow);
                }

                if (position == 0) {
                    ((ImageButton) findViewById(R.id.btnPrevious)).setImageResource(R.drawable.up_arrow_disable);
                }

                if (userRewards.size() - 1 > position) {
                    ((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.down_arrow);
                }
                markRewardReadAt(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabsPagerAdapter);
        // currentPosition here is the start index chosen in performDefaultAction, possibly
        // advanced past a birthday reward.
        viewPager.setCurrentItem(currentPosition);
    }

    protected void decrementBadgeCount() {
        // A resource flag picks which badge store to lower. The decrement happens only when the
        // count is not zero, so it cannot go negative.
        if (!getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
            int count = User.fetchBadgeCount(this);
            if (count != 0) {
                User.saveBadgeCount(this, --count, GalberiaApplication.getAppliation().getCurrentUser().getUserId());
            }
        } else {
            int count = BadgeUtils.getUserRewardBadgeCount(this);
            if (count != 0) {
                BadgeUtils.setUserRewardBadgeCount(this, --count);
            }
        }
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7007: result of the location selector started for redemption
        if (requestCode == 7007) {
            if (resultCode == Activity.RESULT_OK) {
                // The location id is read from the "current_user" preferences, with -1 when none
                // is stored. It is passed on as a string, for example "-1", and the activity
                // closes only if a redeem intent was prepared.
                SharedPreferences usrData = getSharedPreferences("current_user", Context.MODE_PRIVATE);
                int loc_id = usrData.getInt(getString(R.string.location_id), -1);

                if (redeemIntent != null) {
                    redeemIntent.putExtra(getString(R.string.location_id), Integer.toString(loc_id));
                    startActivity(redeemIntent);
                    finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View btnClick) {
        switch (btnClick.getId()) {
            case R.id.btnNext:
                try {
                    // With 3 rewards at position 1, the position becomes 2 before it is passed to
                    // the pager, and next is then shown disabled.
                    if (userRewards.size() - 1 > currentPosition) {
                        viewPager.setCurrentItem(++currentPosition);
                        if (currentPosition == userRewards.size() - 1) {
                            ((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.down_arrow_disable);
                        }
                        if (currentPosition > 0) {
                            ((ImageButton) findViewById(R.id.btnPrevious)).setImageResource(R.drawable.up_arrow);
                        }
                    }
                } catch (Exception ex) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        ex.printStackTrace();
                    }
                }
                break;

            case R.id.btnPrevious:
                try {
                    // Mirrors the next case. Going from 1 to 0 disables the previous arrow and
                    // enables next while later rewards remain.
                    if (currentPosition > 0) {
                        viewPager.setCurrentItem(--currentPosition);
                        if (currentPosition == 0) {
                            ((ImageButton) findViewById(R.id.btnPrevious)).setImageResource(R.drawable.up_arrow_disable);
                        }
                        if (userRewards.size() - 1 > currentPosition) {
                            ((ImageButton) findViewById(R.id.btnNext)).setImageResource(R.drawable.down_arrow);
                        }
                    }
                } catch (Exception ex) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        ex.printStackTrace();
                    }
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
        setupPager();
    }

    @Override
    public void onRedemptionClick(UserReward reward) {
        Bundle bundle = new Bundle();
        // The analytics event is sent before the intent is built. The intent is kept in
        // redeemIntent so onActivityResult can add the chosen location and start it.
        bundle.putString(getString(R.string.ga_event_OfferRedemption), getString(R.string.ga_action_OfferRedemption));
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Notifications), bundle);
        redeemIntent = new Intent(getString(R.string.INTENT_REDEEM_ANIMATION));
        redeemIntent.putExtra(getString(R.string.str_extra_serializable_reward), reward);
        redeemIntent.putExtra(getString(R.string.str_reward_intent), true);

        // When the flag is set, the redeem screen waits for the location selector result.
        // Otherwise it starts now and this activity closes.
        if (getResources().getBoolean(R.bool.showLocationListOnOfferRedemption)) {
            startLocationSelectorActivity(CardAction.REDEEM);
        } else {
            startActivity(redeemIntent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_NewsOffersV2DetailActivity), null);
    }

    protected void performDefaultAction() {
        // The layout must be set before the findViewById calls. The start index defaults to 0 when
        // the intent has none.
        setContentView(R.layout.activity_news_v2_detail);
        viewPager = (ViewPager) findViewById(R.id.News_V2_Detail_pager);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        userRewards = (ArrayList<UserReward>) getIntent().getSerializableExtra(getString(R.string.Extra_UserReward_List));
        currentPosition = getIntent().getIntExtra(getString(R.string.Extra_UserReward_Index), 0);
        try {
            // The birthday check runs only when the start reward has a name. A null list or a bad
            // index throws here and is printed only in non-release builds.
            if (userRewards.get(currentPosition).getName() != null) {
                skipBirthdayReward();
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * A state pager adapter that builds a fresh fragment for each reward from the shared
     * userRewards list.
     */
    public class TabsPagerAdapter extends FragmentStatePagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return NewsDetailOfferV2Fragment.newInstance(userRewards.get(pos));
        }

        @Override
        public int getCount() {
            try {
                // A null list is caught here and gives 0 pages.
                return userRewards.size();
            } catch (Exception ex) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    ex.printStackTrace();
            }
            return 0;
        }
    }
}
