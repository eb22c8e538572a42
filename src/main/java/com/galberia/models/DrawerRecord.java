package com.galberia.models;

import android.view.View;

/**
 * One entry of the side drawer menu: its title, icon, selection state and the action run when the
 * entry is tapped. AdaptorDrawerMenu draws one row per record.
 */
public class DrawerRecord {

    private String title;
    private int icon;
    private boolean selected;
    private View.OnClickListener onClickListener;

    public DrawerRecord(String title, int icon, boolean selected, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.selected = selected;
        this.onClickListener = onClickListener;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the drawable resource id of the icon
     */
    public int getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
