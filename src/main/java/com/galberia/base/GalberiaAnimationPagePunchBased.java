/*
 * Records a punch on the current card and then animates a puncher stamping a hole in it.
 * onCheckinsLoaded works out which hole to punch and builds the card, falling-hole and puncher
 * views. It then either uploads a receipt image, whose url comes back by broadcast, or sends the
 * checkin request directly. A successful response starts a thread that waits for the layout flag
 * and posts layoutRunnable, which measures the views and sets up the puncher animations. When the
 * forward move ends, the hole is swapped and dropped, and the return move ends by opening the
 * feedback screen. Failed requests lead to error, retry or manual-barcode dialogs.
 */
package com.galberia.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.BaseAnimationActivity;
import com.galberia.R;
import com.galberia.amazon.AmazonUploadService;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GalberiaCheckinRequest;
import com.galberia.services.AsyncHandler;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaBaseCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GalberiaAnimationPagePunchBased extends BaseAnimationActivity {
	/**
	 * Distance in dp from the puncher's right edge to its punching point; setupPunchAnimations
	 * converts it to punchSizePx when computing travelX.
	 */
	protected float punchSizeDp = 35;
	protected int punchSizePx = 0;
	protected int holeSizeDp = 40, holeMarginDp = 10;
	protected View galberiaCardView = null;
	protected float density = 0f;
	protected TranslateAnimation puncherForwardAnimation = null, puncherReturnAnimation = null, holeFallAnimation = null;
	protected ImageView puncherImage = null, emptyHoleImage = null, fallingHoleImage = null;
	protected int screenWidth = 0, screenHeight = 0;
	protected int puncherWidth = 0;
	protected int[] puncherLocation = new int[2];
	/**
	 * Pixel distances the puncher moves left and up to put its punching point on the hole centre;
	 * both are set in setupPunchAnimations.
	 */
	protected int travelX = 0, travelY = 0;
	protected int[] cardLocation = new int[2];
	protected int holeSizePx = 0;
	protected int[] holeLocation = new int[2];
	protected int[] holeDimensions = new int[2];
	protected int holeCenterX = 0;
	protected int holeCenterY = 0;
	protected ProgressDialog progressDialog;
	/**
	 * Used both as the card view's punch position and as the view id looked up by findViewById in
	 * setupPunchAnimations.
	 */
	protected int punchIndex = 1;
	protected CheckinDetails checkinDetails;
	protected Dialogs dialogs;
	protected int[] cardWindowLocation = new int[2];
	protected int[] fallingHoleLocation = new int[2];
	protected int sideMargin;
	protected LinearLayout rootLayout = null;
	/**
	 * Set true by the global layout listener in performDefaultAction and polled by
	 * layoutWaitThread, so measurements wait until views have real sizes.
	 */
	protected Boolean layoutReady = false;
	protected Handler handler = null;
	protected LinearLayout.LayoutParams puncherLayoutParams = null;
	protected LinearLayout.LayoutParams holeLayoutParams = null;
	protected Card card;
	protected int punchCount = 0;
	protected String barcode, lastLatitude = "";
	protected int holeMarginPx = 0;
	/**
	 * Read by retryCheckins' onPostExecute, which finishes the activity instead of continuing when
	 * the screen went to the background meanwhile.
	 */
	protected boolean paused;
	/* Images */
	protected static String mediaUri;
	private static String imgurl;
	private BroadcastReceiver urlReceiver;
	/**
	 * Spins until the first layout pass sets layoutReady, then posts layoutRunnable on the
	 * main-thread handler with a 500 ms delay. A Thread can only be started once, so
	 * startLayoutWait must run at most once per activity instance.
	 */
	protected Thread layoutWaitThread = new Thread() {

		public void run() {
			while (layoutReady != true) {
			}
			handler.postDelayed(layoutRunnable, 500);
		}
	};

	/**
	 * Runs on the handler's thread, which is the main thread where performDefaultAction created
	 * the handler, so it may touch views.
	 */
	final Runnable layoutRunnable = new Runnable() {
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();
			setupPunchAnimations();
		}
	};

	/**
	 * Attached to the puncher's return animation, so its end is the last step: it stops pending
	 * layout work, finishes this activity and opens feedback for the stored checkin.
	 */
	protected AnimationListener feedbackListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			cancelAnimations();
			openFeedback(checkinDetails.getCheckinId(), checkinDetails.isFirstGalberia());
		}
	};

	/**
	 * Makes buildCheckinParams add the receipt url and amount only on its first call that finds a
	 * url.
	 */
	private boolean checkedin = false;

	/**
	 * Hides the falling hole once it has dropped to the bottom of the screen.
	 */
	private AnimationListener holeAnimationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			fallingHoleImage.setVisibility(View.GONE);
		}
	};
	/**
	 * Ends the forward stroke: plays the punch sound if one is loaded, shows the empty hole,
	 * starts the hole drop, then attaches the return animation.
	 */
	protected AnimationListener puncherInListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// play sound
			if (soundId != 0) {
				soundPlayer.playSound(soundId);
			}

			setExtraGalberia();
			startHoleAnimation();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				if (!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
			puncherImage.setAnimation(puncherReturnAnimation);
		}
	};

	/**
	 * Builds the params and queues the checkin request. The progress dialog is shown only when
	 * asked, and onScanSuccess passes false.
	 */
	private void createCheckinRequest(boolean ispgDisplay) {
		if (ispgDisplay) {
			showProgressDialog("", getString(R.string.str_please_wait), false);
		}
		Response.Listener<CheckinDetails> responseListner = new Response.Listener<CheckinDetails>() {
			@Override
			public void onResponse(CheckinDetails response) {
				// remove the progress dialog
				dismissProgressDialog();
				// A null response or a false creation status ends here with no dialog and no
				// animation.
				if (response == null || !response.getCreationStatus()) {
					return;
				}
				checkinDetails = response;
				// Send Firebase Analytics.
				Bundle bundle = new Bundle();
				bundle.putString(getString(R.string.ga_event_Checkin), getString(R.string.ga_action_CheckinSuccess));
				Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_CardGalberiaAnimation), bundle);
				// update current user with last checkin details if user goes
				// back to Home
				GalberiaApplication.getAppliation().getCurrentUser().setLastCheckinDetails(response);
				// checkinDetails must be set before the animations can end, because
				// feedbackListener reads its id and first-punch flag.
				startLayoutWait();
			}
		};

		// Error listner for request
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();

				// Send Firebase Analytics.
				Bundle bundle = new Bundle();
				bundle.putString(getString(R.string.ga_event_Checkin), getString(R.string.ga_action_CheckinFailure));
				Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_CardGalberiaAnimation), bundle);

				String errorMsg = new CustomVolleyError(error).getErrorMessage();
				// check for empty message
				if (TextUtils.isEmpty(errorMsg)) {
					showErrorDialog(getString(R.string.str_unableToConnect));
					return;
				}

				try {
					// 416 offers a retry, 406 asks for a manual barcode and any other code shows
					// the message. If networkResponse is missing, the exception path below shows
					// the message instead.
					if (error.networkResponse.statusCode == 416) {
						// Re-Checkin option.
						showRetryMsg(Util.removeMessageBraces(errorMsg));
					} else if (error.networkResponse.statusCode == 406) {
						// prompt the user to enter the barcode manually
						AlertDialog.Builder builder = new AlertDialog.Builder(GalberiaAnimationPagePunchBased.this);
						builder.setTitle(getString(R.string.str_Error));
						builder.setMessage(getString(R.string.str_barcode_manually));
						builder.setCancelable(false);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Opens the manual barcode screen with request code 7004; "Need
								// help" instead opens email and closes this screen.
								startActivityForResult(new Intent(getString(R.string.INTENT_MANUAL_BARCODE)),
										7004);
							}
						}).setNegativeButton(getString(R.string.str_need_help), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Util.startEmailActivity(GalberiaAnimationPagePunchBased.this);
								GalberiaAnimationPagePunchBased.this.finish();
							}
						});
						builder.create().show();
					}
					else {
						// Other error during checkin call
						showErrorDialog(Util.removeMessageBraces(errorMsg));
					}
				} catch (Exception e) {
					if (!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
					showErrorDialog(Util.removeMessageBraces(errorMsg));
				}
			}
		};

		// create the params for the request
		Map<String, String> params = buildCheckinParams();
		// Without internet access no request is queued and no callback fires.
		if (Util.hasInternetAccess(GalberiaAnimationPagePunchBased.this)) {
			GalberiaCheckinRequest<CheckinDetails> request = new GalberiaCheckinRequest<CheckinDetails>(
					GalberiaAnimationPagePunchBased.this, params, responseListner, errorListener,
					String.valueOf(System.currentTimeMillis()));
			MyVolley.getRequestQueue().add(request);
		}
	}

	/**
	 * Null values are skipped, so the key is left out of the request instead of being sent empty.
	 */
	private void putParamInMap(String key, String value, Map<String, String> params) {
		if (value != null) {
			params.put(key, value);
		}
	}

	// Retry Checkin.
	private void retryCheckins() {
		new AsyncHandler(this, new AsyncHandler.AsyncListner() {
			private Location mLocation = null;

			@Override
			public void onPreExecute() {

			}

			@Override
			public void doBackgroundTask(Object[] dataObjects) {
				// Polls the location every 3 seconds until its latitude string differs from
				// lastLatitude or more than 5 whole seconds have passed. With no change that means
				// checks at about 0, 3 and 6 seconds, and the third one breaks because 6 > 5.
				long startTime = System.currentTimeMillis();

				// Get the current location
				mLocation = getCurrentLocation();
				Location location = mLocation;
				if (location == null)
					return;

				// wait for location to get updated
				while (true) {
					String latitude = String.valueOf(location.getLatitude());
					long elapsedTime = System.currentTimeMillis() - startTime;
					elapsedTime = elapsedTime / 1000;
					// check if latitude has been updated
					if (lastLatitude.compareTo(latitude) != 0 || elapsedTime > 5)
						break;

					// wait for some time
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						if (!GalberiaApplication.getAppliation().isRelease())
							e.printStackTrace();
					}
				}
			}

			@Override
			public void onPostExecute() {
				// Outcome order: a paused screen just finishes, a missing location offers another
				// retry, otherwise the checkin is sent again.
				if (paused) {
					finish();
				} else if (mLocation == null) {
					showRetryMsg(getString(R.string.str_UnableToDetermineLocation));
				} else {
					onScanSuccess();
				}
			}
		}).execute();
	}

	// set Empty hole image to be view after animation of puncher occurs
	private void setExtraGalberia() {

		// emptyHoleImage is only found in setupPunchAnimations, so this must run after it, as it
		// does from the puncher's end listener.
		Drawable galberia = getResources().getDrawable(R.drawable.card_hole_empty);
		emptyHoleImage.setImageDrawable(galberia);
		emptyHoleImage.invalidate();

	}

	// Called on a successful scan; sends the checkin request.
	@Override
	protected void onScanSuccess() {
		createCheckinRequest(false);
	}

	@Override
	protected void onCheckinsLoaded(ArrayList<CheckinDetails> checkins) {
		// Number of checkins loaded
		if (checkins != null)
			punchCount = checkins.size();

		// process the number of checkins
		punchIndex = punchCount % card.getRequiredPunches();

		// The views must exist before any request is sent, because the success path later measures
		// them.
		buildViews();

		if (galberiaApplication.getValidationType() == Card.ValidationType.IMAGE) {
			uploadImage();
		} else {
			onScanSuccess();
		}
	}

	protected void startHoleAnimation() {
		fallingHoleImage.bringToFront();

		// Offsets that put the falling hole's centre on the punched hole's centre. For example,
		// holeCenterX 300, holeSizePx 80 and fallingHoleLocation[0] 200 give 300 - (40 + 200) =
		// 60.
		int holeXDiff = (holeCenterX - (holeSizePx / 2 + fallingHoleLocation[0]));
		int holeYDiff = (holeCenterY - (holeSizePx / 2 + fallingHoleLocation[1]));

		// All types are absolute pixels. X stays at holeXDiff while Y moves from the hole's
		// position down by the distance to the screen bottom, over 3 seconds at constant speed.
		holeFallAnimation = new TranslateAnimation(0, holeXDiff, 0, holeXDiff, 0, holeYDiff, 0,
				(screenHeight - fallingHoleLocation[1]));
		holeFallAnimation.setInterpolator(new LinearInterpolator());
		holeFallAnimation.setDuration(3000);
		holeFallAnimation.setAnimationListener(holeAnimationListener);
		fallingHoleImage.startAnimation(holeFallAnimation);
	}

	public void enterBarcodeManually() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_enter_barcode);
		dialog.setTitle(getString(R.string.str_enter_barcode));
		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		final EditText editTextBarcode = (EditText) dialog.findViewById(R.id.editTextBarcode);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate empty value
				if (TextUtils.isEmpty(editTextBarcode.getText().toString())) {
					Util.showAlert(GalberiaAnimationPagePunchBased.this, getString(R.string.str_Error),
							getString(R.string.str_error_empty_edittext));
				} else {
					dialog.dismiss();
					barcode = editTextBarcode.getText().toString();
					onScanSuccess();
				}
			}
		});

		View btnCancel = dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

	@Override
	protected boolean finishOnAuthFail() {
		// Returns true to the base class, so this screen finishes when authentication fails.
		return true;
	}

	// Override to pass in any local fields to the checkin request.
	protected Map<String, String> buildCheckinParams() {
		Map<String, String> params = new HashMap<String, String>();

		// Add the latitude and longitude
		Location location = getCurrentLocation();
		if (location != null) {
			// The reported accuracy is scaled by 1.09 and truncated, so 20.0 m is sent as 21.
			int accuracy = (int) (location.getAccuracy() * 1.09f);
			putParamInMap("latitude", String.valueOf(location.getLatitude()), params);
			putParamInMap("longitude", String.valueOf(location.getLongitude()), params);
			putParamInMap("gps_accuracy", String.valueOf(accuracy), params);
		}

		if (GalberiaApplication.getAppliation().getValidationType() == Card.ValidationType.IMAGE) {
			// add parameters for image validation
			Float priceVal = Float.parseFloat(getSharedPreferences("current_user", MODE_PRIVATE).getString(getString(R.string.price), "-1.0"));
			int locationId = getSharedPreferences("current_user", MODE_PRIVATE).getInt(getString(R.string.location_id), -1);
			// Image validation sends a fixed "0" for business and card ids, with the location id
			// from prefs or -1.
			putParamInMap("business_id", Integer.toString(0), params);
			putParamInMap("card_id", Integer.toString(0), params);

			putParamInMap("location_id", String.valueOf(locationId), params);

			// read the receipt image url from shared preferences and keep it
			// in the static variable
			String receipt_image_url = getSharedPreferences("current_user", MODE_PRIVATE)
					.getString(getString(R.string.receipt_image_url), null);
			imgurl = receipt_image_url;
			if (imgurl != null && !checkedin) {
				putParamInMap("receipt_url", imgurl, params);
				putParamInMap("receipt_amount", String.valueOf(priceVal), params);
				checkedin = true;
			}

		} else {
			// scan based
			putParamInMap("bar_code", GalberiaApplication.getAppliation().getBarCode(), params);
			// Barcode checkins send the application's barcode and whether it was typed in by hand.
			putParamInMap("manual", String.valueOf(manualEntry), params);
		}
		return params;
	}

	// Get the location of the phone
	protected Location getCurrentLocation() {
		return GalberiaApplication.getAppliation().getLocation();
	}

	/**
	 * Needs a completed layout: the widths and screen locations read here are zero before it,
	 * which is why only layoutRunnable calls this.
	 */
	protected void setupPunchAnimations() {
		// get the location of the falling hole on the screen
		fallingHoleImage.getLocationOnScreen(fallingHoleLocation);
		// get the hole and puncher hole image
		emptyHoleImage = (ImageView) findViewById(punchIndex);

		holeDimensions[0] = Math.round(emptyHoleImage.getWidth());
		holeDimensions[1] = Math.round(emptyHoleImage.getHeight());

		emptyHoleImage.getLocationOnScreen(holeLocation);

		// get the card's location on screen
		galberiaCardView.getLocationOnScreen(cardWindowLocation);

		// get the puncher size and location
		puncherWidth = puncherImage.getWidth();
		puncherImage.getLocationOnScreen(puncherLocation);

		puncherImage.getLayoutParams();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) puncherImage.getLayoutParams();

		// get the card's location on screen
		galberiaCardView.getLocationOnScreen(cardLocation);

		// The on-screen position and size of each view are read from the layout here, and only
		// punchSizePx is converted from dp.
		punchSizePx = Math.round(punchSizeDp * density);

		holeCenterX = holeLocation[0] + holeDimensions[0] / 2;
		holeCenterY = holeLocation[1] + holeDimensions[1] / 2;

		// Horizontal travel takes the puncher's right edge, moves back by the punch size and
		// subtracts the hole centre. For example, x 100, width 200, punchSizePx 70 and hole centre
		// 150 give 100 + 200 - 70 - 150 = 80. Vertical travel brings the puncher's top onto the
		// hole centre.
		travelX = (puncherLocation[0] + puncherWidth) - punchSizePx - holeCenterX;
		travelY = puncherLocation[1] - holeCenterY;

		// The falling hole stayed INVISIBLE until now so it kept its place in the layout and its
		// location could be read above.
		fallingHoleImage.setVisibility(View.GONE);

		// animate puncher forwards
		puncherForwardAnimation = new TranslateAnimation(0, 0, 0, -travelX, 0, 0, 0, -travelY);

		puncherForwardAnimation.setInterpolator(new LinearInterpolator());
		puncherForwardAnimation.setDuration(3000);
		puncherForwardAnimation.setAnimationListener(puncherInListener);
		puncherImage.setAnimation(puncherForwardAnimation);

		// The exact reverse of the forward move, attached only when the forward move ends.
		puncherReturnAnimation = new TranslateAnimation(0, -travelX, 0, 0, 0, -travelY, 0, 0);
		puncherReturnAnimation.setInterpolator(new LinearInterpolator());
		puncherReturnAnimation.setDuration(3000);
		puncherReturnAnimation.setAnimationListener(feedbackListener);
	}

	protected void buildViews() {
		//Build Punch Hole view to insert into the Layout
		GalberiaBaseCardView galberiaBaseCardView = new GalberiaBaseCardView(this);
		galberiaCardView  = galberiaBaseCardView.getGalberiaCardView(punchIndex);
		
		// create layout params for hole
		holeSizePx = Math.round(holeSizeDp * density);
		holeMarginPx = Math.round(holeMarginDp * density);
		holeLayoutParams = new LinearLayout.LayoutParams(holeSizePx, holeSizePx);
		holeLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;

		// create falling hole image
		fallingHoleImage = new ImageView(this);
		Drawable galberia = getResources().getDrawable(R.drawable.card_hole_falling);
		fallingHoleImage.setImageDrawable(galberia);

		int puncherHeight = Math.round(180 * density);

		sideMargin = Math.round(60 * density);

		// create the layout params
		puncherLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				(int) (300 * density));

		puncherLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		// create puncher image
		puncherImage = new ImageView(this);
		puncherImage.setImageResource(R.drawable.puncher);

		// The card spans the screen width minus 60 dp and is as tall as puncherHeight (180 dp).
		LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(screenWidth - sideMargin,
				puncherHeight);
		int puncherMargin = screenHeight;
		// The top margin centres the card vertically. The bottom margin is whatever is left below
		// the card, less 130 dp. At density 2 on a 1920 px screen, that gives a top of (1920 -
		// 360) / 2 = 780 and a bottom of 1920 - 1140 - 260 = 520.
		int topMargin = (screenHeight - puncherHeight) / 2;
		puncherMargin -= (((screenHeight - puncherHeight) / 2) + puncherHeight);
		puncherMargin -= 130 * density;

		// set the card margins
		cardLayoutParams.setMargins(holeMarginPx, topMargin, holeMarginPx, puncherMargin);

		cardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		galberiaCardView.setLayoutParams(cardLayoutParams);

		// Views are added as card, falling hole, then puncher, which fixes their order inside
		// rootLayout.
		rootLayout.addView(galberiaCardView);
		rootLayout.addView(fallingHoleImage, holeLayoutParams);
		rootLayout.addView(puncherImage, puncherLayoutParams);
		fallingHoleImage.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is in performDefaultAction, including the window feature request, which
		// Android requires before setContentView.
		performDefaultAction();
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only if uploadImage ran, so it is unregistered only then.
		if (urlReceiver != null)
			unregisterReceiver(urlReceiver);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Losing internet while paused closes the screen. The paused flag is read later by the
		// retry flow.
		if (!Util.hasInternetAccess(GalberiaAnimationPagePunchBased.this))
			finish();

		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning without internet sends the user back home.
		if (!Util.hasInternetAccess(GalberiaAnimationPagePunchBased.this)) {
			startHomeActivity();
			finish();
		}

		paused = false;
	}

	/**
	 * Stops the wait thread and removes any pending layoutRunnable, so measurement and animation
	 * setup can't run after finish.
	 */
	protected void cancelAnimations() {
		if (layoutWaitThread.isAlive()) {
			layoutWaitThread.interrupt();
		}
		handler.removeCallbacks((layoutRunnable));
		finish();
	}

	protected void performDefaultAction() {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogs = new Dialogs(this);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		card = GalberiaApplication.getAppliation().getCurrentCard();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		handler = new Handler();
		//Create a Linear Layout to hold whole UI components of the Activity
		rootLayout = (LinearLayout) (getLayoutInflater().inflate(R.layout.galberia_animation_layout, null));
		// Fires on every layout pass. Only the first matters, since the flag is never reset.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layoutReady = true;
			}
		});
		this.setContentView(rootLayout);
		GalberiaApplication.getAppliation().getBarCode();

		// Reset here; onCheckinsLoaded sets the real index later.
		punchIndex = 0;
		// Check for internet
		if (!Util.hasInternetAccess(GalberiaAnimationPagePunchBased.this)) {
			// Exits before mediaUri is read, so an offline start never reaches the upload path.
			finish(); // just back to the Home screen
			return;
		}

		// Local image location later handed to the upload service by startUploadService.
		mediaUri = getSharedPreferences("current_user", MODE_PRIVATE).getString(getString(R.string.image), null);
	}

	protected void showErrorDialog(String message) {
		// OK leaves for the home screen and closes this one; cancel does nothing.
		dialogs.showDialog("Error", message, false, new Dialogs.DialogListner() {

			@Override
			public void onOkListner(String data) {
				startHomeActivity();
				finish();
			}

			@Override
			public void onCancelListner() {

			}
		});
	}

	/**
	 * Called once, from the checkin success path.
	 */
	protected void startLayoutWait() {
		layoutWaitThread.start();
	}

	protected void openFeedback(String checkinId, Boolean isFirstPunch) {
		// CLEAR_TOP with the checkin id, the first-punch flag and a request to check referrals.
		Intent intent = new Intent(getApplicationContext().getString(R.string.INTENT_GALBERIA_FEEDBACK));
		intent.putExtra("EXTRA_Checkin_Id", checkinId);
		intent.putExtra("EXTRA_Is_First_Galberia", isFirstPunch);
		intent.putExtra("EXTRA_Check_Referrals", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void showRetryMsg(String message) {
		// A new Dialogs is built on each call. Retry re-reads the location and resends the
		// checkin; cancel goes home.
		dialogs = new Dialogs(this);
		dialogs.showDialog("Error", message, true, "Retry", new Dialogs.DialogListner() {
			@Override
			public void onOkListner(String data) {
				retryCheckins();
			}

			@Override
			public void onCancelListner() {
				// just finish the activity as manual entry is not available
				startHomeActivity();
				finish();
			}
		});

	}

	// Redirects to Galberia home screen.
	public void startHomeActivity() {
		// CLEAR_TOP removes the screens stacked above home.
		Intent intent = new Intent(getString(R.string.INTENT_HOME));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	protected void startUploadService() {
		Intent intent = new Intent(this, AmazonUploadService.class);

		String checkinId = null;
		// The current user's id is sent under the checkin-id key, together with the media uri and
		// the image-upload flag.
		checkinId = galberiaApplication.getCurrentUser().getUserId();
		intent.putExtra(getString(R.string.s3_checkin_id), checkinId);
		intent.putExtra(getString(R.string.media_uri), mediaUri);
		intent.putExtra(getString(R.string.bool_image_upload), true);
		startService(intent);
	}

	protected void uploadImage() {
		showProgressDialog("", getString(R.string.uploading_image), false);
		// AmazonUploadService answers with the uploaded receipt's url, which buildCheckinParams reads from the prefs.
		urlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				if (intent.getBooleanExtra(getString(R.string.bool_procced_checkin), false)) {
					getSharedPreferences("current_user", MODE_PRIVATE).edit().putString(getString(R.string.receipt_image_url),
							intent.getStringExtra(getString(R.string.receipt_image_url))).commit();
					onScanSuccess();
				} else {
					showErrorDialog(getString(R.string.str_unableToConnect));
				}
			}
		};
		registerReceiver(urlReceiver, new IntentFilter(getString(R.string.url_receiver_action)));
		startUploadService();
	}
}
