/*
 * Shows a redemption page with a QR image of the tracking code, a redemption message and a live
 * countdown to expiry, then returns to the home screen when the user leaves. performDefaultAction
 * builds everything: it loads the layout, forces full window brightness, takes the RedeemInfo from
 * the intent or from the current user, and starts a one-second CountDownTimer whose ticks write
 * hours, minutes, seconds and, where the layout has them, days. Both the back key and the Done
 * button go through moveToHomeScreen.
 */
package com.selnonex.piefivepizza;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaRedeemPostAnimationPage;
import com.galberia.models.RedeemInfo;
import com.galberia.services.Dialogs;
import com.galberia.utilities.DateUtility;

import java.util.Locale;

public class CustomGalberiaRedeemPostAnimationPage extends GalberiaRedeemPostAnimationPage {

    ImageView redeemImage;

    @Override
    public void onBackPressed() {
        moveToHomeScreen();
    }

    private void moveToHomeScreen() {
        // Only opens the home screen when the page was not started from account history; CLEAR_TOP
        // drops activities above home. finish() runs in both cases, so opening from history simply
        // goes back.
        if (!getIntent().getBooleanExtra("INTENT_FROM_ACCOUNT_HISTORY", false)) {
            startActivity(new Intent(getString(R.string.INTENT_HOME)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    @Override
    protected void performDefaultAction() {
        setContentView(R.layout.activity_redeem_postanimation);

        //========For setting brightness mode to full brightness
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // The override lasts only while this window is showing; it does not change the system
        // brightness setting.
        layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        // Apply attribute changes to this window
        getWindow().setAttributes(layoutpars);

        // Passing zero for both animations turns off the transition into this page.
        overridePendingTransition(0, 0);

        mDialog = new Dialogs(this);
        dateUtility = new DateUtility(this);
        redeemImage = (ImageView) findViewById(R.id.RedemptionScreen_iv_RedeemImage);

        // Done Button
        Button mDoneButton = (Button) findViewById(R.id.Redeem_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                moveToHomeScreen();
            }

        });

        tvCounterMin = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerMins);
        tvCounterSec = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerSec);
        tvCounterHrs = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerHours);

        boolean isFromRedemptionsList = getIntent().getBooleanExtra(
                getString(R.string.INTENT_Extra_isFromRedemptionList), false);
        // Redemption-list entries bring their own serialized RedeemInfo; otherwise the current
        // user's latest redemption is used.
        if (isFromRedemptionsList) {
            mRedeemInfo = (RedeemInfo) getIntent().getSerializableExtra(getString(R.string.INTENT_Extra_RedeemInfo));
        } else {
            mRedeemInfo = GalberiaApplication.getAppliation().getCurrentUser().getRedeemInfo();
        }

        // With no RedeemInfo the layout stays empty: no code, no image, no message and no timer.
        if (mRedeemInfo != null) {
            timeRemainingMilis = findTimeDifferenceFromExpiryDate();
            setRedemptionCode();
            try {
                // Builds a 150 by 150 bitmap from the tracking code; if encoding fails, the error
                // is only printed and the image view stays blank.
                redeemImage.setImageBitmap(encodeAsBitmapWithErrorCorrection(mRedeemInfo.getTrackingCode(), 150, 150));
            } catch (WriterException e) {
                e.printStackTrace();
            }

            try {
                TextView txtRedeemMessage = (TextView) findViewById(R.id.text_redemption_msg);
                // An empty or missing server message falls back to the built-in string; a
                // non-empty one is read as HTML.
                txtRedeemMessage.setText(mRedeemInfo.getRedemptionMsg() != null && mRedeemInfo.getRedemptionMsg().length() > 0
                        ? Html.fromHtml(mRedeemInfo.getRedemptionMsg()) : getResources().getString(R.string.str_post_redeem_msg_1));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ticks once a second for the remaining time, so the labels refresh each second.
            timer = new CountDownTimer(timeRemainingMilis, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Layouts without the day views show total hours, not wrapped at 24. For
                    // example, 3,725,000 ms gives 3725 seconds, shown as 01:02:05.
                    if (findViewById(R.id.RedemptionScreen_tv_days) == null || findViewById(R.id.dateTimeLabelDays) == null) {
                        tvCounterHrs.setText(String.format(Locale.ENGLISH, "%02d", millisUntilFinished / 3600000));
                        tvCounterMin.setText(String.format(Locale.ENGLISH, "%02d", (millisUntilFinished / 60000) % 60));
                        tvCounterSec.setText(String.format(Locale.ENGLISH, "%02d", (millisUntilFinished / 1000) % 60));
                    } else {
                        // split the remaining time into seconds, minutes, hours and days
                        long seconds = millisUntilFinished / 1000;
                        long minutes = seconds / 60;
                        long hours = minutes / 60;
                        long days = hours / 24;

                        tvDays = (TextView) findViewById(R.id.RedemptionScreen_tv_days);
                        tvdateTimeLabelDays = (TextView) findViewById(R.id.dateTimeLabelDays);

                        // Example: 90,061,000 ms gives 90061 seconds, 1501 minutes, 25 hours and 1
                        // day, so hours first show 01, seconds 1 and minutes 1 with no zero
                        // padding.
                        tvCounterHrs.setText(String.format("%02d", hours % 24));
                        tvCounterSec.setText(String.valueOf(seconds % 60));
                        tvCounterMin.setText(String.valueOf(minutes % 60));

                        if (days <= 0) {
                            tvDays.setVisibility(View.GONE);
                            tvdateTimeLabelDays.setVisibility(View.GONE);
                        } else {
                            tvDays.setVisibility(View.GONE);
                            tvdateTimeLabelDays.setVisibility(View.GONE);

                            if (String.valueOf(days).equals("1")) {
                                String lblDays = String.valueOf(days).length()==1 ? ("0"+String.valueOf(days)) : String.valueOf(days);
                                tvDays.setText(lblDays);
                                tvdateTimeLabelDays.setText(getString(R.string.str_day));
                            } else {
                                String lblDays = String.valueOf(days).length()==1 ? ("0"+String.valueOf(days)) : String.valueOf(days);
                                tvDays.setText(lblDays);
                                tvdateTimeLabelDays.setText(getString(R.string.str_days));
                            }

                            // When days is above zero this replaces the wrapped hours with the
                            // total, so the example above ends up showing 25 hours.
                            tvCounterHrs.setText(String.format("%02d", hours));
                        }
                    }

                }

                // Nothing happens at expiry; the labels keep whatever the last tick wrote.
                public void onFinish() {

                }
            }.start();
        }

    }
}
