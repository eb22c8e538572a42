/*
 * Shows one banner view, inflated from view_alert, on top of an activity's content and removes it
 * after the crouton_dismiss_time delay or when its close button is tapped. A static instance holds
 * the view, so repeated calls detach and re-add that first view and restart the timer.
 * clearAlertView drops the instance so the next call inflates afresh.
 */
package com.galberia.utilities;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;

import com.galberia.R;

public class Alert {

	private View alertView;

	private Handler handler;

	private static Alert alert;

	private Alert(View view) {
		this.alertView = view;
		this.handler = new Handler();
	}

	public static void clearAlertView(Activity activity) {
		if (alert != null) {
			alert = null;
		}
	}

	public static void showAlertView(Activity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.view_alert,
				null);
		if (alert == null) {
			alert = new Alert(view);
			alert.showAlert(activity);
		} else {
			alert.removeAlertView();
			alert.showAlert(activity);
		}
	}

	private void showAlert(Activity activity) {
		// A view that already has a parent is not added again, which is why showAlertView removes
		// it first.
		if (alertView != null && alertView.getParent() == null) {
			LayoutParams layoutParams = alertView.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new MarginLayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			}
			if (activity != null && !activity.isFinishing()) {
				activity.addContentView(alertView, layoutParams);

				Button button = (Button) alertView
						.findViewById(R.id.button_close);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							removeAlertView();
						}
					});
				}
				dismiss(activity);
			}
		}
	}

	private void dismiss(Activity activity) {
		if (handler != null) {
			// Cancelling the pending removal makes each show restart the full delay rather than
			// disappear early.
			if (removeCallbacks != null) {
				handler.removeCallbacks(removeCallbacks);
			}
			removeCallbacks = new Runnable() {

				@Override
				public void run() {
					removeAlertView();
				}
			};
			// The 3000 ms default applies only when no activity is given.
			long dismissTime = 3000;
			if (activity != null) {
				dismissTime = activity.getResources().getInteger(
						R.integer.crouton_dismiss_time);
			}
			handler.postDelayed(removeCallbacks, dismissTime);
		}
	}

	private Runnable removeCallbacks;

	private void removeAlertView() {
		if (alertView != null) {
			ViewGroup parent = (ViewGroup) alertView.getParent();
			if (parent != null) {
				parent.removeView(alertView);
			}
		}
	}
}
