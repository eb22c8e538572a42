/*
 * Dialog listener that finishes the stored redeem activity when the user presses OK, and does
 * nothing on cancel.
 */
package com.galberia.base;

import com.galberia.services.Dialogs;

class GalberiaRedeemAnimationPagePunchBased$6 implements Dialogs.DialogListner {

    /**
     * Must be assigned before OK is pressed, because onOkListner calls finish on it directly.
     */
    GalberiaRedeemAnimationPagePunchBased activity;

    @Override
    public void onOkListner(String word) {
        activity.finish();
    }

    @Override
    public void onCancelListner() {
    }
}
