/*
 * Builds the pages of a Gallery-based punch card: each page is one inner list of check-in details,
 * drawn by GalberiaBaseCardView inside an inflated item layout whose width is the gallery width
 * minus a fixed spacing. Page 0 carries the punch (or login) action and every other page carries a
 * redeem action. Both actions call back into the ICardAdapter listener, which also supplies the
 * total punch count used to work out how many free items to show. punchesPerReward is static and
 * is overwritten by each constructor, so the last adapter built sets it for all instances.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.views.GalberiaBaseCardView;

import java.util.ArrayList;

/**
 * This custom adapter is for handling the cardCell view.
 * It is used for displaying the card cells in a Gallery view.
 */

public class CardAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected ArrayList<ArrayList<CheckinDetails>> checkinList;
	protected Context context;
	/**
	 * Divisor for free items. The default of 2 holds only until the first adapter is constructed.
	 * A value of zero makes bindPunchButtons throw; getView catches that, leaving the page partly
	 * bound.
	 */
	protected static int punchesPerReward = 2;
	/**
	 * Pixel form of spacingDip, worked out once in the constructor and subtracted from
	 * galleryWidth to size every page.
	 */
	protected int spacingPx;
	protected static int spacingDip = 60;
	// This holds the width of gallery.
	protected int galleryWidth = 0;
	/**
	 * Field initializer, so it runs before the constructor body, which reads the required punches
	 * from this card.
	 */
	protected Card currentCard = GalberiaApplication.getAppliation().getCurrentCard();

	protected ICardAdapter listener;

	/**
	 * Callbacks from the card pages: a redeem tap, a punch tap, and the running punch total that
	 * feeds the free-item count.
	 */
	public interface ICardAdapter {

		void confirmRedeem();

		void doPunch();

		int getTotalPunches();

	}

	public CardAdapter(ICardAdapter cardAdapter, Context context, ArrayList<ArrayList<CheckinDetails>> checkinList,
			int width) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.checkinList = checkinList;
		this.listener = cardAdapter;
		punchesPerReward = currentCard.getRequiredPunches();
		galleryWidth = width;
		spacingPx = GalberiaApplication.getAppliation().getDeviceResourceHandler().convertDIPToPX(spacingDip);

	}

	/**
	 * Plural label only for counts above one, so 0 and 1 both use str_item.
	 */
	protected String getItemLabel(int count) {
		return count > 1 ? context.getString(R.string.str_items) : context.getString(R.string.str_item);
	}

	/**
	 * Worked example: 7 total punches with 3 per reward gives 7 / 3 = 2 free items (integer
	 * division drops the remainder), shown with the plural label.
	 */
	protected void bindPunchButtons(int position, TextView mTvCardSwipeToRedeem, TextView mTvCardGalberiaAction) {

		int freeItems = listener.getTotalPunches() / punchesPerReward;
		mTvCardSwipeToRedeem.setText(context.getString(R.string.msg_FreeRedeemItems, "" + freeItems, getItemLabel(freeItems)));
		View.OnClickListener mButtonListener;
		// The first page is the punch page. The swipe hint appears only for a logged-in user, and
		// only when there is at least a second page to swipe to.
		if (position == 0) {
			if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
				mTvCardGalberiaAction.setText(context.getString(R.string.str_tap_to_login));
				mTvCardSwipeToRedeem.setVisibility(View.INVISIBLE);
			} else {
				mTvCardGalberiaAction.setText(context.getString(R.string.str_tap_to_punch));
				if (checkinList.size() > 1) {
					mTvCardSwipeToRedeem.setVisibility(View.VISIBLE);
				} else
					mTvCardSwipeToRedeem.setVisibility(View.INVISIBLE);

			}
			// Page 0 always routes the tap to doPunch, whether the label reads login or punch, so
			// the listener has to deal with the logged-out case.
			mButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.doPunch();

				}
			};

		} else {
			mTvCardSwipeToRedeem.setVisibility(View.INVISIBLE);
			mTvCardGalberiaAction.setText(context.getString(R.string.str_tap_to_redeem));
			mButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.confirmRedeem();
				}
			};
		}
		mTvCardGalberiaAction.setOnClickListener(mButtonListener);

	}

	/**
	 * A null list throws inside the try, so this reports zero pages instead of failing.
	 */
	public int getCount() {
		try {
			return checkinList.size();

		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Returns null when the list is null or the position is out of range.
	 */
	public ArrayList<CheckinDetails> getItem(int position) {
		try {
			return checkinList.get(position);

		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Every page reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a fresh layout on every call and replaces the recycled view passed in. If an
	 * exception is caught, the method returns whatever was bound so far.
	 */
	public View getView(int position, View storedViewHolder, ViewGroup parent) {
		try {
			storedViewHolder = inflater.inflate(R.layout.item_gallery_card, null);

			// Galberia Card
			GalberiaBaseCardView cardview = new GalberiaBaseCardView(context);
			View mViewCardView = null;

			mViewCardView = cardview.getGalberiaCardView(getItem(position),
					storedViewHolder.findViewById(R.id.CardItem_v_Card));

			// For example, a 1080 px gallery with spacingPx of 180 gives 900 px pages, so
			// neighbouring pages stay partly in view.
			int width = galleryWidth - spacingPx;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			// Button

			TextView mTvCardSwipeToRedeem = (TextView) storedViewHolder.findViewById(R.id.CardItem_tv_SwipeToRedeem);
			TextView mTvCardGalberiaAction = (TextView) storedViewHolder.findViewById(R.id.CardItem_btn_GalberiaRedeem);
			bindPunchButtons(position, mTvCardSwipeToRedeem, mTvCardGalberiaAction);

			mViewCardView.setLayoutParams(params);
			// The outer view is a direct child of the Gallery, so it needs Gallery.LayoutParams
			// and not the RelativeLayout params used for the inner card.
			storedViewHolder.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		return storedViewHolder;
	}

	/**
	 * Only attaches itself as the view's tag and keeps no view references.
	 */
	protected class ViewHolder {
		public ViewHolder(View storedViewHolder, ArrayList<CheckinDetails> arrListCheckinInfo) {

			storedViewHolder.setTag(this);
		}
	}

}
