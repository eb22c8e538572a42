/*
 * Feedback screen where the user rates a visit by tapping one of five emoticons, scored 1 to 5.
 * onEmoticonClick highlights the tapped icon and stores the score through updateRating, in both
 * ratingsPrefs and the rating field. It shows the public and Facebook sharing options only for
 * scores 4 and 5. When the last check-in disallows rating, onCreate clears the stored rating and
 * hides the rating layout.
 */
package com.selnonex.piefivepizza;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaFeedbackActivity;
import com.galberia.constants.Constants;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;

public class CustomFeedbackActivity extends GalberiaFeedbackActivity {
	private ImageView emoticon1, emoticon2, emoticon3, emoticon4, emoticon5;
	private LinearLayout viewToggle;
	private TextView textLabelFeedback;

	private void resetEmoticons() {
		emoticon1.setImageResource(R.drawable.emo_0_nonsel);
		emoticon2.setImageResource(R.drawable.emo_1_nonsel);
		emoticon3.setImageResource(R.drawable.emo_2_nonsel);
		emoticon4.setImageResource(R.drawable.emo_3_nonsel);
		emoticon5.setImageResource(R.drawable.emo_4_nonsel);
	}

	/**
	 * Overridden with an empty body; this screen's rating views are the emoticons bound in
	 * onCreate.
	 */
	@Override
	protected void initRatingViews() {
	}

	private void setRatingOff() {
		final SharedPreferences.Editor editor = ratingsPrefs.edit();
		// Writing null under the key clears the stored rating.
		editor.putString(Constants.SHARED_PREFS_RATINGS_VALUE, null);
		editor.apply();
	}

	private void showFeedbackOptions(int visibility) {
		viewToggle.setVisibility(visibility);
		textLabelFeedback.setVisibility(visibility);

		// Showing the options checks make-public. It checks the Facebook option and shows its
		// container only when the current card allows Facebook sharing.
		if (visibility == View.VISIBLE) {
			makePublicCheck.setChecked(true);
			if (GalberiaApplication.getAppliation().getCurrentCard().isFacebookSharing()) {
				shareFacebookCheck.setChecked(true);
				findViewById(R.id.Feedback_container_fbShare).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.Feedback_container_fbShare).setVisibility(View.GONE);
				shareFacebookCheck.setChecked(false);
			}
		} else {
			// Hiding with GONE unchecks both boxes, while INVISIBLE keeps their state.
			makePublicCheck.setChecked((visibility != View.GONE && makePublicCheck.isChecked()));
			shareFacebookCheck.setChecked((visibility != View.GONE && shareFacebookCheck.isChecked()));
		}
	}

	private void updateRating(float rating) {
		final SharedPreferences.Editor editor = ratingsPrefs.edit();
		editor.putString(Constants.SHARED_PREFS_RATINGS_VALUE, Float.toString(rating));
		editor.apply();
		// The stored string keeps the float, such as "4.0", while the field gets the int 4.
		this.rating = (int) rating;
	}

	@Override
	public void dismissProgressDialog() {
		try {
			CustomSpinKitDialogUtility.hideSpinKitDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isShowingProgressDialog() {
		try {
			return CustomSpinKitDialogUtility.isShowing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emoticon1 = (ImageView) findViewById(R.id.img_emo_1);
		emoticon2 = (ImageView) findViewById(R.id.img_emo_2);
		emoticon3 = (ImageView) findViewById(R.id.img_emo_3);
		emoticon4 = (ImageView) findViewById(R.id.img_emo_4);
		emoticon5 = (ImageView) findViewById(R.id.img_emo_5);

		View rateLayout = findViewById(R.id.view_rating_layout);
		viewToggle = (LinearLayout) findViewById(R.id.view_toggle);
		textLabelFeedback = (TextView) findViewById(R.id.text_label_share_feedback);

		// Starts as public, but the showFeedbackOptions(GONE) call below unchecks it until a score
		// of 4 or 5 is picked.
		makePublicCheck.setChecked(true);

		if (!GalberiaApplication.getAppliation().getCurrentUser().getLastCheckinDetails().isRatingAllowed()) {
			this.setRatingOff();
			rateLayout.setVisibility(View.GONE);
		} else {
			rateLayout.setVisibility(View.VISIBLE);
		}

		showFeedbackOptions(View.GONE);
	}

	public void onEmoticonClick(View view) {
		float emotionScore = 0f;
		// Scores 1 to 3 break out to the shared tail, which hides and unchecks the sharing
		// options; 4 and 5 return early after showing them. Any other id is ignored.
		switch (view.getId()) {
			case R.id.img_emo_1:
				resetEmoticons();
				emoticon1.setImageResource(R.drawable.emo_0_sel);
				emotionScore = 1f;
				break;
			case R.id.img_emo_2:
				resetEmoticons();
				emoticon2.setImageResource(R.drawable.emo_1_sel);
				emotionScore = 2f;
				break;
			case R.id.img_emo_3:
				resetEmoticons();
				emoticon3.setImageResource(R.drawable.emo_2_sel);
				emotionScore = 3f;
				break;
			case R.id.img_emo_4:
				resetEmoticons();
				emoticon4.setImageResource(R.drawable.emo_3_sel);
				emotionScore = 4f;

				updateRating(emotionScore);
				showFeedbackOptions(View.VISIBLE);
				return;
			case R.id.img_emo_5:
				resetEmoticons();
				emoticon5.setImageResource(R.drawable.emo_4_sel);
				emotionScore = 5f;

				updateRating(emotionScore);
				showFeedbackOptions(View.VISIBLE);
				return;
			default:
				return;
		}
		updateRating(emotionScore);
		showFeedbackOptions(View.GONE);
	}

	@Override
	public void showProgressDialog(String title, String text, boolean cancelable) {
		try {
			CustomSpinKitDialogUtility.hideSpinKitDialog();
			// Hides any current spinner first so at most one is shown; the title and text are not
			// used.
			CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
