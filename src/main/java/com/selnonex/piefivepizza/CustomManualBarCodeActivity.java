/*
 * Customizes the inherited manual barcode entry screen. The submit button stays disabled until
 * barcodeInput holds any text, and the keyboard opens after a half-second delay. Progress hooks go
 * to the spin-kit utility, and finishActivity picks a result code based on how the screen was
 * launched. Submit and home both hide the keyboard before moving on.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.GalberiaManualBarcodeActivity;
import com.galberia.utilities.Util;
import com.selnonex.piefivepizza.utilities.Utils;

public class CustomManualBarCodeActivity extends GalberiaManualBarcodeActivity {
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        submitButton = findViewById(R.id.view_button_barcode_submit);

        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the invite-code screen, nothing is trimmed here, so a single space is
                // enough to enable submit.
                if (barcodeInput != null && barcodeInput.getText().length() == 0) {
                    disableSubmitButton();
                } else {
                    enableSubmitButton();
                }
            }
        });

        // Sets the initial state, since the watcher reacts only to edits.
        disableSubmitButton();

        // The keypad opens 500 ms after creation, with submitButton passed as the view for the
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.showKeypad(CustomManualBarCodeActivity.this, submitButton);
            }
        }, 500);
    }

    @Override
    public void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setAlpha(1.0F);
        submitButton.setTextColor(Color.WHITE);

    }

    private void disableSubmitButton() {
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.4F);
        submitButton.setTextColor(Color.parseColor("#fff5e2"));
    }

    @Override
    public void showProgressDialog(String progressTitle, String msg, boolean cancel) {
            // Hiding first keeps only one spinner visible. The cancel flag is passed through,
            // while the title and message are not used.
            try {
                CustomSpinKitDialogUtility.hideSpinKitDialog();
                CustomSpinKitDialogUtility.showSpinKitDialog(CustomManualBarCodeActivity.this, cancel, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void finishActivity(View view) {
        Intent intent;
        // Launches from Zxing return Utils.Galberia_Redirect_Manual_To_Display_CODE, and any other
        // launch returns 2010. Both results carry an intent with the launching intent's action.
        if (getIntent().getBooleanExtra("EXTRA_Intent_From_Zxing", false)) {
            intent = new Intent(getIntent().getAction());
            setResult(Utils.Galberia_Redirect_Manual_To_Display_CODE, intent);
        } else {
            intent = new Intent(getIntent().getAction());
            setResult(2010, intent);
        }
        finish();
    }

    @Override
    public void onSubmit(View view) {
        // The keyboard is hidden before the inherited submit logic runs.
        Util.hideKeypad(this, view);
        super.onSubmit(view);
    }

    public void moveToHomeActivity(View view) {
        Util.hideKeypad(this, view);
        // Home is reached through the action string resource with FLAG_ACTIVITY_CLEAR_TOP, and
        // this screen then finishes.
        Intent intent = new Intent(getString(R.string.INTENT_HOME)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the utility throws, so a failure reports no dialog showing.
        return false;
    }
}
