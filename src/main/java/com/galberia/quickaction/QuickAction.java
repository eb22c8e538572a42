/*
 * Builds a popup listing a card hole's punches. Items are collected with addActionItem, then show
 * builds one black text line per item in the order added and names each line's kind through
 * getKind. Each call to show builds a new popup from the full item list. Items are never removed,
 * so a second call lists the earlier items again along with any added since.
 */
package com.galberia.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.models.CheckinDetails;

import java.util.ArrayList;

/**
 * A small popup shown under a card hole, listing its action items: for each punch, its number on
 * the card and how it was earned (visit, referral or gift). A tap outside closes it.
 */
public class QuickAction {

	private final Context context;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();

	public QuickAction(Context context) {
		this.context = context;
	}

	public void addActionItem(ActionItem actionItem) {
		actionItems.add(actionItem);
	}

	/**
	 * Shows the popup below the anchor view.
	 */
	public void show(View anchor) {
		// With no items there is nothing to list, and without a window token the anchor is not
		// attached to a window, which a PopupWindow needs before it can show.
		if (actionItems.isEmpty() || anchor.getWindowToken() == null) {
			return;
		}
		// Converts 8 dp to pixels for the current screen, e.g. 16 px at density 2.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics()));
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		for (ActionItem item : actionItems) {
			TextView text = new TextView(context);
			text.setTextColor(Color.BLACK);
			// The index counts from 0, so the item at index 2 is shown as punch 3.
			text.setText(context.getString(R.string.quickaction_punch, item.getIndex() + 1, getKind(item.getCheckinDetails())));
			content.addView(text);
		}

		PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}

	private String getKind(CheckinDetails checkinDetails) {
		// A null check-in, or any status other than referral or gift, falls back to the visit
		// text.
		CheckinDetails.CheckinStatus status = checkinDetails != null ? checkinDetails.getChekinStatus() : null;
		if (status == CheckinDetails.CheckinStatus.REFERRAL) {
			return context.getString(R.string.quickaction_referral);
		}
		if (status == CheckinDetails.CheckinStatus.GIFT) {
			return context.getString(R.string.quickaction_gift);
		}
		return context.getString(R.string.quickaction_visit);
	}
}
