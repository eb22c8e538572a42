/*
 * Runs a caller's background work through AsyncTask, with optional loading dialog handling around
 * it. The listener's doBackgroundTask gets the execute() arguments on the worker thread, and its
 * onPreExecute and onPostExecute are called from the task's UI-thread hooks. Which dialog is used
 * comes from the R.bool.showSpinkitDialog resource, read in every constructor: either the spin-kit
 * dialog from CustomSpinKitDialogUtility or a native ProgressDialog kept in mProgressDialog. Every
 * show path first dismisses any current dialog, and the dialog is also dismissed on completion and
 * on cancel.
 */
package com.galberia.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;

public class AsyncHandler extends AsyncTask<Object, Void, Void> {
	/**
	 * Callbacks the caller supplies; doBackgroundTask runs off the UI thread, the other two run on
	 * it.
	 */
	public interface AsyncListner {
		void onPreExecute();

		void onPostExecute();

		void doBackgroundTask(Object... params);
	}

	

	/**
	 * Picks the dialog kind for both showing and dismissing, so both paths always agree on the
	 * kind.
	 */
	boolean showSpinkitDialog = false;

	private Context currentContext = null;
	private ProgressDialog mProgressDialog = null;
	private boolean showProgressDialog = true;
	private AsyncListner bgListner;
	private String mMessageProgressDialog = "";

	/**
	 * With no message, no dialog is shown before the work starts.
	 */
	public AsyncHandler(Context context, AsyncListner listner) {
		currentContext = context;
		showSpinkitDialog = currentContext.getResources().getBoolean(
				R.bool.showSpinkitDialog);
		bgListner = listner;
		showProgressDialog = false;
	}

	/**
	 * Always shows a dialog with the given message before the work starts.
	 */
	public AsyncHandler(Context context, String message, AsyncListner listner) {
		currentContext = context;
		
		showSpinkitDialog = currentContext.getResources().getBoolean(
				R.bool.showSpinkitDialog);
		bgListner = listner;
		showProgressDialog = true;
		mMessageProgressDialog = message;
	}

	/**
	 * The message is only used when showProgressDialog is true.
	 */
	public AsyncHandler(Context context, String message,
			boolean showProgressDialog, AsyncListner listner) {
		this.currentContext = context;
		
		this.showSpinkitDialog = currentContext.getResources().getBoolean(
				R.bool.showSpinkitDialog);
		this.bgListner = listner;
		this.showProgressDialog = showProgressDialog;
		mMessageProgressDialog = message;
	}

	/**
	 * Hides the kind of dialog that the resource flag selects. In the spin-kit branch the hide
	 * call is made even if nothing is showing. Errors are printed only in non-release builds.
	 */
	protected void dismissProgressDialog() {
		try {
			if (showSpinkitDialog) {
				CustomSpinKitDialogUtility.hideSpinKitDialog();
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception ex) {
			if (!GalberiaApplication.getAppliation().isRelease())
				ex.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		bgListner.doBackgroundTask(params);
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissProgressDialog();
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// The listener's onPostExecute is skipped for a cancelled task; onCancelled dismisses
			// the dialog in that case.
			if (!isCancelled()) {
				dismissProgressDialog();			
				bgListner.onPostExecute();
			}
		} catch (Exception ex) {
			if (!GalberiaApplication.getAppliation().isRelease())
				ex.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		// Clears any dialog still on screen, so that only one is shown at a time.
		dismissProgressDialog();		
		// Exceptions from showing the dialog or from the listener's onPreExecute are dropped
		// without logging, and the background work still runs.
		try {
			if (showProgressDialog) {				
				// Empty title, and the user can't cancel the dialog.
				showProgressDialog("", mMessageProgressDialog, false);
			}
			bgListner.onPreExecute();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	protected void showNativeProgressDialog(String title, String message,
			boolean isCancelable) {
		dismissProgressDialog();
		try {
			// Shows an indeterminate dialog; the reference is kept so that dismissProgressDialog
			// can close it later.
			mProgressDialog = ProgressDialog.show(currentContext, title,
					message, true, isCancelable);
		} catch (Exception ex) {
			if (!GalberiaApplication.getAppliation().isRelease())
				ex.printStackTrace();
		}
	}

	protected void showProgressDialog(String title, String message,
			boolean isCancelable) {
		if (showSpinkitDialog) {
			showSpinkitProgressDialog(title, message, isCancelable);
		} else {
			showNativeProgressDialog(title, message, isCancelable);
		}
	}

	protected void showSpinkitProgressDialog(String title, String message,
			boolean isCancelable) {
		dismissProgressDialog();
		// The spin-kit dialog gets no title or message, so those arguments are unused on this
		// path.
		CustomSpinKitDialogUtility.showSpinKitDialog(currentContext,
				isCancelable, true);
	}
}
