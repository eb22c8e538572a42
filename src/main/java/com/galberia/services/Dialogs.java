package com.galberia.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert dialogs: a message with an OK button, or a titled message whose OK (and optional
 * cancel) button is reported to a DialogListner.
 */
public class Dialogs {

	/**
	 * onOkListner gets the dialog's message; onCancelListner runs on the cancel button and when a
	 * cancelable dialog is dismissed with back.
	 */
	public interface DialogListner {
		void onOkListner(String data);

		void onCancelListner();
	}

	protected Context context;

	public Dialogs(Context context) {
		this.context = context;
	}

	/**
	 * Message only, with an OK button that closes it.
	 */
	public void showDialog(String message) {
		showDialog(message, null);
	}

	/**
	 * Message and title (the title is left out when null), with an OK button that closes it.
	 */
	public void showDialog(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * OK and, when showCancel is true, a cancel button, with the platform's labels.
	 */
	public void showDialog(String title, String message, boolean showCancel, DialogListner listener) {
		showDialog(title, message, showCancel, null, null, listener);
	}

	/**
	 * As above with okText on the OK button.
	 */
	public void showDialog(String title, String message, boolean showCancel, String okText,
			DialogListner listener) {
		showDialog(title, message, showCancel, okText, null, listener);
	}

	/**
	 * Empty or null button texts fall back to the platform's OK and Cancel. Without showCancel the
	 * dialog has no cancel button and cannot be dismissed with back, so it ends through OK.
	 */
	public void showDialog(String title, final String message, boolean showCancel, String okText,
			String cancelText, final DialogListner listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(showCancel);
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.onOkListner(message);
			}
		};
		if (okText == null || okText.length() == 0)
			builder.setPositiveButton(android.R.string.ok, okClick);
		else
			builder.setPositiveButton(okText, okClick);
		if (showCancel) {
			DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
			if (cancelText == null || cancelText.length() == 0)
				builder.setNegativeButton(android.R.string.cancel, cancelClick);
			else
				builder.setNegativeButton(cancelText, cancelClick);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null)
						listener.onCancelListner();
				}
			});
		}
		builder.create().show();
	}
}
