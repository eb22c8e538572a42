/*
 * Five-page swipe tutorial whose texts come from JSON in the current card's misc1 field. onCreate
 * calls initTutorialTexts, which finds the views, sets up the pager, reads fromDrawer and fills
 * tutorialTexts. The pager adapter reads tutorialTexts by position when a page fragment is
 * created, and the page listener rebuilds the dot indicator and toggles the skip button.
 * finishTutorial decides where the user goes from there.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnonex.piefivepizza.fragments.TutorialFragmentPageOne;
import com.galberia.application.GalberiaApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class TutorialActivity extends FragmentActivity {

    Button skipButton;
    ArrayList<String> tutorialTexts = new ArrayList<>();
    LinearLayout indicatorLayout;
    /**
     * Set from the "fromDrawer" extra; when true, finishing the tutorial only closes it.
     */
    boolean fromDrawer = false;


    private void launchHomeActivity() {
        Intent intent = new Intent(getString(R.string.INTENT_HOME));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Rebuilds all five dots on every call, using the selected image for the dot at the given
     * position and the plain image for the others.
     */
    private void swipeSelection(int position){
        indicatorLayout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.indicatoer_img, indicatorLayout, false);
            img.setImageResource((position == i) ? R.drawable.swipe_sel_img : R.drawable.swipe_img);
            indicatorLayout.addView(img);
        }
    }

    protected void initTutorialTexts() {

        ViewPager pager = findViewById(R.id.intro_pager);
        indicatorLayout = findViewById(R.id.view_indicator);
        // The skip button and indicator must be found before setupPager, which attaches the click
        // listener and draws the first dots.
        skipButton = findViewById(R.id.intro_skip);

        // The pager is set up before the texts are filled. This works because the adapter asks for
        // pages only after onCreate returns, and getItem reads tutorialTexts by index.
        setupPager(pager);

        if(getIntent()!=null && getIntent().hasExtra("fromDrawer")){
            fromDrawer = getIntent().getBooleanExtra("fromDrawer",false);
        }

        // Keys tutorial_1 to tutorial_5 fill five slots in order, with "" for a missing key. If
        // anything throws, the list is padded to five with "" and earlier entries are kept, so one
        // call always leaves exactly five entries, matching getCount.
        String misc1 = GalberiaApplication.getAppliation().getCurrentCard().getMisc1();
        try {
            JSONObject json = new JSONObject(misc1);
            if (json.has("tutorial_1")) {
                tutorialTexts.add(json.getString("tutorial_1"));
            } else {
                tutorialTexts.add("");
            }
            if (json.has("tutorial_2")) {
                tutorialTexts.add(json.getString("tutorial_2"));
            } else {
                tutorialTexts.add("");

            }
            if (json.has("tutorial_3")) {
                tutorialTexts.add(json.getString("tutorial_3"));
            } else {
                tutorialTexts.add("");
            }
            if (json.has("tutorial_4")) {
                tutorialTexts.add(json.getString("tutorial_4"));
            } else {
                tutorialTexts.add("");
            }
            if (json.has("tutorial_5")) {
                tutorialTexts.add(json.getString("tutorial_5"));
            } else {
                tutorialTexts.add("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            while (tutorialTexts.size() < 5) {
                tutorialTexts.add("");
            }
        }
    }

    protected void setupPager(ViewPager pager) {
        pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();

            }
        });

        swipeSelection(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Index 4 is the last page, where the skip button is hidden; its text is switched
                // to "done" even though it is not visible there.
                if (position != 4) {
                    skipButton.setText(getString(R.string.str_skip));
                    skipButton.setVisibility(View.VISIBLE);

                } else {
                    skipButton.setText(R.string.str_done);
                    skipButton.setVisibility(View.GONE);
                }
                swipeSelection(position);


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void finishTutorial() {

        // Opened from the drawer, the tutorial simply closes. Otherwise, with a current card, a
        // signed-in user closes it and no user goes to home with CLEAR_TOP. Without a current card
        // nothing happens.
        if(fromDrawer){
            finish();
            return;
        }

        if (GalberiaApplication.getAppliation().getCurrentCard() != null) {
            if (MyApplication.getMyApplication().getCurrentUser() != null) {
                finish();
            } else {
                launchHomeActivity();
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);
        initTutorialTexts();
    }

    /**
     * Fixed five pages; each is a TutorialFragmentPageOne given its position and the matching
     * text.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragmentPageOne.getInstance(position, tutorialTexts.get(position));
        }
    }
}
