package com.galberia.recreated.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.models.BottomBarTab;

import java.util.ArrayList;

/**
 * Draws a screen's bottom bar of tabs into the layout's @id/bottom_bar_tab_layout (inside
 * @id/llParentFooter), one equal-width tab per added BottomBarTab, in the order added. Each tab
 * shows its icon (the selected icon on the selected tab) tinted with the tab's icon colour, its
 * title in the text colour, a badge for news and rewards tabs, and the highlight colour while
 * pressed. A tap runs the tab's OnBottomBarClick.
 */
public class HelperBottomBar {

	/**
	 * Called when a tab is tapped.
	 */
	public interface OnBottomBarClick {
		void onClick();
	}

	/**
	 * How tabs are drawn. Images_WithText: icon over title on the footer's own background.
	 * Image_Background_WithText_Background: the same on a filled tab (R.color.color_bottom_bar).
	 */
	public enum BarType {
		Images_WithText, Image_Background_WithText_Background
	}

	private static final int ICON_SIZE_DP = 24;
	private static final int BADGE_SIZE_DP = 16;
	private static final int TAB_PADDING_DP = 4;
	private static final float TITLE_SIZE_SP = 11;

	private final Activity activity;
	private final ArrayList<BottomBarTab> tabs = new ArrayList<BottomBarTab>();
	/** The layout the tabs were last drawn into; null before drawBottomBar. */
	private LinearLayout tabLayout;

	public HelperBottomBar(Activity activity) {
		this.activity = activity;
	}

	public void addTab(BottomBarTab tab) {
		tabs.add(tab);
	}

	public ArrayList<BottomBarTab> getTabs() {
		return tabs;
	}

	/**
	 * Forgets the tabs and removes the drawn ones from the bar.
	 */
	public void clearTabs() {
		tabs.clear();
		if (tabLayout != null) {
			tabLayout.removeAllViews();
		}
	}

	/**
	 * Draws the tabs, replacing whatever the bar showed. Returns the layout holding them: the
	 * screen's @id/bottom_bar_tab_layout, or a new horizontal layout (not yet attached) when the
	 * screen has none.
	 */
	public View drawBottomBar(BarType barType) {
		View existing = activity.findViewById(R.id.bottom_bar_tab_layout);
		if (existing instanceof LinearLayout) {
			tabLayout = (LinearLayout) existing;
		} else {
			tabLayout = new LinearLayout(activity);
			tabLayout.setOrientation(LinearLayout.HORIZONTAL);
			tabLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		tabLayout.removeAllViews();
		for (BottomBarTab tab : tabs) {
			tabLayout.addView(buildTab(tab, barType),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		return tabLayout;
	}

	/**
	 * Shows the count on the news tabs.
	 */
	public void setBadgeCount(int count) {
		for (BottomBarTab tab : tabs) {
			if (tab.isNewsTab()) {
				tab.setBadgeCount(count);
			}
		}
	}

	/**
	 * Shows the count on the rewards tabs.
	 */
	public void setBadgeCountOnRewardTab(int count) {
		for (BottomBarTab tab : tabs) {
			if (tab.isRewardTab()) {
				tab.setBadgeCount(count);
			}
		}
	}

	private View buildTab(final BottomBarTab tab, BarType barType) {
		int padding = dp(TAB_PADDING_DP);
		LinearLayout tabView = new LinearLayout(activity);
		tabView.setOrientation(LinearLayout.VERTICAL);
		tabView.setGravity(Gravity.CENTER);
		tabView.setPadding(padding, padding, padding, padding);
		if (tab.getId() != View.NO_ID) {
			tabView.setId(tab.getId());
		}
		int restingColor = barType == BarType.Image_Background_WithText_Background
				? activity.getResources().getColor(R.color.color_bottom_bar) : Color.TRANSPARENT;
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(tab.getHighlightColor()));
		background.addState(new int[]{}, new ColorDrawable(restingColor));
		tabView.setBackground(background);

		int iconRes = tab.isSelected() && tab.getSelectedIcon() != 0 ? tab.getSelectedIcon() : tab.getIcon();
		if (iconRes != 0) {
			FrameLayout iconFrame = new FrameLayout(activity);
			ImageView icon = new ImageView(activity);
			icon.setImageResource(iconRes);
			if (tab.getIconColor() != 0) {
				icon.setColorFilter(tab.getIconColor(), PorterDuff.Mode.SRC_IN);
			}
			iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP), Gravity.CENTER));
			if (tab.isNewsTab() || tab.isRewardTab()) {
				iconFrame.addView(buildBadge(tab), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						dp(BADGE_SIZE_DP), Gravity.TOP | Gravity.END));
			}
			tabView.addView(iconFrame, new LinearLayout.LayoutParams(dp(ICON_SIZE_DP + BADGE_SIZE_DP),
					dp(ICON_SIZE_DP + BADGE_SIZE_DP / 2)));
		}

		TextView title = new TextView(activity);
		title.setText(tab.getTitle());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE_SP);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		if (tab.getTextColor() != 0) {
			title.setTextColor(tab.getTextColor());
		}
		tabView.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (iconRes == 0 && (tab.isNewsTab() || tab.isRewardTab())) {
			tabView.addView(buildBadge(tab), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					dp(BADGE_SIZE_DP)));
		}

		tabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tab.getListener() != null) {
					tab.getListener().onClick();
				}
			}
		});
		return tabView;
	}

	/**
	 * A round red badge; the tab shows its count on it (hidden while the count is 0).
	 */
	private TextView buildBadge(BottomBarTab tab) {
		TextView badge = new TextView(activity);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.RECTANGLE);
		circle.setCornerRadius(dp(BADGE_SIZE_DP) / 2f);
		circle.setColor(Color.RED);
		badge.setBackground(circle);
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badge.setGravity(Gravity.CENTER);
		badge.setMinWidth(dp(BADGE_SIZE_DP));
		badge.setPadding(dp(3), 0, dp(3), 0);
		tab.setBadgeView(badge);
		return badge;
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				activity.getResources().getDisplayMetrics()));
	}
}
