/*
 * Shows the current card's visit punches as rows in a gallery and lets the user scan a bar code to
 * add a punch or confirm a redeem. updateScreen picks the check-in source: it clears the data when
 * there is no auth token, reads the cached JSON when offline, or fetches from the server. Each
 * path ends in setPostCheckingData, which stores the list in app state and calls populateCards to
 * rebuild the adapter. punchCount must always match the size of checkinDetails3, because
 * populateCards indexes that list up to punchCount.
 */
package com.galberia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.adaptor.CardAdapter;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.CacheOnApp;
import com.galberia.services.Dialogs;
import com.galberia.services.JSONParser;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public abstract class RewardsVisitBasedActivity extends BaseRewardsActivity implements CardAdapter.ICardAdapter {

	/**
	 * Static, so the value set from the most recently initialized card applies to every instance.
	 */
	protected static int punchesPerRow = 2;
	protected int punchCount=0, cardWidth=300;
	protected PopupWindow popupWindow;
	protected Card currentCard;
	protected ScrollView homeScrollView;
	protected Gallery cardGallery;
	protected Dialogs dialogs2;

	protected ArrayList<CheckinDetails> checkinDetails3=null;
	protected SwipeRefreshLayout swipeRefreshLayout;
	protected boolean pendingRefresh = false;



	/**
	 * Stops the pull-to-refresh spinner only when a swipe started this update, then publishes the
	 * list and redraws. The flag is cleared last so a refresh that fails still turns the spinner
	 * off.
	 */
	private void setPostCheckingData()
	{
		if (pendingRefresh) {
			swipeRefreshLayout.setRefreshing(false);
		}
		mAppState.setCheckinDetails(checkinDetails3);
		populateCards();
		pendingRefresh=false;

	}

	@Override
	protected void updateScreen(boolean showProgressBar) {

		Response.Listener<ArrayList<CheckinDetails>> receiveCheckins = new Response.Listener<ArrayList<CheckinDetails>>() {

			@Override
			public void onResponse(ArrayList<CheckinDetails> response)
			{
				dismissProgressDialog();
				if (response != null) {
					checkinDetails3=response;
					punchCount = checkinDetails3.size();
				}
				setPostCheckingData();
			}
		};
		Response.ErrorListener checkinError = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				punchCount=0;
				setPostCheckingData();
				if (!isAuthorizationFailure(error, true)) {
					CustomVolleyError customError = new CustomVolleyError(error);
					showAlertDialog(RewardsVisitBasedActivity.this, null, customError.getErrorMessage(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			}
		};

		if (mAppState.getAuthToken() == null) {
			clearCheckinCache();
			punchCount=0;
			if(checkinDetails3 != null) checkinDetails3.clear();
		}
		else if(!Util.hasInternetAccess(this)){
			// With no cached response the screen is left as it is and only the spinner is stopped.
			String response = CacheOnApp.getInstance().fetch(AppSpecificConstatnts.FILE_User_Checkins);
			if (response == null) {
				if (pendingRefresh)
					swipeRefreshLayout.setRefreshing(false);
				pendingRefresh = false;
				return;
			}
			checkinDetails3=JSONParser.getCheckins(response);
			punchCount = checkinDetails3 != null ? checkinDetails3.size() : 0;
		}
		else if (Util.hasInternetAccess(this) && checkinDetails3 == null || mAppState.isCheckinDirty() ) {
			if (showProgressBar)
				showProgressDialog(null, getString(R.string.str_FetchingData), false);
			CheckinDetails.getCheckins(this, receiveCheckins, checkinError);
			return;
		}

		// Reached when logged out, after a cache read, or when the loaded data is still current.
		setPostCheckingData();
	}

	@Override
	protected void refreshContent() {
		if(mAppState.getCurrentUser() != null){
			if(GalberiaApplication.getAppliation().isCheckinDirty())
				updateScreen(true);
		}else{
			handleLoggedOut();
		}
	}



	@Override
	protected void reinitialize() {
		super.reinitialize();
		defaultObjectsInitialization();
		
	}

	/**
	 * The remainder punches go in the first row and the full rows follow, each shifted by that
	 * remainder. Example with 7 punches and 3 per row: overflow is 1, so row 0 holds index 0, row
	 * 1 holds 1 to 3 and row 2 holds 4 to 6. With 0 punches the adapter gets one empty row, and
	 * when the count divides evenly the first row is empty.
	 */
	protected void populateCards() {

		ArrayList<ArrayList<CheckinDetails>> checkinRows = new ArrayList<ArrayList<CheckinDetails>>();
		int fullRows = punchCount / punchesPerRow;
		int overflow = punchCount % punchesPerRow;
		int index = 0;
		int row = 0;


		// the first row holds the punches that do not fill a whole row
		ArrayList<CheckinDetails> extraRow = new ArrayList<CheckinDetails>();

		for (int i = 0; i < overflow; ++i) {
			extraRow.add(checkinDetails3.get(index++));
		}

		checkinRows.add(extraRow);

		while (++row <= fullRows) {
			extraRow = new ArrayList<CheckinDetails>();

			int padding = overflow;

			for (int i = (row - 1) * punchesPerRow + padding; i < row * punchesPerRow + padding; ++i) {
				extraRow.add(checkinDetails3.get(i));
			}

			checkinRows.add(extraRow);
		}
		cardGallery.setAdapter(createAdapter(checkinRows));
	}
	
	protected BaseAdapter createAdapter(ArrayList<ArrayList<CheckinDetails>> checkinRows) {
		return new CardAdapter(this, this, checkinRows, cardWidth);
	}



	@Override
	public void doPunch() {

		if (mAppState.getCurrentUser() == null)
			startLogin();
		else {

			// Request code 7002 routes the scan result back to onActivityResult.
			startScan(Card.ValidationType.BAR_CODE, 7002);
		}
	}


	@Override
	public int getTotalPunches() {
		return punchCount;
	}


	@Override
	public void confirmRedeem() {
		dialogs2.showDialog(getString(R.string.str_PleaseConfirm), getString(R.string.reddem_confirmation_msg), Boolean.TRUE, new Dialogs.DialogListner() {
			
			@Override
			public void onOkListner(String Message) {
				startRedeemAnimation();
			}
			
			@Override
			public void onCancelListner() {
				
			}
		});
	}

	/**
	 * Reads the current card, so the card must already be set in app state, and binds the views.
	 * It runs from onCreate and again from reinitialize.
	 */
	protected void defaultObjectsInitialization()
	{
		new GalberiaLogin(this);
		currentCard=mAppState.getCurrentCard();
		punchesPerRow=currentCard.getRequiredPunches();
		dialogs2=new Dialogs(this);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.view_swipe_refresh);
		homeScrollView = (ScrollView) findViewById(R.id.HomeScreen_SV_pull_refresh);
		cardGallery=(Gallery)findViewById(R.id.HomeScreen_gv_CardParent);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Marking the data dirty makes updateScreen fetch from the server even when a list
				// is already loaded.
				pendingRefresh = true;
				mAppState.setCheckinDirty(true);
				updateScreen(false);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode)
		{
		case 7001:
			if(resultCode==RESULT_OK)
				startScan(Card.ValidationType.BAR_CODE, 7002);
			break;
		case 7002:
			if(resultCode==RESULT_OK)
			{
				// The scanned text is stored in app state as the bar code for the punch before the
				// animation starts.
				String contents = data.getStringExtra("SCAN_RESULT");
				mAppState.setValidationType(Card.ValidationType.BAR_CODE);
				mAppState.setBarCode(contents);
				startGalberiaAnimation(); 
			}
			else if(resultCode==9134)
			{
				// A 9134 result starts the scan again.
				startScan(Card.ValidationType.BAR_CODE, 7002);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break; 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_visit_rewards_screen, true);
		defaultObjectsInitialization();
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// The screen width in pixels replaces the default of 300 and is passed to adapters built
		// after this point.
		cardWidth=displayMetrics.widthPixels;
	}

	public void onclick_cancel(View view)
	{
		popupWindow.dismiss();
	}

}
