/*
 * Dialog listener that finishes the stored activity on OK and ignores cancel.
 */
package com.galberia;

import com.galberia.services.Dialogs;

class BaseNewsActivityDialogListener implements Dialogs.DialogListner {
    BaseNewsActivity activity;
    @Override
    public void onOkListner(String data) {
        activity.finish();
    }

    @Override
    public void onCancelListner() {

    }
}
