// Stand-in for zxing's FinishListener (a dialog button that closes the scanner screen), not served by Maven Central.
package com.encode;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activityToFinish.finish();
    }
}
