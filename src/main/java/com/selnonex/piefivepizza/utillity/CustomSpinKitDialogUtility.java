/*
 * Keeps one static loading dialog, built from the dialog_spinkit layout and shared by every
 * caller. A successful show stores a new Dialog in the field, and hideSpinKitDialog and isShowing
 * act on whichever dialog was stored last. Showing sets up a titleless window with a transparent
 * background and can leave the screen behind it undimmed. The show and hide methods swallow
 * exceptions, so a failed show or dismiss never reaches the caller.
 */
package com.selnonex.piefivepizza.utillity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.selnonex.piefivepizza.R;

public class CustomSpinKitDialogUtility {
    /**
     * Shared across all callers, and null until the first successful show.
     */
    private static Dialog dialog;

    public static void hideSpinKitDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public static boolean isShowing(){
        return dialog!=null&&dialog.isShowing();
    }

    public static void showSpinKitDialog(Activity activity, boolean cancelable,
                                         boolean isDismissBackground) {
        try {
            if (!activity.isFinishing()) {
                dialog = new Dialog(activity);
            }
            // The title feature has to be requested before setContentView, because Android rejects
            // requestFeature once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_spinkit);
            dialog.show();
            dialog.setCancelable(cancelable);
            // A transparent window background lets the layout's own shapes show without a dialog
            // frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (isDismissBackground) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (Exception e) {
        }
    }

    public static void showSpinKitDialog(Context context, boolean cancelable,
                                         boolean isDismissBackground) {
        try {
            // Only an Activity context gets a dialog; any other context leaves the field unchanged
            // and shows nothing.
            if(context instanceof Activity) {
                dialog = new Dialog(context);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_spinkit);
                dialog.show();
                dialog.setCancelable(cancelable);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                if (isDismissBackground) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        } catch (Exception e) {
        }
    }
}
