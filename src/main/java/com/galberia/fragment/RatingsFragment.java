package com.galberia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.ProfileFields;

/**
 * Star rating answer (type RT) to the card's profile field at the "INDEX" argument. The answer is
 * the number of whole stars, "1" to "5"; no star leaves the question unanswered. In edit mode the
 * stored answer is shown again. The host must implement OnAnswerUpdated.
 */
public class RatingsFragment extends Fragment {

	protected OnAnswerUpdated answerListener;
	protected ProfileFields profileField;
	protected boolean inEditMode;
	protected RatingBar ratingBar;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		answerListener = (OnAnswerUpdated) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ratings, container, false);
		profileField = GalberiaApplication.getAppliation().getCurrentCard().getArrPrfileFields().get(getArguments().getInt("INDEX"));
		inEditMode = getArguments().getBoolean(getString(R.string.INTENT_Extra_inEditMode), false);

		ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar_answer);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				int stars = Math.round(rating);
				if (stars > 0)
					answerListener.onListTimeSelected(String.valueOf(stars));
				else
					answerListener.onListItemUnselected();
			}
		});

		// A stored answer that is not a number is ignored and the bar starts empty.
		if (inEditMode && profileField.getAnswers() != null) {
			try {
				ratingBar.setRating(Float.parseFloat(profileField.getAnswers()));
			} catch (NumberFormatException e) {
				if (!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
		}
		return rootView;
	}
}
