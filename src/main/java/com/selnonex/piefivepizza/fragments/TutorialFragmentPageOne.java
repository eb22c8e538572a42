/*
 * Shows one page of the app tutorial, chosen by an index passed in the arguments along with that
 * page's title text. Each index from 0 to 4 sets its own image, image margins, title, subtitle and
 * bar visibility; any other index leaves the inflated layout unchanged. Only page 0 sets subtitle
 * text, which it splits out of the title. Only page 4 shows the skip button, whose click goes
 * through the host TutorialActivity.
 */
package com.selnonex.piefivepizza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selnonex.piefivepizza.R;
import com.selnonex.piefivepizza.TutorialActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorialFragmentPageOne extends Fragment {

    private static final Pattern TAG_REGEX = Pattern.compile("<b>(.+?)</b>");

    /**
     * The argument keys here must match the ones read in onViewCreated: index selects the page and
     * title holds its text.
     */
    public static TutorialFragmentPageOne getInstance(int index, String title) {
        TutorialFragmentPageOne fragmentFirst = new TutorialFragmentPageOne();
        Bundle args = new Bundle();
        args.putInt("TUTORIAL_INDEX", index);
        args.putString("TUTORIAL_TITTLE", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    private static List<String> getTagValues(final String str, final Pattern tagRegex) {
        final List<String> tagValues = new ArrayList<>();
        final Matcher matcher = tagRegex.matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Only inflates the layout. All page setup happens in onViewCreated, after the arguments
        // are read.
        View view = inflater.inflate(R.layout.app_tutorial_page_one,container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button tutSkip;
        TextView imgTitle, imgSubTitle;
        ImageView image_tutorial;
        View bar;
        RelativeLayout.LayoutParams relativeLayoutParams;
        image_tutorial = (ImageView) view.findViewById(R.id.image_tutorial);
        imgTitle = (TextView) view.findViewById(R.id.text_title);
        bar = (View) view.findViewById(R.id.bar) ;
        imgSubTitle = (TextView) view.findViewById(R.id.text_subtitle);
        tutSkip = (Button) view.findViewById(R.id.intro_skip);

        int index = getArguments().getInt("TUTORIAL_INDEX");
        // Prefixing the empty string keeps tittle non-null, so contains and setText can be called
        // on it.
        String tittle = ""+getArguments().getString("TUTORIAL_TITTLE");

        // The image's existing layout params are edited in place and set back, so each page
        // changes only the margins.
        relativeLayoutParams = (RelativeLayout.LayoutParams)
                image_tutorial.getLayoutParams();

        // An index outside 0 to 4 matches no case, so the page keeps its inflated defaults.
        switch (index) {
            case 0:
                image_tutorial.setImageResource(R.drawable.tut_1);

                // title stays null unless the text contains the separator. For "Welcome---Order
                // faster", title becomes {"Welcome", "Order faster"}.
                String[] title = null;
                if (tittle.contains("---")) {
                     title = tittle.split("---");
                }

                // Page 0 passes 55 and 25 to Util.convertDpToPixel for its top and bottom margins;
                // the other pages pass 55 and 42.
                relativeLayoutParams.setMargins(0,  Util.convertDpToPixel(55, getActivity()) , 0, Util.convertDpToPixel(25, getActivity()));
                image_tutorial.setLayoutParams(relativeLayoutParams);
                bar.setVisibility(View.VISIBLE);
                tutSkip.setVisibility(View.GONE);
                // The title and subtitle come from the split text. Without the separator, the page
                // keeps the layout's title text and subtitle visibility.
                if(null != title) {
                    imgTitle.setText(title[0]);
                    imgSubTitle.setText(title[1]);
                    imgSubTitle.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                image_tutorial.setImageResource(R.drawable.tut_2);

                relativeLayoutParams.setMargins(0,  Util.convertDpToPixel(55, getActivity()) , 0, Util.convertDpToPixel(42, getActivity()));
                image_tutorial.setLayoutParams(relativeLayoutParams);
                // Pages 1 to 3 show the whole title text, hide the bar, skip button and subtitle,
                // and clear the subtitle text.
                imgTitle.setText(tittle);
                bar.setVisibility(View.GONE);
                tutSkip.setVisibility(View.GONE);
                imgSubTitle.setVisibility(View.GONE);
                imgSubTitle.setText("");

                break;

            case 2:
                image_tutorial.setImageResource(R.drawable.tut_3);

                imgTitle.setText(tittle);
                relativeLayoutParams.setMargins(0,  Util.convertDpToPixel(55, getActivity()) , 0, Util.convertDpToPixel(42, getActivity()));
                imgSubTitle.setVisibility(View.GONE);
                image_tutorial.setLayoutParams(relativeLayoutParams);
                bar.setVisibility(View.GONE);
                tutSkip.setVisibility(View.GONE);
                imgSubTitle.setText("");
                break;

            case 3:
                image_tutorial.setImageResource(R.drawable.tut_4);

                relativeLayoutParams.setMargins(0,  Util.convertDpToPixel(55, getActivity()) , 0, Util.convertDpToPixel(42, getActivity()));
                image_tutorial.setLayoutParams(relativeLayoutParams);
                imgTitle.setText(tittle);
                bar.setVisibility(View.GONE);
                tutSkip.setVisibility(View.GONE);
                imgSubTitle.setVisibility(View.GONE);
                imgSubTitle.setText("");
                break;

            case 4:
                image_tutorial.setImageResource(R.drawable.tut_5);

                relativeLayoutParams.setMargins(0,  Util.convertDpToPixel(55, getActivity()) , 0, Util.convertDpToPixel(42, getActivity()));
                image_tutorial.setLayoutParams(relativeLayoutParams);
                imgTitle.setText(tittle);
                bar.setVisibility(View.GONE);
                imgSubTitle.setText("");
                // Only the last page makes the skip button visible.
                tutSkip.setVisibility(View.VISIBLE);
                // When GalberiaApplication has a current user, the button reads str_done instead
                // of its layout text.
                if(null != GalberiaApplication.getAppliation().getCurrentUser()){
                    tutSkip.setText(getString(R.string.str_done));
                }
                // The click casts the host to TutorialActivity, so this page must be hosted by one
                // for finishTutorial to be called.
                tutSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TutorialActivity)getActivity()).finishTutorial();
                    }
                });
                break;
        }

    }
}
