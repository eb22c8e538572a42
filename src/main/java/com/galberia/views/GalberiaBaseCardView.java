/*
 * Builds the stamp card: a layout inflated from view_card whose two rows are filled with
 * GalberiaBaseBtnView holes, up to the current card's required punch count. Both
 * getGalberiaCardView variants place a hole in the first row when its index is below the current
 * card's first-row punch count, and in the second row otherwise. They then add filled-drawable
 * holes up to the required total and end with setMinCheckinAmount. The cardView and row fields are
 * overwritten on each build, and setMinCheckinAmount reads whichever view was built last.
 */
package com.galberia.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.CheckinDetails;
import com.galberia.quickaction.ActionItem;
import com.galberia.quickaction.QuickAction;

import java.util.ArrayList;

public class GalberiaBaseCardView extends RelativeLayout {
	/**
	 * Passed as the parent to inflate with attachToRoot false, so the card's root layout
	 * attributes are resolved for a LinearLayout while the card is never added to it.
	 */
	protected LinearLayout cardContainer = null;
	private LinearLayout mParentFirstRow, mParentSecondRow;
	protected LayoutInflater layoutInflater = null;
	/**
	 * The view most recently built; setMinCheckinAmount looks up its text view here, so this must
	 * be assigned before that call.
	 */
	protected View cardView = null;
	private int mBtnPadding = -1;
	private RelativeLayout.LayoutParams mLayoutParams = null;
	private static final float BTN_WEIGHT = 0.25f;
	/**
	 * Converted to pixels as round(density * dip), so 0 gives 0 px at any density, while 4 at
	 * density 2.0 would give 8 px.
	 */
	private static final int PADDING_BW_BUTTONS_DIP = 0;
	private float mScreenDensity;
	private Context mContext = null;

	public GalberiaBaseCardView(Context context) {
		this(context, null);
	}

