package com.galberia.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.galberia.BaseActivity;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemInfo;
import com.galberia.models.User;
import com.galberia.services.Dialogs;
import com.galberia.utilities.DateUtility;

import java.util.Date;
import java.util.Locale;

/**
 * Shows the code of a redemption for the cashier, as text and as a QR code, with the time left
 * before it expires (R.integer.redemption_code_validity_minutes after the redemption was made).
 * The redemption comes from the intent when opened from a list (INTENT_Extra_isFromRedemptionList
 * with INTENT_Extra_RedeemInfo), otherwise it is the current user's latest one.
 */
public class GalberiaRedeemPostAnimationPage extends BaseActivity {

    protected DateUtility dateUtility;
    protected RedeemInfo mRedeemInfo;
    protected TextView tvCounterHrs, tvCounterMin, tvCounterSec;
    protected TextView tvDays, tvdateTimeLabelDays;
    /**
     * Time left before the code expires, in milliseconds.
     */
    protected long timeRemainingMilis;
    protected CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        performDefaultAction();
    }

    @Override
    protected boolean finishOnAuthFail() {
        return true;
    }

    @Override
    protected View addBottomBar() {
        return null;
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    protected void performDefaultAction() {
        setContentView(R.layout.activity_redeem_postanimation);
        mDialog = new Dialogs(this);
        dateUtility = new DateUtility(this);

        tvCounterHrs = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerHours);
        tvCounterMin = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerMins);
        tvCounterSec = (TextView) findViewById(R.id.RedemptionScreen_tv_TimerSec);

        findViewById(R.id.Redeem_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome();
            }
        });

        if (getIntent().getBooleanExtra(getString(R.string.INTENT_Extra_isFromRedemptionList), false)) {
            mRedeemInfo = (RedeemInfo) getIntent().getSerializableExtra(getString(R.string.INTENT_Extra_RedeemInfo));
        } else {
            User user = GalberiaApplication.getAppliation().getCurrentUser();
            mRedeemInfo = user == null ? null : user.getRedeemInfo();
        }
        if (mRedeemInfo == null) {
            return;
        }

        timeRemainingMilis = findTimeDifferenceFromExpiryDate();
        setRedemptionCode();
        try {
            ImageView codeImage = (ImageView) findViewById(R.id.RedemptionScreen_iv_RedeemImage);
            codeImage.setImageBitmap(encodeAsBitmapWithErrorCorrection(mRedeemInfo.getTrackingCode(), 150, 150));
        } catch (WriterException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        showTimeRemaining(timeRemainingMilis);
        timer = new CountDownTimer(timeRemainingMilis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTimeRemaining(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                showTimeRemaining(0);
            }
        }.start();
    }

    /**
     * Shows the time left as hours, minutes and seconds (hours may pass 24).
     */
    private void showTimeRemaining(long millis) {
        tvCounterHrs.setText(String.format(Locale.ENGLISH, "%02d", millis / 3600000));
        tvCounterMin.setText(String.format(Locale.ENGLISH, "%02d", (millis / 60000) % 60));
        tvCounterSec.setText(String.format(Locale.ENGLISH, "%02d", (millis / 1000) % 60));
    }

    /**
     * Milliseconds until the code expires: the validity period counted from the time the
     * redemption was made (its update time), never below 0. Without a readable time the whole
     * period is left.
     */
    protected long findTimeDifferenceFromExpiryDate() {
        long validity = getResources().getInteger(R.integer.redemption_code_validity_minutes) * 60000L;
        Date redeemedAt = dateUtility.convertDateStringIntoDateObject(this, mRedeemInfo.getUpdatedAt());
        if (redeemedAt == null) {
            return validity;
        }
        return Math.max(0, redeemedAt.getTime() + validity - System.currentTimeMillis());
    }

    /**
     * Shows the redemption's code.
     */
    protected void setRedemptionCode() {
        TextView codeText = (TextView) findViewById(R.id.RedemptionScreen_tv_RedeemCode);
        if (codeText != null) {
            codeText.setText(mRedeemInfo.getTrackingCode());
        }
    }

    /**
     * Back to the home screen; this page closes.
     */
    private void openHome() {
        startActivity(new Intent(getString(R.string.INTENT_HOME)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onBackPressed() {
        openHome();
    }
}
