/*
 * Renders the user's check-ins as a horizontal strip of punch cards and drives the single action
 * button below them. onCreate binds views through defaultObjectsInitialization, which must run
 * before updateScreen or renderCards because both read the views, screenWidth and cardsPerRow it
 * sets. updateScreen picks a data source: nothing when signed out, the on-disk cache when offline,
 * or a network fetch when data is missing or marked dirty. Every path that redraws ends in
 * setPostCheckingData, which resets to page 0 and calls renderCards. renderCards builds the pages
 * and calls scrollToPage, whose button tag tells onclick_Handler whether to scan a punch or
 * confirm a redemption.
 */
package com.galberia;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.constants.Constants;
import com.galberia.listeners.GestureListener;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.CacheOnApp;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Dialogs;
import com.galberia.services.JSONParser;
import com.galberia.utilities.Alert;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaBaseCardView;

import java.util.ArrayList;
import java.util.List;

public abstract class HomeVisitBasedActivity extends BaseRewardsActivity implements GalberiaPermissions.PermissionCallbacks {
	
	/**
	 * Holds one card view per page, in page order; renderCards empties and refills it on every
	 * redraw.
	 */
	protected LinearLayout cardContainer;
	protected Button redeemButton;
	protected HorizontalScrollView cardScrollView;
	protected SwipeRefreshLayout swipeRefreshLayout;
	protected PopupWindow popupWindow;
	protected TextView swipeToRedeemText;
	protected GestureListener gestureListener;
	/**
	 * Replaced by card.getRequiredPunches() in defaultObjectsInitialization. Because the field is
	 * static, the last value set is seen by every instance. It must be nonzero, because
	 * renderCards and the fling handler divide by it.
	 */
	protected static int cardsPerRow = 2;
	protected static int cardSpacingDip = 10;
	protected static int smallSpacingDip = 3;
	/**
	 * Width kept free beside each card; renderCards converts it to reservedWidthPx and subtracts
	 * that from screenWidth to size every card.
	 */
	protected static int reservedWidthDip = 60;
	protected static int scrollPaddingDip = 22;
	/**
	 * Zero until renderCards first runs, so scrollToPage's page offsets only include it after a
	 * render.
	 */
	protected int reservedWidthPx;
	/**
	 * renderCards reads checkins only at indices below this count, so it must not exceed
	 * checkins.size(). Keeping it at 0 lets checkins stay null, or keep stale entries, without any
	 * of them being drawn.
	 */
	protected int checkinCount = 0; // total checkins

	/**
	 * Page 0 is the card holding the partial set; pages 1 to pageCount - 1 each hold one full set.
	 */
	protected int currentPage = 0;
	protected int screenWidth = 0;
	protected int pageCount = 0;
	protected ArrayList<CheckinDetails> checkins = null;
	/**
	 * True while a pull-to-refresh is running; it tells the completion paths to stop the refresh
	 * spinner.
	 */
	protected Boolean pullRefreshing = false;
		
	protected enum AnimationFlow {
		GALBERIA, REDEEM
	}
	
	/**
	 * Shared finish step for updateScreen and its network callbacks. It stops any pull-to-refresh
	 * spinner, returns to the first page, redraws, and publishes the current list (possibly null)
	 * to app state.
	 */
	private void setPostCheckingData() {
		if (pullRefreshing) {
			swipeRefreshLayout.setRefreshing(false);
		}
		currentPage = 0;
		renderCards();
		pullRefreshing = false;
		mAppState.setCheckinDetails(checkins);
	}
	
