/*
 * Accepts a purchase amount from a dialog before the receipt-photo step. The amount passes only
 * when it is non-empty, a card is loaded and the amount is at least the card's minimum check-in
 * amount; for example, "12.5" against "10" passes.
 */
package com.galberia;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

class BaseRewardsActivity$5 implements DialogInterface.OnClickListener {
	EditText amountField;
	BaseRewardsActivity activity;
	Intent originalIntent;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Checking for value
		String amountvalue = amountField.getText().toString();
		try {
			 if(!amountvalue.equals("") && activity.card !=null && Float.parseFloat(amountvalue) >= Float.parseFloat(
                     activity.card.getMinCheckinAmt())) {
                 dialog.dismiss();
                 // Hands the typed amount to the receipt flow, which stores it as the price, then
                 // locks the field so it cannot be changed.
                 activity.resultImageScan(originalIntent, amountvalue);

                 amountField.setFocusable(false);
                 amountField.setEnabled(false);
             } else{
                 Toast.makeText(activity.mAppState, activity.getString(R.string.valid_amt) + " " + (activity.card != null ? activity.card.getMinCheckinAmt() : "") , Toast.LENGTH_SHORT).show();
             }
		} catch (Exception e) {
            // A non-numeric amount or minimum makes parseFloat throw; the same toast as the
            // rejection branch is shown here.
            Toast.makeText(activity.mAppState, activity.getString(R.string.valid_amt) + " " + (activity.card != null ? activity.card.getMinCheckinAmt() : ""), Toast.LENGTH_SHORT).show();
		}
	}
}
