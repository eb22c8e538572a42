package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galberia.utilities.Util;

/**
 * Lets the user type the barcode of a receipt instead of scanning it. A valid code is returned to
 * the caller as the scanner would return it: RESULT_OK with "SCAN_RESULT", plus "manual" set.
 */
public class GalberiaManualBarcodeActivity extends ConfigCheckActivity {

    protected EditText barcodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_barcode);
        barcodeInput = findViewById(R.id.barcodeInput);
    }

    /**
     * The submit button: returns the typed code when it is a valid barcode.
     */
    public void onSubmit(View view) {
        String barcode = barcodeInput.getText().toString().trim();
        if (barcode.length() == 0) {
            showAlertDialog(this, getString(R.string.str_Error), getString(R.string.str_enter_barcode), null);
        } else if (!Util.isValidBarcode(barcode)) {
            showAlertDialog(this, getString(R.string.str_Error), getString(R.string.str_invalid_barcode), null);
        } else {
            Intent result = new Intent();
            result.putExtra("SCAN_RESULT", barcode);
            result.putExtra("manual", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * The close button: leaves without a code.
     */
    public void finishActivity(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
