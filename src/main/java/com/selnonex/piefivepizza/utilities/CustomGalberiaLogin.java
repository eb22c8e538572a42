/*
 * Replaces GalberiaLogin's progress dialog with the shared SpinKit spinner. Showing hides any
 * spinner already up and opens a new one, and dismissing hides it; failures in either are printed
 * rather than thrown.
 */
package com.selnonex.piefivepizza.utilities;

import android.app.ProgressDialog;
import android.content.Context;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.utilities.GalberiaLogin;

public class CustomGalberiaLogin extends GalberiaLogin{
	private ProgressDialog mProgressDialog ;
	public CustomGalberiaLogin(Context context) {
		super(context);
	}

	@Override
	public void dismissProgressDialog() {
		try {
				CustomSpinKitDialogUtility.hideSpinKitDialog();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * this method is used to show progress dialog
	 */
	@Override
	public void showProgressDialog(String tite, String msg, boolean iscancelable) {
		try {
			CustomSpinKitDialogUtility.hideSpinKitDialog();
			// The title and message are not used; only the cancellable flag reaches the spinner.
			CustomSpinKitDialogUtility.showSpinKitDialog(context, iscancelable,true);
		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

}