	public GalberiaBaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// the application context is expected to be a GalberiaApplication
		GalberiaApplication application = (GalberiaApplication) context.getApplicationContext();
		cardContainer = new LinearLayout(mContext);
		layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenDensity = mContext.getResources().getDisplayMetrics().density;
		mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.setMargins(0, 0, 10, 0);
		cardContainer.setLayoutParams(mLayoutParams);
	}

	/**
	 * Makes a click on the button show a QuickAction popup anchored to it, holding one ActionItem
	 * built from the hole index and its checkin. Returns the same button, or null if building the
	 * popup throws; the stack trace is printed only outside release builds.
	 */
	private GalberiaBaseBtnView setQuickAction(final int i, final GalberiaBaseBtnView btnView, CheckinDetails checkinDetails) {
		try {
			final QuickAction quickAction = new QuickAction(mContext);
			quickAction.addActionItem(new ActionItem(i, checkinDetails));
			btnView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					quickAction.show(v);
				}
			});
			return btnView;
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * return a GALBERIA card view with empty holes. Use this function when you
	 * want to show an 'empty' or other wise galberia card.
	 * 
	 * @param stampsRequired:
	 *            number of stamps required for a reward. This decides number of
	 *            empty holes to show on the card.
	 * @return a View of type LinearLayout.
	 */

	public View getGalberiaCardView(int stampsRequired) {
		cardView = layoutInflater.inflate(R.layout.view_card, cardContainer, false);
		mParentFirstRow = (LinearLayout) cardView.findViewById(R.id.Card_ll_GalberiaFirstRow);
		mParentSecondRow = (LinearLayout) cardView.findViewById(R.id.Card_ll_lGalberiaSecondRow);
		mBtnPadding = Math.round(mScreenDensity * PADDING_BW_BUTTONS_DIP);

		// The first stampsRequired holes use the card_hole_empty drawable.
		int index = 0;
		for (; index < stampsRequired; index++) {
			if (index < GalberiaApplication.getAppliation().getCurrentCard().getPunchesOnFirstRow()) {
				mParentFirstRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, R.drawable.card_hole_empty, mBtnPadding));
			} else {
				mParentSecondRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, R.drawable.card_hole_empty, mBtnPadding));
			}
		}
		// stampsRequired is reused as the counter, so filled holes continue from the next index up
		// to the required punch total. Example: first row 5, required 10, stampsRequired 3 gives
		// empty 0-2 and filled 3-4 in the first row, then filled 5-9 in the second.
		for (; stampsRequired < GalberiaApplication.getAppliation().getCurrentCard().getRequiredPunches(); stampsRequired++) {
			if (stampsRequired < GalberiaApplication.getAppliation().getCurrentCard().getPunchesOnFirstRow()) {
				mParentFirstRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, stampsRequired, R.drawable.card_hole_filled, mBtnPadding));
			} else {
				mParentSecondRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, stampsRequired, R.drawable.card_hole_filled, mBtnPadding));
			}
		}
		setMinCheckinAmount();
		return cardView;
	}

	public View getGalberiaCardView(ArrayList<CheckinDetails> checkinsDetail) {
		View view = layoutInflater.inflate(R.layout.view_card, cardContainer, false);
		return getGalberiaCardView(checkinsDetail, view);
	}

	/**
	 * Method to return a filled galberia card view. Number of holes to be filled
	 * are the number of checkins in the array arrayList argument.
	 * 
	 * @param checkinsDetail
	 *            :a Arraylist of CheckinDetail has the detail of each each
	 *            checkin made on the card.
	 * @param cardView
	 *            : the view to be filled.
	 * @return a view with filled card holes.
	 */
	public View getGalberiaCardView(ArrayList<CheckinDetails> checkinsDetail, View cardView) {
		// Stored first so setMinCheckinAmount, called at the end, reads the disclaimer view from
		// this card rather than an earlier one.
		this.cardView = cardView;
		int checkinCount = 0;
		// A null list counts as zero checkins, so every hole gets the filled drawable.
		if (checkinsDetail != null) {
			checkinCount = checkinsDetail.size();
		}

		mParentFirstRow = (LinearLayout) cardView.findViewById(R.id.Card_ll_GalberiaFirstRow);
		mParentSecondRow = (LinearLayout) cardView.findViewById(R.id.Card_ll_lGalberiaSecondRow);
		mBtnPadding = Math.round(mScreenDensity * PADDING_BW_BUTTONS_DIP);
		int cardHoleType = 0;
		int index = 0;
		for (; index < checkinCount; index++) {
			if (checkinsDetail.get(index).getChekinStatus() == CheckinDetails.CheckinStatus.REFERRAL) {
				cardHoleType = R.drawable.card_hole_referral;
			} else if (checkinsDetail.get(index).getChekinStatus() == CheckinDetails.CheckinStatus.GIFT) {
				cardHoleType = R.drawable.card_hole_gift;
			} else {
				cardHoleType = R.drawable.card_hole_empty;
			}
			// Each checkin hole gets a quick-action popup for its own checkin; REFERRAL and GIFT
			// have their own drawables, and any other status uses card_hole_empty.
			if (index < GalberiaApplication.getAppliation().getCurrentCard().getPunchesOnFirstRow()) {
				mParentFirstRow.addView(setQuickAction(index, new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, cardHoleType, mBtnPadding), checkinsDetail.get(index)));
			} else {
				mParentSecondRow.addView(setQuickAction(index, new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, cardHoleType, mBtnPadding), checkinsDetail.get(index)));
			}
		}
		// index carries over from the checkin loop, so filled holes start right after the last
		// checkin; none are added when the checkins already reach the required total.
		for (; index < GalberiaApplication.getAppliation().getCurrentCard().getRequiredPunches(); index++) {
			if (index < GalberiaApplication.getAppliation().getCurrentCard().getPunchesOnFirstRow()) {
				mParentFirstRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, R.drawable.card_hole_filled, mBtnPadding));
			} else {
				mParentSecondRow.addView(new GalberiaBaseBtnView(mContext, BTN_WEIGHT, index, R.drawable.card_hole_filled, mBtnPadding));
			}
		}
		setMinCheckinAmount();
		return cardView;
	}

	/**
	 * Set the minimum checkin amount required for each punch on the card
	 */
	public void setMinCheckinAmount() {
		TextView nessage = (TextView) cardView.findViewById(R.id.textview_min_checkin_amount);

		if (nessage != null) {
			String disclaimer = GalberiaApplication.getAppliation().getCurrentCard().getDeclaimer();
			// The disclaimer is shown only when it is non-null, non-empty and not the literal text
			// "null"; otherwise the view keeps its layout text and font.
			if (disclaimer != null && disclaimer.length() != 0 && !disclaimer.equals("null")) {
				nessage.setText(disclaimer);
				Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/application_font.ttf");
				nessage.setTypeface(myTypeface);
			}
		}
	}
}
