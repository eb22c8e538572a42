/*
 * Runs a camera barcode and QR scanner and returns the read text to the calling activity under
 * SCAN_RESULT. The camera starts in onResume and stops in onPause, and decoded codes arrive in
 * handleResult. QR codes are returned as read. Other formats must pass Util.isValidBarcode, and
 * those of 8 to 12 characters are left-padded to 13. An invalid code opens a dialog offering a
 * rescan (result code 9134) or manual entry. Manual entry (request 7004) and the store list
 * (request 7006) run as sub-activities, and onActivityResult relays their OK results to the
 * caller. Camera start failures show dialogs offering manual entry.
 */
package com.galberia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.encode.FinishListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galberia.application.GalberiaApplication;
import com.galberia.barcodescanner.ZXingScannerView;
import com.galberia.config.GalberiaLocaleContextWrapper;
import com.galberia.constants.Constants;
import com.galberia.models.BusinessLocation;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class CustomZxingCaptureActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Stays null if the layout has no btnBarcodeManual view; the invalid-barcode dialog checks it
     * before clicking it.
     */
    protected View manualBarcodeButton = null;
    protected View showListButton;
    protected ZXingScannerView scannerView;

    /**
     * The result handler is set before the camera starts so that decoded codes reach handleResult.
     * RuntimeException must be caught before Exception, since the reverse order does not compile.
     * A RuntimeException leads to the camera permission dialog, and any other exception leads to
     * the framework bug dialog.
     */
    protected void startCameraScanner() {
        try {
            scannerView.setResultHandler(this);
            scannerView.startCamera(this);
        } catch (RuntimeException re) {
            displayFrameworkRuntimeException();
        } catch (Exception e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper is applied only from Android 7.0 (API 24); older versions get the
        // plain context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(GalberiaLocaleContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    protected void openManualBarcodeEntry() {
        Intent intent = new Intent(getString(R.string.INTENT_MANUAL_BARCODE));
        intent.putExtra("EXTRA_Intent_From_Zxing", true);
        // onActivityResult matches request code 7004 and relays the typed code to this screen's
        // caller.
        startActivityForResult(intent, 7004);
    }

    protected void setupButtons() {
        manualBarcodeButton = findViewById(R.id.btnBarcodeManual);
        showListButton = findViewById(R.id.btnShowList);

        // If btnBarcodeManual is missing, findViewById returns null, and the NullPointerException
        // from setOnClickListener is caught here and logged only outside release builds.
        try {
            manualBarcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openManualBarcodeEntry();
                }
            });
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }

        if (showListButton != null) {
            updateListButtonVisibility();
            showListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getString(R.string.INTENT_STORE_LIST));
                    intent.putExtra("EXTRA_Intent_From_Zxing_For_Image_Receipt_Loc", true);
                    // onActivityResult answers request code 7006 with a result flagged as coming
                    // from the location list.
                    startActivityForResult(intent, 7006);
                }
            });
        }
    }

    /**
     * Hides the list button unless at least one business location of the current card has a
     * validation type equal, ignoring case, to Constants.IMAGE. It never makes the button visible
     * again. It needs the current card, its location list and every validation type to be
     * non-null.
     */
    protected void updateListButtonVisibility() {
        ArrayList<BusinessLocation> businessLocations = GalberiaApplication.getAppliation().getCurrentCard().getBusinessLocation();
        boolean shouldEnableListImage = false;
        for (int i = 0; i < businessLocations.size(); i++) {
            if (businessLocations.get(i).getValidationType().equalsIgnoreCase(Constants.IMAGE))
                shouldEnableListImage = true;
        }
        if (!shouldEnableListImage)
            showListButton.setVisibility(View.GONE);
    }

    /**
     * Shown when starting the camera throws an exception that is not a RuntimeException. It cannot
     * be cancelled, its positive button opens manual entry, and its negative button passes this
     * activity to a FinishListener.
     */
    public void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.str_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                openManualBarcodeEntry();
            }
        });
        builder.setNegativeButton(R.string.button_ok, new FinishListener(this));
        builder.show();
    }

    /**
     * Has the same dialog shape, used for a RuntimeException from the camera, with the permission
     * message. The buttons are registered in the other order, but AlertDialog places them by role,
     * not by call order.
     */
    public void displayFrameworkRuntimeException() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.msg_camera_permission_disable_bug));
        builder.setNegativeButton(R.string.button_ok, new FinishListener(this));
        builder.setPositiveButton(R.string.str_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                openManualBarcodeEntry();
            }
        });
        builder.show();
    }

    @Override
    public void handleResult(Result rawResult) {

        String resultText = rawResult.getText();
        // QR codes skip validation and padding and are returned exactly as read.
        if (rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)) {
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", resultText);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (Util.isValidBarcode(resultText)) {
                // Left-pad shorter barcodes with zeros up to 13 digits
                int len = resultText.length();
                // For example, the 8-digit 12345678 gets five zeros and becomes 0000012345678, and
                // 12 digits get one zero. Lengths outside 8 to 12 pass through unchanged.
                switch (len) {
                    case 8:
                        resultText = "00000" + resultText;
                        break;
                    case 9:
                        resultText = "0000" + resultText;
                        break;
                    case 10:
                        resultText = "000" + resultText;
                        break;
                    case 11:
                        resultText = "00" + resultText;
                        break;
                    case 12:
                        resultText = "0" + resultText;
                        break;
                    default:
                        break;
                }
                // The code, padded or not, is returned under the same SCAN_RESULT key as a QR
                // code.
                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", resultText);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // For an invalid code, the first listener finishes with result code 9134. The
                // second clicks the manual entry button so that its listener opens manual entry.
                // The key listener finishes on back.
                Util.showAlert(CustomZxingCaptureActivity.this, getString(R.string.str_Error),
                        getString(R.string.str_invalid_barcode), getString(R.string.str_Rescan_btn_text), getString(R.string.str_enter_barcode_manually),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // HomePointBasedActivity treats 9134 from this screen as a request
                                // to start the scan again.
                                setResult(9134);
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (manualBarcodeButton != null) {
                                    manualBarcodeButton.performClick();
                                }
                            }
                        }, new DialogInterface.OnKeyListener(){
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if(keyCode == KeyEvent.KEYCODE_BACK ){
                                    finish();
                                }
                                // Returning true consumes every key while the dialog is up, so
                                // back, through the finish above, is the only key that leaves it.
                                return true;
                            }
                        });
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 7004:
                if (resultCode != RESULT_OK)
                    return;
                // The manual-entry intent itself is returned. Rewriting SCAN_RESULT with its own
                // value changes nothing, and manual=true is added alongside it.
                intent.putExtra("SCAN_RESULT", intent.getStringExtra("SCAN_RESULT"));
                intent.putExtra("manual", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case 7006:
                if (resultCode != RESULT_OK)
                    return;
                // A fresh intent carries only the location-list flag, which HomePointBasedActivity
                // checks for its request 7002.
                Intent data = new Intent();
                data.putExtra("EXTRA_Intent_From_Location_List", true);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        // Keeps the display awake while the scanner is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scannerView = (ZXingScannerView) findViewById(R.id.scanner);
        // setupButtons uses findViewById, so it must follow setContentView.
        setupButtons();
    }

    @Override
    protected void onDestroy() {
        Alert.clearAlertView(CustomZxingCaptureActivity.this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The camera is stopped in onPause and started again in onResume; failures here are
            // logged only outside release builds.
            scannerView.stopCamera();
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The offline alert does not stop the camera from starting.
        performNoConnectionAction();

        startCameraScanner();
    }

    protected void performNoConnectionAction() {
        if (!Util.hasInternetAccess(CustomZxingCaptureActivity.this)) {
            Alert.showAlertView(CustomZxingCaptureActivity.this);
        }
    }

}
