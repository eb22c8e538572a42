package com.galberia.models;

import android.view.View;
import android.widget.TextView;

import com.galberia.recreated.util.HelperBottomBar;

/**
 * One tab of the bottom bar drawn by HelperBottomBar: icons, colours, title, click action and the
 * badge count. The tab of the screen on show is built with selected set and usually no listener.
 * A news or rewards tab is marked with setNewsTab or setRewardTab so HelperBottomBar can route
 * badge counts to it.
 */
public class BottomBarTab {

    private int id = View.NO_ID;
    private int icon;
    private int selectedIcon;
    /** Tint of the icon; -1 (white) on the selected tab. */
    private int iconColor;
    private int textColor;
    private String title;
    /** Colour shown behind the tab when pressed or highlighted. */
    private int highlightColor;
    private HelperBottomBar.OnBottomBarClick listener;
    private boolean selected;
    private boolean newsTab;
    private boolean rewardTab;
    private int badgeCount;
    /** The badge view HelperBottomBar drew for this tab; null until the bar is drawn. */
    private TextView badgeView;

    public BottomBarTab(int icon, int selectedIcon, int iconColor, int textColor, String title,
                        int highlightColor, HelperBottomBar.OnBottomBarClick listener, boolean selected) {
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.iconColor = iconColor;
        this.textColor = textColor;
        this.title = title;
        this.highlightColor = highlightColor;
        this.listener = listener;
        this.selected = selected;
    }

    public BottomBarTab(int id, int icon, int selectedIcon, String title,
                        HelperBottomBar.OnBottomBarClick listener, boolean newsTab) {
        this.id = id;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.title = title;
        this.listener = listener;
        this.newsTab = newsTab;
    }

    /**
     * A text-only tab.
     */
    public BottomBarTab(int id, String title, HelperBottomBar.OnBottomBarClick listener, boolean rewardTab) {
        this.id = id;
        this.title = title;
        this.listener = listener;
        this.rewardTab = rewardTab;
    }

    /**
     * Stores the count and, once the bar is drawn, shows it on the badge: a count above zero is
     * shown as text, zero or less hides the badge.
     */
    public void setBadgeCount(final int count) {
        this.badgeCount = count;
        if (badgeView != null) {
            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by HelperBottomBar when it draws the tab; the stored count is shown right away.
     */
    public void setBadgeView(TextView badgeView) {
        this.badgeView = badgeView;
        setBadgeCount(badgeCount);
    }

    public void setNewsTab(boolean newsTab) {
        this.newsTab = newsTab;
    }

    public boolean isNewsTab() {
        return newsTab;
    }

    public void setRewardTab(boolean rewardTab) {
        this.rewardTab = rewardTab;
    }

    public boolean isRewardTab() {
        return rewardTab;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public HelperBottomBar.OnBottomBarClick getListener() {
        return listener;
    }

    public boolean isSelected() {
        return selected;
    }
}
