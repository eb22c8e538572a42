package com.galberia.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemableItem;

import java.util.ArrayList;

/**
 * Content of the redeem dialog on point-based cards: the user's point balance and one row per
 * redeemable reward. A row can be picked only while the balance covers its points; picking it is
 * passed to the OnRedeemListener.
 */
public class ReddemPopUp {

	/**
	 * Told which reward the user picked.
	 */
	public interface OnRedeemListener {
		void redeemPoints(int rewardId, int rewardPoints, String rewardName, int rewardValue);
	}

	private Context context;
	private ArrayList<RedeemableItem> redeemables;
	private View redeemItemView;
	private TextView pointsView;
	private ArrayList<View> itemRows = new ArrayList<View>();
	private OnRedeemListener redeemListener;

	/**
	 * @param width
	 *            minimum width of the popup in dp.
	 * @param redeemables
	 *            the rewards of the current card, one row each, in list order.
	 */
	public ReddemPopUp(Context context, int width, ArrayList<RedeemableItem> redeemables) {
		this.context = context;
		this.redeemables = redeemables;

		LayoutInflater inflater = LayoutInflater.from(context);
		redeemItemView = inflater.inflate(R.layout.popup_redeem, null);
		redeemItemView.setMinimumWidth(Math.round(width * context.getResources().getDisplayMetrics().density));
		pointsView = (TextView) redeemItemView.findViewById(R.id.redeem_popup_points);

		LinearLayout itemsLayout = (LinearLayout) redeemItemView.findViewById(R.id.redeem_popup_items);
		for (int i = 0; i < redeemables.size(); i++) {
			final RedeemableItem item = redeemables.get(i);
			View row = inflater.inflate(R.layout.record_redeem_item, (ViewGroup) itemsLayout, false);
			((TextView) row.findViewById(R.id.redeem_item_name)).setText(item.getName());
			((TextView) row.findViewById(R.id.redeem_item_points)).setText(context.getString(R.string.str_redeem_item_points, item.getMaxPoints()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemPicked(item);
				}
			});
			itemsLayout.addView(row);
			itemRows.add(row);
		}
	}

	/**
	 * A reward whose id or points are not whole numbers is skipped with its stack trace in
	 * non-release builds. A missing discount amount counts as 0.
	 */
	private void onItemPicked(RedeemableItem item) {
		if (redeemListener == null)
			return;
		try {
			int rewardId = Integer.parseInt(item.getId());
			int rewardPoints = Integer.parseInt(item.getMaxPoints());
			int rewardValue = 0;
			if (!TextUtils.isEmpty(item.getDiscountAmount()))
				rewardValue = (int) Double.parseDouble(item.getDiscountAmount());
			redeemListener.redeemPoints(rewardId, rewardPoints, item.getName(), rewardValue);
		} catch (NumberFormatException e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}

	/**
	 * Points of a reward, or -1 when they are missing or not a whole number, so such a reward is
	 * never enabled.
	 */
	private int getRequiredPoints(RedeemableItem item) {
		try {
			return Integer.parseInt(item.getMaxPoints());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public View getRedeemItemView() {
		return redeemItemView;
	}

	public void setRedeemListener(OnRedeemListener redeemListener) {
		this.redeemListener = redeemListener;
	}

	/**
	 * Shows the balance and enables exactly the rewards it covers. With 120 points, a 100-point
	 * reward is enabled and a 150-point one is greyed out.
	 */
	public void setRedeemablePoints(int points) {
		pointsView.setText(context.getString(R.string.str_redeem_available_points, points));
		for (int i = 0; i < itemRows.size(); i++) {
			int required = getRequiredPoints(redeemables.get(i));
			boolean affordable = required >= 0 && points >= required;
			itemRows.get(i).setEnabled(affordable);
			itemRows.get(i).setAlpha(affordable ? 1f : 0.4f);
		}
	}
}
