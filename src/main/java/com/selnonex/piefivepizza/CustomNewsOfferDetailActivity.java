/*
 * Pages through a list of user rewards, one CustomNewsDetailOfferV2Fragment per reward, with a
 * position counter and up and down arrows. setupPager registers a page listener that refreshes the
 * counter and arrow images and marks the visible reward read. It then attaches the adapter, jumps
 * to currentPosition and writes the first counter text itself. The adapter's page count and its
 * fragments both read userRewards.
 */
package com.selnonex.piefivepizza;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.selnonex.piefivepizza.fragments.CustomNewsDetailOfferV2Fragment;
import com.galberia.NewsOffersV2DetailActivity;
import com.galberia.models.UserReward;

public class CustomNewsOfferDetailActivity extends NewsOffersV2DetailActivity {
    TextView pagerCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupPager() {
        pagerCounter = (TextView) findViewById(R.id.txt_pager_counter);
        //Update the counter and arrows on page changes
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The counter is one-based, so position 2 of 5 reads "3/5". Only the first
                // character gets the 1.5x size, so "12/15" enlarges just the "1".
                String count = (position + 1) + "/" + tabsPagerAdapter.getCount();
                SpannableStringBuilder wordToSpan = new SpannableStringBuilder(count);
                wordToSpan.setSpan(new RelativeSizeSpan(1.5f), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                pagerCounter.setText(wordToSpan);


                // Together the four checks set both arrows. At the last position next is disabled,
                // at position 0 previous is disabled, and in between both are enabled. With a
                // single reward, both end up disabled.
                if (position == userRewards.size() - 1) { //disable next arrow last item
                    ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
                    btnNext.setImageResource(R.drawable.down_arrow_disable);
                }

                if (position > 0) { //enable previous arrow for items after the first
                    ImageButton btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
                    btnPrevious.setImageResource(R.drawable.up_arrow);
                }

                if (position == 0) { // disable prev arrow item at 0
                    ImageButton btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
                    btnPrevious.setImageResource(R.drawable.up_arrow_disable);
                }

                if (userRewards.size() - 1  > position){ // enable next arrow
                    ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
                    btnNext.setImageResource(R.drawable.down_arrow);
                }

                // Rewards are marked read from scroll callbacks as well as from page selection.
                markRewardReadAt(position);
            }

            @Override
            public void onPageSelected(int position) {
                markRewardReadAt(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //Instantiate the adapter and bind it to the viewPager
        tabsPagerAdapter = new LoneStarTabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabsPagerAdapter);

        viewPager.setCurrentItem(currentPosition);

        // The counter for currentPosition is written directly after the jump, using the same
        // one-based format and span as the listener.
        String count = currentPosition + 1 + "/" + tabsPagerAdapter.getCount();
        SpannableStringBuilder wordToSpan = new SpannableStringBuilder(count);
        wordToSpan.setSpan(new RelativeSizeSpan(1.5f), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pagerCounter.setText(wordToSpan);
    }

    public void onClickHandler(View view) {
        // Any view wired to this handler closes the pager.
        finish();
    }

    public class LoneStarTabsPagerAdapter extends NewsOffersV2DetailActivity.TabsPagerAdapter {

        LoneStarTabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            int count = 0;
            try {
                // If reading userRewards throws, for example while it is null, the stack trace is
                // printed and the pager sees zero pages.
                count = userRewards.size();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return count;
        }

        @Override
        public Fragment getItem(int index) {
            // Each call builds a new fragment for the reward at that index.
            UserReward userReward = userRewards.get(index); //Select the reward by index
            return CustomNewsDetailOfferV2Fragment.newInstance(userReward); //return the instance of the fragment
        }
    }
}
