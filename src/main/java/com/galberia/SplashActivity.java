/*
 * Drives the app's launch screen from device verification to the first real screen. onCreate
 * either waits for the DeviceRootDetector callbacks or starts the session at once; startSession
 * then checks connectivity and calls setupSplashScreen, which may ask for phone-state permission
 * before loadCardAndProceed. The card response leads to launchHomeActivity, either directly or
 * through fetchVersionNotes, and proceedAfterChecks picks the details-edit or home screen. Card
 * loading is gated by verificationPassed and runs at most once because of cardLoadStarted. The two
 * held Volley requests are cancelled on back press and on destroy.
 */
package com.galberia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.constants.Constants;
import com.galberia.models.Card;
import com.galberia.models.RedeemableItem;
import com.galberia.models.User;
import com.galberia.models.Version_Notes;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.CardAccountsRequest;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GetUserRequest;
import com.galberia.requests.VersionRequest;
import com.galberia.services.BackgroundServiceUpdateUser;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.Alert;
import com.galberia.utilities.DeviceRootDetector;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends ConfigCheckActivity implements GalberiaPermissions.PermissionCallbacks, DeviceRootDetector.RootResultCallBack {
	/**
	 * Request code for the phone-state prompt; onRequestPermissionsResult forwards only results
	 * carrying this code to GalberiaPermissions.
	 */
	private static final int READ_PHONE_STATE_PERMISSION = 121;
	/**
	 * Any result coming back with this code closes the splash in onActivityResult, whatever its
	 * result code.
	 */
	private static final int FORCE_UPGRADE_REQUEST_CODE = 2012;
	/**
	 * Extra key under which the version note text is handed to the force-upgrade screen.
	 */
	private static final String EXTRA_Version_Note = "EXTRA_Version_Note";

	/**
	 * Shared loader, used here only to prefetch redeemable images into its caches.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * First card of the most recent card response, set only by the card success listener.
	 */
	protected Card card = null;
	/**
	 * Kept so cancelRequests can stop it; refreshUserAndLoadCard replaces it when it sends the
	 * card request after a user refresh.
	 */
	protected CardAccountsRequest<ArrayList<Card>> cardAccountsRequest;
	protected VersionRequest<Version_Notes> versionRequest;
	/**
	 * Deep-link values are read from the launch intent in setupSplashScreen and forwarded by
	 * openHomeScreen only when fromDeepLinking is true.
	 */
	protected String deepLink = null;
	protected boolean fromDeepLinking = false;
	/**
	 * Set once the root check passes, or is allowed to continue, or device verification is turned
	 * off; onPermissionsGranted and onResume do nothing until then, so no card load can start
	 * before the check.
	 */
	protected boolean verificationPassed;
	/**
	 * Never reset, so loadCardAndProceed sends at most one card request per activity instance.
	 */
	private boolean cardLoadStarted;

	/**
	 * Takes a SHA digest of each signing certificate, Base64-encodes it and writes it to the error
	 * log under "KeyHash:". Lookup and algorithm failures are swallowed, and nothing is returned
	 * or stored.
	 */
	private void createProductionKey() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("KeyHash:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e1) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Waits permission_dialog_delay milliseconds on the main thread. If onPermissionsDenied
	 * earlier saved the never-ask-again flag, it shows the settings dialog rather than the system
	 * prompt.
	 */
	protected void requestPhoneStatePermission() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (DeviceResourceHandler.getInstance(SplashActivity.this).getBooleanFromSharedPref(Constants.PHONE_STATE_PERMISSION_DENIED, Boolean.FALSE)) {
					showNeverAskPhonePermissionSettingDialog();
				} else {
					requestPermission(READ_PHONE_STATE_PERMISSION, Manifest.permission.READ_PHONE_STATE);
				}
			}
		}, getResources().getInteger(R.integer.permission_dialog_delay));
	}

	/**
	 * Cancels only requests that exist and are not already cancelled. The user request queued by
	 * refreshUserAndLoadCard is not held in a field, so this does not reach it.
	 */
	protected void cancelRequests() {
		if (cardAccountsRequest != null && !cardAccountsRequest.isCanceled()) {
			cardAccountsRequest.cancel();
		}
		if (versionRequest != null && !versionRequest.isCanceled()) {
			versionRequest.cancel();
		}
	}

	/**
	 * Asked afresh on each call, so startSession, setupSplashScreen, onResume and the card error
	 * listener can each see a different answer.
	 */
	protected boolean hasInternetConnection() {
		if (!Util.hasInternetAccess(SplashActivity.this)) {
			return false;
		}
		return true;
	}

	/**
	 * launchHomeActivity ends here, so every successful launch path leaves the splash through this
	 * method.
	 */
	protected void proceedAfterChecks() {
		// A user flagged by isUserNotExist is sent to the details edit screen. A flagged user who
		// is neither an Fb nor a Galberia user is not navigated anywhere.
		if (GalberiaApplication.getAppliation().getCurrentUser() != null && GalberiaApplication.getAppliation().isUserNotExist(GalberiaApplication.getAppliation().getCurrentUser())) {
			// The Fb check comes first, so a user who is both an Fb and a Galberia user takes the
			// Fb path; that branch does not call finish here.
			if (GalberiaApplication.getAppliation().getCurrentUser().isFbUser()) {
				performEditFacebookDetailActivityLaunch(8888);
			} else if (GalberiaApplication.getAppliation().getCurrentUser().isGalberiaUser()) {
				startActivity(new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS)));
				finish();
			}
		} else {
			openHomeScreen();
		}
	}

	/**
	 * Every outcome that is not a forced upgrade ends in the same step: in a valid environment it
	 * continues to launchHomeActivity, otherwise it shows the invalid production endpoint dialog
	 * and does not navigate.
	 */
	protected void fetchVersionNotes() {
		Response.Listener<Version_Notes> successListener = new Response.Listener<Version_Notes>() {

			@Override
			public void onResponse(Version_Notes response) {
				try {
					if (response != null) {
						// A popup style either blocks on a dialog whose OK continues the launch,
						// or, for a forced upgrade, sends an analytics event and opens the upgrade
						// screen through an intent action.
						if (response.getNotificationStyle().equals(getString(R.string.popup))) {
							if (!response.isForceUpgrade()) {
								showUpdateDialog(response.getVersionNote(), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (Util.isValidEnvironment(SplashActivity.this)) {
											launchHomeActivity();
										} else {
											Util.showInvalidProductionEndPointDialog(SplashActivity.this);
										}
									}
								});
							} else {
								Bundle bundle = new Bundle();
								bundle.putString(getString(R.string.ga_event_ForceUpdate), getString(R.string.ga_action_ForceUpdate));
								Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Splash), bundle);
								// The launch waits for this screen's result; onActivityResult then
								// closes the splash instead of continuing.
								startActivityForResult(new Intent(getString(R.string.INTENT_FORCE_UPGRADE)).putExtra(EXTRA_Version_Note, response.getVersionNote())
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), FORCE_UPGRADE_REQUEST_CODE);
							}
						} else {
							// Any other style always posts a notification first. A forced upgrade
							// then opens ForceUpgradeActivity by class, and otherwise the launch
							// continues.
							showUpdateNotification(response.getVersionNote());
							if (response.isForceUpgrade()) {
								startActivityForResult(new Intent(SplashActivity.this, ForceUpgradeActivity.class).putExtra(EXTRA_Version_Note, response.getVersionNote())
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), FORCE_UPGRADE_REQUEST_CODE);
								return;
							} else {
								if (Util.isValidEnvironment(SplashActivity.this)) {
									launchHomeActivity();
								} else {
									Util.showInvalidProductionEndPointDialog(SplashActivity.this);
								}
							}
						}
					} else {
						// A null response is treated as having no update to show.
						if (Util.isValidEnvironment(SplashActivity.this)) {
							launchHomeActivity();
						} else {
							Util.showInvalidProductionEndPointDialog(SplashActivity.this);
						}
					}
				} catch (Exception e) {
					// Exceptions here, such as a null notification style, are logged and the
					// launch continues.
					if (!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
					if (Util.isValidEnvironment(SplashActivity.this)) {
						launchHomeActivity();
					} else {
						Util.showInvalidProductionEndPointDialog(SplashActivity.this);
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The message is taken from the CustomVolleyError wrapper rather than the raw
				// Volley error.
				CustomVolleyError customError = new CustomVolleyError(error);
				// Version errors are logged and the launch continues.
				Log.w("VolleyError", customError.getErrorMessage());
				if (Util.isValidEnvironment(SplashActivity.this)) {
					launchHomeActivity();
				} else {
					Util.showInvalidProductionEndPointDialog(SplashActivity.this);
				}
			}
		};
		// Stored so a back press or destroy can cancel it before either listener runs.
		versionRequest = Version_Notes.getServerVersion(getApplicationContext(), successListener, errorListener);
	}

	/**
	 * Returns null when the package lookup fails, and setupSplashScreen then leaves the version
	 * label untouched.
	 */
	protected String getAppVersionName() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pInfo.versionName;
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}

	@Override
	protected boolean finishOnAuthFail() {
		return false;
	}

	/**
	 * Runs only after verification. Offline, the splash waits about four seconds and then shows an
	 * alert that closes it. Online, it marks check-in data dirty, clears the cached details, logs
	 * key hashes and sets up the screen. In both cases a stored user with isLoginDataUpdate
	 * enabled also starts the background update service.
	 */
	protected void startSession() {
		initAnalytics();

		if (hasInternetConnection() == false) {
			performNoConnectionAction();
		} else {
			GalberiaApplication.getAppliation().setCheckinDirty(true);
			GalberiaApplication.getAppliation().setCheckinDetails(null);
			createProductionKey();
			setupSplashScreen();
		}
		// Exceptions from the resource lookup or the service start are swallowed, so they cannot
		// stop the launch.
		try {
			if (GalberiaApplication.getAppliation().getCurrentUser() != null && getResources().getBoolean(R.bool.isLoginDataUpdate)) {
				startUserUpdateService();
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
	}

	protected void initAnalytics() {
		Analytic.initFirebaseAnalytic(this);
	}

	@Override
	protected void handleDenialRequestedPermission() {
		finish();
	}

	/**
	 * Called from setupSplashScreen, onPermissionsGranted and onResume, which can all fire after
	 * one grant. For example, a grant triggers onPermissionsGranted and then onResume, and only
	 * the first call sends a request.
	 */
	protected void loadCardAndProceed() {
		if (cardLoadStarted)
			return;
		cardLoadStarted = true;
		// The card errors shown below close the splash with their OK button.
		final DialogInterface.OnClickListener finishOnOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		};
		Response.Listener<ArrayList<Card>> successListener = new Response.Listener<ArrayList<Card>>() {
			@Override
			public void onResponse(ArrayList<Card> response) {
				try {
					// An empty list throws here. The catch below logs it and, as on a card error,
					// opens home with a card from an earlier session, else shows the error and closes.
					card = response.get(0);
					// Cache redeemable images
					cacheRedeemableImages();
					// Check whether version notes should be fetched OR not
					if (getResources().getBoolean(R.bool.showVersionPopUp) && card.showForceUpdate())
						fetchVersionNotes();
					else
						launchHomeActivity();
				} catch (Exception e) {
					if (!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
					if (GalberiaApplication.getAppliation().getCurrentCard() != null) {
						launchHomeActivity();
					} else {
						showAlertDialog(SplashActivity.this, null, getString(R.string.str_TechnicalIssue), finishOnOk);
					}
				}
			}

			// Reads the redeemables of the application's current card, not the response card. Each
			// image is loaded into memory and disc cache with no target view. Navigation does not
			// wait for these loads, and only failures are logged. If no current card is stored,
			// the call throws and the catch in onResponse handles it.
			private void cacheRedeemableImages() {
				ArrayList<RedeemableItem> redeemables = GalberiaApplication.getAppliation().getCurrentCard().getRedeemables();
				if (redeemables != null && redeemables.size() > 0) {
					DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
					for (int i = 0; i < redeemables.size(); i++) {
						RedeemableItem item = redeemables.get(i);
						imageLoader.loadImage(item.getImage(), options, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								Log.e("Image loading error", failReason.toString());
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					// An authorization failure closes the splash. With a connection, any other
					// error is shown and the splash closes.
					if (isAuthorizationFailure(error, true)) {
						finish();
					} else if (!hasInternetConnection() && GalberiaApplication.getAppliation().getCurrentCard() != null) {
						// Offline with a card from an earlier session, the home screen opens anyway.
						launchHomeActivity();
					} else {
						// Online, or offline with no card, the error is shown and the splash closes.
						CustomVolleyError customError = new CustomVolleyError(error);
						showAlertDialog(SplashActivity.this, null, customError.getErrorMessage(), finishOnOk);
					}
				} catch (Exception e) {
					if (!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace();
				}
			}
		};

		User currentUser = GalberiaApplication.getAppliation().getCurrentUser();

		// A token containing "Basic" makes the user refresh first. The card request is sent only
		// from the refresh success listener; a failed refresh is passed to the card error
		// listener instead.
		if (currentUser != null && currentUser.getAuthToken() != null && currentUser.getAuthToken().contains("Basic")) {
			refreshUserAndLoadCard(successListener, errorListener);
		} else {
			// Sends the card request directly with the same two listeners the refresh path would
			// use.
			cardAccountsRequest = Card.getCardBasedOnKey(SplashActivity.this, successListener, errorListener);
		}
	}

	/**
	 * Runs only from startSession while online. Deep-link extras are read only when the launch
	 * intent has extras, so both fields otherwise keep their defaults of false and null.
	 */
	protected void setupSplashScreen() {
		AppSpecificConstatnts.setGalberiaConfigs(this);
		if (getIntent().getExtras() != null) {
			fromDeepLinking = getIntent().getBooleanExtra(getString(R.string.str_from_deep_linking), false);
			deepLink = getIntent().getStringExtra(getString(R.string.link_str));
		}
		String versionName = getAppVersionName();
		if (versionName != null) {
			TextView tvVersionName = (TextView) findViewById(R.id.SplashScreen_tv_version_name);
			// The label is the version_Name text followed directly by the version name, with no
			// separator added.
			tvVersionName.setText(String.format("%s%s", getText(R.string.version_Name), versionName));
		}

		// Connectivity is checked again here; if it has gone since startSession, nothing is loaded
		// from this method.
		if (hasInternetConnection()) {

			// A device id saved earlier is enough to skip the prompt, so the permission is
			// requested only when that id is empty.
			if (!GalberiaPermissions.hasPhoneStatePermissions(this)) {
				// if device id is empty then only request permission
				String deviceId = DeviceResourceHandler.getInstance(this).getDataFromSharedPref("DEVICE_ID");
				if (TextUtils.isEmpty(deviceId)) {
					requestPhoneStatePermission();
				} else
					loadCardAndProceed();

			} else {
				loadCardAndProceed();
			}
		}

	}

	/**
	 * The dialog cannot be cancelled, and its key listener consumes every key, including back, so
	 * only OK closes it. OK then calls the listener with a null view.
	 */
	protected void showUpdateDialog(final String updateNote, final View.OnClickListener clickListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).setMessage(updateNote)
				.setPositiveButton(getString(R.string.str_Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (clickListener != null) {
							clickListener.onClick(null);
						}
					}
				}).create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		alertDialog.show();

	}

	/**
	 * Dismissing this alert also closes the splash, so the user cannot continue while offline.
	 */
	protected void showNoInternetAlert() {
		showAlertDialog(SplashActivity.this, null, getResources().getString(R.string.internet_connection_failed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

	}

	protected void launchHomeActivity() {
		proceedAfterChecks();
	}

	/**
	 * The current time in milliseconds, cast to int, keeps only its low 32 bits and may be
	 * negative. Calls made in different milliseconds still get different notification ids.
	 */
	protected void showUpdateNotification(String updateNote) {
		Intent forceupgradeIntent = getNotificationIntent(SplashActivity.this);
		showForceUpdateNotification(updateNote, forceupgradeIntent, (int) System.currentTimeMillis());
	}

	/**
	 * The home intent is the same action in both branches; only the deep-link case adds the flag
	 * and the link, which may be null.
	 */
	protected void openHomeScreen() {
		Intent intentHome;
		if (fromDeepLinking) {
			intentHome = new Intent(getString(R.string.INTENT_HOME));
			intentHome.putExtra(getString(R.string.str_from_deep_linking), true);
			intentHome.putExtra(getString(R.string.link_str), deepLink);
		} else {
			intentHome = new Intent(getString(R.string.INTENT_HOME));
		}
		startActivity(intentHome);
		finish();
	}

	protected void startUserUpdateService() {

		Intent updateUserintent = new Intent(SplashActivity.this, BackgroundServiceUpdateUser.class);
		startService(updateUserintent);
	}

	/**
	 * Only the force-upgrade result is handled, and it always closes the splash, so returning from
	 * that screen never resumes the launch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FORCE_UPGRADE_REQUEST_CODE) {
			finish();
		}
	}

	/**
	 * Pending requests are cancelled before the default back handling runs, so their listeners
	 * cannot navigate afterwards.
	 */
	@Override
	public void onBackPressed() {
		cancelRequests();
		super.onBackPressed();
	}

	/**
	 * With device verification enabled, the detector is not kept; the session starts only from one
	 * of its callbacks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		if (getResources().getBoolean(R.bool.enableDeviceVerification)) {
			new DeviceRootDetector(this, this);
		} else {
			verificationPassed = true;
			startSession();
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelled Volley requests do not deliver to their listeners, so no dialog or navigation
		// starts on a destroyed activity.
		cancelRequests();
		super.onDestroy();
	}

	/**
	 * When the user chose never to be asked again, the flag is saved so the next
	 * requestPhoneStatePermission goes straight to the settings dialog; any other denial shows the
	 * explanation dialog.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (GalberiaPermissions.checkDeniedPermissionsNeverAskAgain(this, perms)) {
			DeviceResourceHandler.getInstance(this).addToSharedPref(Constants.PHONE_STATE_PERMISSION_DENIED, true);
			showNeverAskPhonePermissionSettingDialog();
		} else {
			askDenialPhonePermissionDialog();
		}
	}

	/**
	 * A grant before verification finishes starts nothing; the card load then comes from a later
	 * onResume or setupSplashScreen.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (verificationPassed)
			loadCardAndProceed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == READ_PHONE_STATE_PERMISSION) {
			GalberiaPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		}
	}

	/**
	 * Handles a return from settings or the permission dialog: once the permission is held or a
	 * device id is saved, any visible permission dialog is dismissed and the card load starts.
	 * With skipReadPhoneStatePermission set, nothing is done here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (verificationPassed && !getResources().getBoolean(R.bool.skipReadPhoneStatePermission) && hasInternetConnection())
			if (GalberiaPermissions.hasPhoneStatePermissions(this) || !TextUtils.isEmpty(DeviceResourceHandler.getInstance(this).getDataFromSharedPref("DEVICE_ID"))) {
				if (permissionDialogFragment != null && permissionDialogFragment.isVisible()) {
					permissionDialogFragment.dismissAllowingStateLoss();
				}
				loadCardAndProceed();
			}
	}

	/**
	 * The session is not started in this case; only the shared alert is shown.
	 */
	@Override
	public void onRootVerificationConnectivityFailed() {
		Alert.showAlertView(SplashActivity.this);
	}

	/**
	 * Ignored while the activity is finishing. A failure allowed to continue is treated like a
	 * pass; otherwise the alert swallows every key, so only Okay dismisses it, and that closes the
	 * splash.
	 */
	@Override
	public void onRootVerificationFailed(String description, boolean shouldValidationFailedContinue) {
		if (!isFinishing()) {
			if (shouldValidationFailedContinue) {
				verificationPassed = true;
				startSession();
			} else {
				Util.showAlert(this, getString(R.string.str_device_verifcation), description, "Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
			}
		}
	}

	@Override
	public void onRootVerificationPassed() {
		verificationPassed = true;
		startSession();
	}

	/**
	 * The screen event is sent on every start, including returns from the permission or settings
	 * screens.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Splash), null);
	}

	/**
	 * On success the refreshed user is saved before the card request goes out, so that request is
	 * built after the stored user is updated. A refresh error goes to the same card error listener
	 * that a card failure would use.
	 */
	protected void refreshUserAndLoadCard(final Response.Listener<ArrayList<Card>> cardSuccessListener, final Response.ErrorListener cardErrorListener) {
		Response.Listener<User> refreshUserSuccessListener = new Response.Listener<User>() {
			@Override
			public void onResponse(User user) {
				User.saveUpdatedUser(user);
				cardAccountsRequest = Card.getCardBasedOnKey(SplashActivity.this, cardSuccessListener, cardErrorListener);
			}
		};

		Response.ErrorListener refreshUserErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cardErrorListener.onErrorResponse(error);
			}
		};

		RequestQueue myRequestQueue = MyVolley.getRequestQueue();
		// The anonymous subclass keeps the generic type at runtime so Gson can build a User from
		// the response.
		Type returnType = new TypeToken<User>() {
		}.getType();

		// The current time is passed as a string argument; the request is not stored, so
		// cancelRequests does not cancel it.
		myRequestQueue.add(new GetUserRequest<>(SplashActivity.this, returnType, refreshUserSuccessListener, refreshUserErrorListener, String.valueOf(System.currentTimeMillis())));
	}

	protected void performNoConnectionAction() {
		// The interval equals the total of 4000 ms, so onTick has nothing to do and the alert
		// appears about four seconds after the splash opens.
		CountDownTimer timer = new CountDownTimer(4000, 4000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				showNoInternetAlert();
			}
		};
		timer.start();
	}

	@Override
	public void sendRootVerificationFailedEvent(String description, String isEmulator) {
	}

	/**
	 * Shown with the long duration, on this activity's context.
	 */
	@Override
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