	@Override
	protected void updateScreen(boolean showProgress) {

		Response.Listener<ArrayList<CheckinDetails>> listener = new Response.Listener<ArrayList<CheckinDetails>>() {

			@Override
			public void onResponse(ArrayList<CheckinDetails> lstCheckins) {
				dismissProgressDialog();
				// A null body keeps the previous list and count, so the old cards are redrawn.
				if (lstCheckins != null) {
					checkins = lstCheckins;
					checkinCount = lstCheckins.size();
				}
				setPostCheckingData();
			}
		};

		Response.ErrorListener errorListner = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				// Zeroing only the count draws a single empty card while the old list stays in
				// memory; an authorization failure then skips the error dialog.
				checkinCount = 0;
				setPostCheckingData();
				if (isAuthorizationFailure(error, true)) {
					return;
				}
				showAlertDialog(HomeVisitBasedActivity.this, null, new CustomVolleyError(error).getErrorMessage(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		};
		
		// Signed out: drop the cached and in-memory check-ins, then fall through to draw one empty
		// card.
		if (mAppState.getAuthToken() == null) {
			clearCheckinCache();
			checkinCount = 0;
			if(checkins != null){
				checkins.clear();
			}
		} else if (!Util.hasInternetAccess(this)) {
			Alert.showAlertView(HomeVisitBasedActivity.this);
			final String chkInsResponse = CacheOnApp.getInstance().fetch(AppSpecificConstatnts.FILE_User_Checkins);
			// Offline with nothing cached: stop the spinner and return without redrawing, so the
			// cards already shown stay.
			if (chkInsResponse == null) {
				if (pullRefreshing) {
					swipeRefreshLayout.setRefreshing(false);
				}
				pullRefreshing = false;
				return;
			} else {
				checkins = JSONParser.getCheckins(chkInsResponse);
				checkinCount = checkins != null ? checkins.size() : 0;
			}
		} else if ((Util.hasInternetAccess(this) && checkins == null) || mAppState.isCheckinDirty()) {
			if (showProgress) {
				showProgressDialog(null, getString(R.string.str_FetchingData), false);
			}
			CheckinDetails.getCheckins(this, listener, errorListner);
			// Returns early because both callbacks call setPostCheckingData themselves.
			return;
		} else if (!Util.hasInternetAccess(this)) {
			Alert.showAlertView(HomeVisitBasedActivity.this);
		}
		setPostCheckingData();
	}

	@Override
	protected void refreshContent() {
		redeemButton.setClickable(true);
		redeemButton.setEnabled(true);
		if (mAppState.getCurrentUser() != null) {
			if (GalberiaApplication.getAppliation().isCheckinDirty()) {
				updateScreen(true);
			}
		} else {
			handleLoggedOut();
		}
	}

	@Override
	protected void reinitializeScreen() {
		super.reinitializeScreen();
		defaultObjectsInitialization();
	}

	/**
	 * Splits checkinCount into full sets of cardsPerRow plus a partial set shown first. With
	 * cardsPerRow 5 and 12 check-ins: completedSets is 2, lastSetCount is 2 and pageCount is 3.
	 * The first card gets indices 0-1, page 1 gets 2-6 and page 2 gets 7-11. With 10 check-ins the
	 * first card is empty and the two full sets follow.
	 */
	protected void renderCards() {
		cardContainer.removeAllViews();
		int completedSets = checkinCount / cardsPerRow;
		int lastSetCount = checkinCount % cardsPerRow;
		pageCount = completedSets + 1;
		mAppState.getDeviceResourceHandler().convertDIPToPX(smallSpacingDip);
		reservedWidthPx = mAppState.getDeviceResourceHandler().convertDIPToPX(reservedWidthDip);

		// card width is the screen width minus the reserved width
		LinearLayout.LayoutParams galberiaLayoutPrams = new LinearLayout.LayoutParams(screenWidth - reservedWidthPx, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// A single page is centered and needs no swipe hint. Multiple pages get a right margin
		// between cards and a hint built from completedSets with its singular or plural label.
		if(pageCount == 1){
			galberiaLayoutPrams.gravity = Gravity.CENTER_HORIZONTAL;
			swipeToRedeemText.setVisibility(View.GONE);
		}else{

			galberiaLayoutPrams.setMargins(0, 0, mAppState.getDeviceResourceHandler().convertDIPToPX(cardSpacingDip), 0);
		
			swipeToRedeemText.setText(getString(R.string.msg_FreeRedeemItems, "" + completedSets, getItemLabel(completedSets)));
		}
			
		// render first page
		ArrayList<CheckinDetails> lastSetCheckins = new ArrayList<CheckinDetails>();
		for (int j = 0; j < lastSetCount; j++) {
			lastSetCheckins.add(checkins.get(j));
		}
		GalberiaBaseCardView galberiaCardsView = new GalberiaBaseCardView(this);
		View punchCardView = galberiaCardsView.getGalberiaCardView(lastSetCheckins);
		punchCardView.setLayoutParams(galberiaLayoutPrams);
		cardContainer.addView(punchCardView);

		// render other pages
		ArrayList<CheckinDetails> setCheckins;
		for (int i = 0; i < completedSets; i++) {
			setCheckins = new ArrayList<CheckinDetails>();
			// Each full set starts after the lastSetCount entries used by the first card.
			for (int j = i * cardsPerRow + lastSetCount; j < (i + 1) * cardsPerRow + lastSetCount; j++) {
				setCheckins.add(checkins.get(j));
			}
			galberiaCardsView = new GalberiaBaseCardView(this);
			punchCardView = galberiaCardsView.getGalberiaCardView(setCheckins);
			punchCardView.setLayoutParams(galberiaLayoutPrams);
			cardContainer.addView(punchCardView);
		}
		// setPostCheckingData has already reset currentPage to 0, so this normally shows the first
		// card and sets the punch or login label.
		scrollToPage();
		redeemButton.setClickable(true);
	}
	
	protected Object getItemLabel(int itemCount) {
		// The singular label is used for a count of 0 or 1; renderCards calls this only when
		// completedSets is at least 1.
		return getString(itemCount > 1 ? R.string.str_items : R.string.str_item);
	}
	
	/**
	 * Scrolls to currentPage and sets the button label and tag. onclick_Handler dispatches on this
	 * tag: GALBERIA on the first page, REDEEM on the others.
	 */
	protected void scrollToPage() {
		// Middle pages pull back by reservedWidthPx per page plus the padding. For example,
		// screenWidth 1080, reservedWidthPx 180 and 66 px of padding put page 1 at 1080 - 180 - 66
		// = 834. Page 0, and a currentPage equal to pageCount, use the plain multiple of
		// screenWidth.
		if (currentPage != 0 && currentPage != pageCount) {
			cardScrollView.smoothScrollTo(screenWidth * currentPage - (currentPage * reservedWidthPx + mAppState.getDeviceResourceHandler().convertDIPToPX(scrollPaddingDip)), 0);
		} else {
			cardScrollView.smoothScrollTo(currentPage * screenWidth, 0);
		}
		// The first page offers login or punch, and shows the swipe hint only for a signed-in user
		// with more than one page.
		if (currentPage == 0) {
			if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
				redeemButton.setText(getString(R.string.str_tap_to_login));
			} else {
				redeemButton.setText(getString(R.string.str_tap_to_punch));
				if (pageCount > 1) {
					swipeToRedeemText.setVisibility(View.VISIBLE);
				}
			}
			redeemButton.setTag(AnimationFlow.GALBERIA);
		} else if (pageCount > 1) {
			swipeToRedeemText.setVisibility(View.GONE);
			redeemButton.setText(getString(R.string.str_tap_to_redeem));
			redeemButton.setTag(AnimationFlow.REDEEM);
		}
		redeemButton.invalidate();
	}
	
	/**
	 * Fling right moves back one page and stops at 0. Fling left moves forward up to checkinCount
	 * / cardsPerRow, which is the last page index. A plain swipe snaps to the nearest page.
	 */
	GestureListener.IGestureListner listenerRef = new GestureListener.IGestureListner() {

		@Override
		public void OnFlingRightListner() {
			if (currentPage > 0) {
				currentPage--;
				scrollToPage();
			}
		}

		@Override
		public void OnFlingLeftListner() {
			if (currentPage < checkinCount / cardsPerRow) {
				currentPage++;
				scrollToPage();
			}
		}

		@Override
		public void OnSwipeListner() {
			int currentScrollWidth = cardScrollView.getScrollX();
			// Rounds scrollX to the nearest page: scrollX 700 on a 1080 px screen gives (700 +
			// 540) / 1080 = 1.
			currentPage = (currentScrollWidth + screenWidth / 2) / screenWidth;
			scrollToPage();

		}

	};
	
	/**
	 * Feeds every touch on the strip to gestureListener, whose return value decides whether the
	 * touch is consumed; gestureListener must be assigned before this runs.
	 */
	protected void setupTouchListener() {
		cardScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureListener.handleTouchEvents(event);
			}
		});
	}

	/**
	 * Creates the shared dialog helper on first use; confirming starts the redeem animation and
	 * cancelling does nothing.
	 */
	protected void confirmRedeem() {
		if (dialogs == null) {
			dialogs = new Dialogs(HomeVisitBasedActivity.this);
		}
		dialogs.showDialog(getString(R.string.str_PleaseConfirm), getString(R.string.reddem_confirmation_msg), true, new Dialogs.DialogListner() {

			@Override
			public void onOkListner(String enteredText) {
				startRedeemAnimation();
			}

			@Override
			public void onCancelListner() {

			}
		});
	}

	/**
	 * Must follow setContentView, since it looks up views in the home layout. Within it,
	 * gestureListener and cardScrollView are set before setupTouchListener uses them.
	 */
	protected void defaultObjectsInitialization() {
		new GalberiaLogin(this);
		cardsPerRow = card.getRequiredPunches();
		gestureListener = new GestureListener(this, listenerRef);
		new GestureDetector(this, gestureListener);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		redeemButton = (Button) findViewById(R.id.HomeScreen_B_GalberiaRedeem);
		cardScrollView = (HorizontalScrollView) findViewById(R.id.HomeScreen_HSV_LargeImage);

		swipeToRedeemText = (TextView) findViewById(R.id.HomeScreen_TV_SwipeToRedeem);
		setupTouchListener();
		cardContainer = (LinearLayout) findViewById(R.id.HomeScreen_LL_CardParent);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.HomeScreen_SV_pull_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_spinner_color);
		// Pull-to-refresh flags the data dirty so updateScreen takes the fetch branch when online.
		// It passes false so no progress dialog covers the spinner.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pullRefreshing = true;
				mAppState.setCheckinDirty(true);
				updateScreen(false);
			}
		});
	}

	/**
	 * A signed-out user goes to login first; otherwise a bar-code scan starts under request code
	 * 7002, which onActivityResult handles.
	 */
	protected void doPunch() {
		if (mAppState.getCurrentUser() == null) {
			startLogin();
		} else {
			startScan(Card.ValidationType.BAR_CODE, 7002);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 7002:
			if (resultCode == Activity.RESULT_OK) {
				// A result that came through the location list is handed to the base class as
				// request 7006. A direct scan stores the bar code and validation type in app
				// state, then starts the punch animation.
				final boolean isFromLocationList = data.getBooleanExtra("EXTRA_Intent_From_Location_List", false);
				if (isFromLocationList) {
					super.onActivityResult(7006, resultCode, data);
				} else {
					final String barCode = data.getStringExtra("SCAN_RESULT");
					mAppState.setValidationType(Card.ValidationType.BAR_CODE);
					mAppState.setBarCode(barCode);
					startGalberiaAnimation();
				}
			} else if (resultCode == 9134){
				startScan(Card.ValidationType.BAR_CODE, 7002);
			}
			break;

		case 7001:
			// When invite codes are enabled and the result says it came from the invite-code step,
			// the invite screen opens instead of the scanner. Any other OK result goes straight to
			// scanning.
			if (getResources().getBoolean(R.bool.doShowInviteCode) && data != null
					&& data.getBooleanExtra("EXTRA_Intent_From_Invite_Code", false) && resultCode == Activity.RESULT_OK) {
				startActivity(new Intent(getString(R.string.INTENT_INVITE_CODE)));
			} else if (resultCode == Activity.RESULT_OK){
				startScan(Card.ValidationType.BAR_CODE, 7002);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public void onclick_Handler(View v) {
		if (v.getId() == R.id.HomeScreen_B_GalberiaRedeem) {
			// Dispatches on the tag that scrollToPage set. Without camera permission, a request
			// goes out under code 124 unless a denial was recorded in shared preferences, in which
			// case the tap does nothing. onPermissionsGranted then resumes with doPunch.
			switch ((AnimationFlow) v.getTag()) {
			case GALBERIA:
				if (GalberiaPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
					doPunch();
				} else {
					if (!DeviceResourceHandler.getInstance(this).getBooleanFromSharedPref(Constants.CAMERA_PERMISSION_DENIED, false))
						requestPermission(124, Manifest.permission.CAMERA);
				}
				break;
			case REDEEM:
				confirmRedeem();
				break;
			}
		}
	}

	/** The home layout binds its buttons to clickHandler; this home handles them in onclick_Handler. */
	public void clickHandler(View v) {
		onclick_Handler(v);
	}

	public void onclick_cancel(View v) {
		popupWindow.dismiss();
	}

	@Override
	public void onBackPressed() {
		// An open navigation drawer is closed first, so back does not leave the screen.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title bar
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_home_screen, true);
		defaultObjectsInitialization();
	}

	@Override
	protected void onDestroy() {
		// Removes the offline alert view tied to this activity before it is destroyed.
		Alert.clearAlertView(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Shows the offline alert on every resume while there is no connection.
		if (!Util.hasInternetAccess(this)) {
			Alert.showAlertView(this);
		}
		super.onResume();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {

		// Code 124 is the camera request sent from onclick_Handler; other codes go to the base
		// class.
		if (requestCode != 124) {
			super.onPermissionsGranted(requestCode, list);
		} else {
			doPunch();
		}
	}
}
