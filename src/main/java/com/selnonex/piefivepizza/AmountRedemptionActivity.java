/*
 * Lets the user choose a dollar amount of banked rewards to redeem. The amount is pre-filled with,
 * and capped by, the card's maximum redemption amount when that is nonzero and below the rounded
 * banked balance, and by the balance otherwise. onCreate reads both values from MyApplication and
 * installs a decimal input filter and a text watcher; the watcher shows an inline error and dims
 * the next button while the amount is zero or over the cap. onRedeemClick repeats those checks
 * through validate with error dialogs, asks for confirmation, and then passes the amount to the
 * redeem animation screen as an intent extra before this screen closes.
 */
package com.selnonex.piefivepizza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmountRedemptionActivity extends AppCompatActivity {

    private EditText textRedeemAmount;
    TextView maxRedemAmountView;
    /**
     * Card limit read in onCreate; zero counts as no card limit, so the cap falls back to
     * userBankedRewards.
     */
    float maxRedemptionAmount;
    /**
     * Banked rewards rounded to two places and parsed back, so comparisons use the same figure the
     * screen shows.
     */
    private float userBankedRewards;
    private View dollarView;

    /**
     * Half opacity goes with the disabled state, so the button looks inactive while the amount is
     * rejected.
     */
    private void enableButton(boolean enable){
        findViewById(R.id.btnMoveNext).setEnabled(enable);
        if(enable){
            findViewById(R.id.btnMoveNext).setAlpha((float)1);
        }else{
            findViewById(R.id.btnMoveNext).setAlpha((float)0.5);
        }
    }


    private boolean validate(){

        // Same cap as in the text watcher and in onCreate: a card maximum of 20 with banked 35.40
        // gives 20, while a maximum of 0 or 50 gives 35.40.
        float temp = (maxRedemptionAmount < userBankedRewards) && (maxRedemptionAmount != 0) ? maxRedemptionAmount : userBankedRewards;

        // onRedeemClick calls this only for non-empty text other than a lone dot; a
        // NumberFormatException here goes to that method's catch.
        if(Float.parseFloat(textRedeemAmount.getText().toString().trim() ) == 0){
            showErrorDialog("Amount should be more that $0.00");
            return false;
        }

        if((Float.parseFloat(textRedeemAmount.getText().toString().trim()) > temp)){
            showErrorDialog("You may only redeem up to $" +Utils.roundOffDecimalValueUpto2digits(temp) +" at a time.");
            return false;
        }

        return true;
    }

        protected void showRedeemConfirmDialog(String message) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // The confirmed text is parsed once and carried as a Double; text that does not parse
            // throws before the dialog is built, into onRedeemClick's catch.
            final Double amountValue = Double.parseDouble(message);

            String msg = "" + getResources().getString(R.string.redeem_bal_confirm_msg, message);
            alertDialog.setMessage(msg).setCancelable(false)
                    .setTitle(getString(R.string.str_redeem))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {

                            // Opens the redeem animation screen by its action string with the
                            // amount and a false list flag, then finishes so Back does not return
                            // to this form.
                            Intent intent = new Intent(getString(R.string.INTENT_REDEEM_ANIMATION));
                            intent.putExtra("PointsToRedeem", amountValue);
                            intent.putExtra("Is_From_List", false);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only closes the dialog; the entered amount stays in the
                            // field for editing.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        protected void showErrorDialog(String message) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(message).setCancelable(false).setTitle(getString(R.string.str_Error))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        /**
         * Takes maxVal unless it exceeds maxRedemptionAmount, then trims a zero fraction: maxVal
         * "25" with a maximum of 30 gives "25.0" and then "25", while maxVal "40" gives "30.0" and
         * then "30"; "25.5" is kept as is.
         */
        public String getDefaultRedeemValue(String currencyCode, String maxVal) {

            String autoFilledAmount = "";
            Double autofilledValue = Double.parseDouble("" + maxVal);
            if (autofilledValue <= maxRedemptionAmount) {
                autoFilledAmount = "" + (autofilledValue);
            } else {
                autoFilledAmount = "" + (maxRedemptionAmount);
            }

            // Drop the fraction when the value is a whole number
            if (Double.parseDouble("" + autoFilledAmount)
                    - Double.parseDouble(autoFilledAmount
                    .substring(0, autoFilledAmount.indexOf(".")) + "") == 0) {
                autoFilledAmount = autoFilledAmount.substring(0,
                        autoFilledAmount.indexOf("."));
            }

            return "" + autoFilledAmount;
        }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount_redemption);

        textRedeemAmount  = (EditText) findViewById(R.id.txt_redeem_amount);
        maxRedemAmountView = (TextView)findViewById(R.id.txt_maxRedemAmt);

        // Both values are read once from MyApplication's current card and balance details, so
        // later changes there are not seen while the screen is open.
        maxRedemptionAmount = MyApplication.getMyApplication().getCurrentCard().getMaxRedemptionAmount();

        String rounded = String.valueOf(Utils.roundOffDecimalValueUpto2digits(MyApplication.getMyApplication().getBalanceDetails().getBankedRewards()));
        userBankedRewards = Float.parseFloat(rounded);
        // The message that mentions the card limit is chosen only when a nonzero limit is below
        // the balance, the same condition that picks the cap.
        if((maxRedemptionAmount != 0) && (maxRedemptionAmount < userBankedRewards)){
            ((TextView)findViewById(R.id.txt_amount_remaining)).setText(getString(R.string.str_redeem_amt_1, rounded));
        }else{
            ((TextView)findViewById(R.id.txt_amount_remaining)).setText(getString(R.string.str_redeem_amt_2, rounded));
        }


        textRedeemAmount.setSelection(textRedeemAmount.getText().toString().length());
        // Limits what can be typed to the pattern built from (10, 2); see
        // DecimalDigitsInputFilter.
        textRedeemAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10, 2) });


        dollarView = (View)findViewById(R.id.view_dollar);
            dollarView.setVisibility(View.VISIBLE);
            // Tapping the dollar sign view brings up the keypad for the amount field.
            dollarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.showKeypad(getBaseContext(), textRedeemAmount);
                }
            });


            textRedeemAmount.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(final Editable s) {

                }

                @Override
                public void beforeTextChanged(final CharSequence s,
                                              final int start, final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence inputText,
                                          final int start, final int lengthBefore, final int lengthAfter) {

                    // A lone dot cannot be parsed yet, so the error text and the button are left
                    // unchanged.
                    if ((inputText.toString().trim().startsWith(".")) && (inputText.length() == 1)) {
                        return;
                    }
                    try {

                        // Empty text clears the error and enables the button; onRedeemClick still
                        // ignores that state because it checks the length first.
                        if (inputText.length() > 0) {
                            float temp = (maxRedemptionAmount < userBankedRewards) && (maxRedemptionAmount != 0) ? maxRedemptionAmount : userBankedRewards;
                            String s = textRedeemAmount.getText().toString().trim();

                            // Zero, written as "0" or "0.00", disables the button with its own
                            // message before the cap check.
                            if (Float.parseFloat(s) == 0) {
                                ((TextView) findViewById(R.id.txt_error)).setText(R.string.err_amount_is_zero);
                                enableButton(false);
                                return;
                            }

                            if((Float.parseFloat(s)  > temp)){
                                ((TextView) findViewById(R.id.txt_error)).setText(getString(R.string.redeem_limit) + Utils.roundOffDecimalValueUpto2digits(temp) +" at a time." );
                                enableButton(false);
                                return;
                            }

                            ((TextView)findViewById(R.id.txt_error)).setText("");
                            enableButton(true);
                        }else{
                            ((TextView)findViewById(R.id.txt_error)).setText("");
                            enableButton(true);
                        }

                    } catch (Exception e) {
                        // Text that does not parse as a float ends up here, and the previous error
                        // text and button state stay as they were.
                        e.printStackTrace();
                    }

                }
            });

        // The watcher is already attached, so filling the field with the cap here runs it and sets
        // the error line and the button for the starting amount.
        double temp = (maxRedemptionAmount < userBankedRewards) && (maxRedemptionAmount != 0) ? maxRedemptionAmount : userBankedRewards;
        textRedeemAmount.setText(Utils.roundOffDecimalValueUpto2digits(temp));
        maxRedemAmountView.setText(getString(R.string.max_redem_amt,Utils.roundOffDecimalValueUpto2digits(temp)));

        // Moves the cursor to the end of the pre-filled amount; the earlier setSelection ran
        // before setText filled the field.
        textRedeemAmount.setSelection(textRedeemAmount.getText().length());

        // Toggles the soft keyboard with SHOW_IMPLICIT as the screen opens.
        toogleKeyBoard(false);

    }

    /**
     * A missing network shows the shared alert and stops. Otherwise the keypad is hidden, empty
     * text or a lone dot does nothing, and an amount that passes validate opens the confirmation
     * dialog.
     */
    public void onRedeemClick(View view){

        try {
            if (!Util.hasInternetAccess(AmountRedemptionActivity.this)) {
                Alert.showAlertView(AmountRedemptionActivity.this);
                return;
            }

            Util.hideKeypad(getApplicationContext(), view);

            if (textRedeemAmount.getText().length() > 0) {
                if(!textRedeemAmount.getText().toString().equals(".")){
                    if(validate()){
                        //call redeem function
                        showRedeemConfirmDialog(textRedeemAmount.getText().toString());
                        return;
                    }else{
                        return;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Either value of the flag makes the same toggleSoftInput call, so each call flips whether the
     * keyboard is shown.
     */
    public void toogleKeyBoard(boolean isFromNumberKeypad) {
        InputMethodManager input = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!isFromNumberKeypad) {
            if (input != null)
                input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            if (input != null) {
                input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        0);
            }
        }

    }


    /**
     * Judges each edit against the field's text as it was before the change. A dot is refused if
     * another one remains outside the edited range, edits ending at or before the dot pass, and
     * any other edit is refused once the existing text no longer matches the pattern.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // With (10, 2) this matches up to nine digits with an optional dot and at most one
            // fraction digit, or empty text, or a lone dot. Because it is tested on the text
            // before the edit, "12.5" still matches and accepts a digit typed at the end, giving
            // "12.55"; typing at the end after that is refused.
            mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Matcher matcher = mPattern.matcher(dest);
            // A dot is refused while the text outside the edited range already holds one.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            if (source.subSequence(start, end).toString().contains(".") && kept.contains(".")) {
                return "";
            }
            // Otherwise an edit ending at or before the dot is let through, so the whole-number
            // part can keep growing once a dot is typed. With no dot, indexOf gives -1 and this
            // never applies.
            if (dend - 1 < dest.toString().indexOf(".")) {

                return null;
            }
            // Reached for edits after the dot or when there is no dot; this refusal of text that
            // no longer matches is what stops a third fraction digit.
            if (!matcher.matches())
                return "";

            return null;
        }

    }
}
