/*
 * A thin subclass of the library's BottomBarTab that passes both constructor forms to the
 * superclass and leaves badge handling unchanged.
 */
package com.selnonex.piefivepizza.views;

import com.galberia.models.BottomBarTab;
import com.galberia.recreated.util.HelperBottomBar;

public class CustomBottomBarTab extends BottomBarTab {
    private boolean isRewardsTab;

    public CustomBottomBarTab(int id, int icon, int selectedIcon, String title, HelperBottomBar.OnBottomBarClick listener, boolean isNewsTab) {
        super(id, icon, selectedIcon, title, listener, isNewsTab);
    }

    /**
     * This title-only form passes its boolean straight to the matching superclass constructor.
     */
    public CustomBottomBarTab(int id,String title, HelperBottomBar.OnBottomBarClick listener, boolean isRewardsTab) {
        super(id,title, listener, isRewardsTab);
    }

    @Override
    public void setBadgeCount(final int count) {
        super.setBadgeCount(count);
    }

}
