/*
 * Shows a list of redemptions fetched from the server with Volley. onCreate calls initViews, which
 * wires pull-to-refresh and row taps and starts the first loadRedemptions. fetchRedemptions queues
 * the request, and its success listener passes the result to updateList, which reorders it through
 * sortRedemptions before building a new adapter. The progress dialog, the isRefreshing flag and
 * the static isNewRedemptionDone flag are shared by these callbacks, and onResume uses the static
 * flag to decide whether to fetch again. Tapping a redeemable row stores it on the current user
 * and opens the redeem animation screen.
 */
package com.galberia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.galberia.adaptor.RedemptionListAdapter;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemInfo;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.RedemptionListRequest;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RedemptionListActivity extends Activity{
	protected Context context;
	/**
	 * Rebuilt on every successful non-empty load and null until then, so row clicks can only
	 * happen once a list has arrived.
	 */
	protected RedemptionListAdapter adapter  = null;
	protected ListView listView  = null;
	protected TextView emptyText ;
	protected Button inputButton;
	protected Boolean isRefreshing = false;
	/**
	 * Static, so its value outlives any one instance; onResume reloads only while it is true, and
	 * loadRedemptions clears it right after queueing a request.
	 */
	public static Boolean isNewRedemptionDone = false;
	/**
	 * Kept so a new dialog can replace the old one and so both load callbacks can close it.
	 */
	protected ProgressDialog progressDialog = null;
	protected SwipeRefreshLayout  refreshLayout;
	/**
	 * Builds a one-button dialog that can only be closed with its OK button: a null listener is
	 * replaced with one that just dismisses, and the dialog is made non-cancelable.
	 */
	protected static void showAlert(Activity context , String title , String message , DialogInterface.OnClickListener dialogClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
		builder.setTitle(title);
		builder.setMessage(message);
		if(dialogClickListener == null){
			dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss() ;
				}
			};
		}
		// Swallow key events so the dialog can't be dismissed with the back key
		builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return true;
			}
		});
		builder.setCancelable(false) ;
		builder.setPositiveButton(context.getString(R.string.ok), dialogClickListener) ;
		builder.create().show() ;
	}
	/**
	 * Can be called whether or not a dialog is showing; any exception from dismissing is caught
	 * and printed only outside release builds.
	 */
	protected void dismissProgressDialog() {
		try {
			 if (progressDialog != null && progressDialog.isShowing()) 
				 progressDialog.dismiss();
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
				 e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_redemption_list) ;
		initViews();
		
	}
	/**
	 * Queues one high-priority request for the redemptions, sending the app's auth token and the
	 * current time in milliseconds as a string; the parsed list or the error goes to onSuccess or
	 * onFailure.
	 */
	protected void fetchRedemptions(Context context , Response.Listener<ArrayList<RedeemInfo>> onSuccess , Response.ErrorListener onFailure){
		RequestQueue requestQueue = MyVolley.getRequestQueue() ;
		// Gson's TypeToken keeps the full generic type ArrayList<RedeemInfo> at runtime, which
		// erasure would otherwise lose, so the response can be parsed into that list type.
		Type type = new TypeToken<ArrayList<RedeemInfo>>(){}.getType();
		RedemptionListRequest <ArrayList<RedeemInfo>> jsonRequest  = new RedemptionListRequest <ArrayList<RedeemInfo>>(context , true ,GalberiaApplication.getAppliation().getAuthToken() , type , onSuccess, onFailure , Request.Priority.HIGH, "" + System.currentTimeMillis());
		requestQueue.add(jsonRequest);
	}
	/**
	 * The progress dialog is optional so a swipe refresh, which has its own spinner, can load
	 * without one.
	 */
	protected void loadRedemptions(Boolean showProgressDialog){
		if(showProgressDialog){
			showProgressDialog("" , this.getString(R.string.fetching_redemptions_list) ,false) ;
		}
		Response.Listener<ArrayList<RedeemInfo>> onSuccess = new Response.Listener<ArrayList<RedeemInfo>>() {
			public void onResponse(ArrayList<RedeemInfo> response) {
				updateList(response);
			}
		};
		Response.ErrorListener onFailure = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Both the progress dialog and the refresh spinner are cleared before the error
				// alert, so the screen is not left looking busy.
				dismissProgressDialog();
				if(isRefreshing) refreshLayout.setRefreshing(false);
				showAlert(RedemptionListActivity.this , null , new CustomVolleyError(error).getErrorMessage() , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		};
		fetchRedemptions(context , onSuccess, onFailure) ;
		// Cleared after queueing rather than on success, so a failed load is not repeated by
		// onResume.
		isNewRedemptionDone = false;
	}
	
	protected void initViews(){
		// Must be set before loadRedemptions runs, since fetchRedemptions and the sort comparators
		// read this field.
		context  = this;
		emptyText = (TextView) findViewById(R.id.tvNoRedeptionText);
	
		
		
		listView = (ListView) findViewById(R.id.redemptionsList);
		refreshLayout=(SwipeRefreshLayout)findViewById(R.id.view_swipe_refresh);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				isRefreshing = true;
				// The spinner is hidden at once and the load then runs without a progress dialog.
				refreshLayout.setRefreshing(false);
				loadRedemptions(false);
			}
		});
		
		
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The clicked position is shifted down by one before the adapter lookup, so list
				// position 3 maps to adapter item 2.
				int index = position - 1 ;
				// Only rows whose status matches the redeemable string, ignoring case, react to a
				// tap; processed and expired rows do nothing.
				if(adapter.getItem(index).getCodeStatus().equalsIgnoreCase(RedemptionListActivity.this.getString(R.string.redemption_redeemable)) ){
					// The item is stored on the current user and is also passed in the intent to
					// the next screen.
					GalberiaApplication.getAppliation().getCurrentUser().setRedeemInfo(adapter.getItem(index));
					openRedeemAnimation(adapter.getItem(index)) ;
				}
			}
		};
		listView.setOnItemClickListener(onItemClickListener);
		
		loadRedemptions(true) ;
	}
	
	protected void showProgressDialog(String title , String message , boolean isCancellable){
		// Any earlier dialog is closed first so progressDialog only ever holds one.
		dismissProgressDialog();
		try {
			// Indeterminate dialog; isCancellable decides whether the user can cancel it.
			progressDialog = ProgressDialog.show(this , title , message, true , isCancellable);
		} catch (Exception ex) {
			if(!GalberiaApplication.getAppliation().isRelease())
				ex.printStackTrace() ;
		}
	}
	
	/**
	 * Builds a new list in three groups: redeemable items in incoming order, then processed items
	 * newest first by updatedAt, then expired items in incoming order; items with any other status
	 * are left out. For example [R1, P updated day 1, E1, P updated day 3, R2] becomes [R1, R2, P
	 * day 3, P day 1, E1].
	 */
	protected ArrayList<RedeemInfo> sortRedemptions(ArrayList<RedeemInfo> list){
		ArrayList<RedeemInfo> sortedList= new ArrayList<RedeemInfo>();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getCodeStatus().equalsIgnoreCase(getString(R.string.redemption_redeemable))){
				sortedList.add(list.get(i));
			}
		}
		ArrayList<RedeemInfo> redemptionListProcessed= new ArrayList<RedeemInfo>();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getCodeStatus().equalsIgnoreCase(getString(R.string.redemption_processed))){
				redemptionListProcessed.add(list.get(i));
			}
		}
		// Sorts processed items by updatedAt ascending, parsed with the first date format in the
		// default time zone; if anything throws during that sort, the catch sorts again with the
		// second format.
		try{
		Collections.sort(redemptionListProcessed, new Comparator<RedeemInfo>() {
		    @Override
		    public int compare(final RedeemInfo object1, final RedeemInfo object2) {
		        return  Util.convertDateStringToDateObject(context.getString(R.string.dateFormat1),  object1.getUpdatedAt(), context.getString(R.string.timeZoneDefault)).compareTo(Util.convertDateStringToDateObject(context.getString(R.string.dateFormat1),  object2.getUpdatedAt(), context.getString(R.string.timeZoneDefault)));
		    }
		});
		}catch (Exception e) {
			// Fall back to the second date format
			Collections.sort(redemptionListProcessed, new Comparator<RedeemInfo>() {

				@Override
				public int compare(final RedeemInfo object1, final RedeemInfo object2) {
					return Util.convertDateStringToDateObject(context.getString(R.string.dateFormat2), object1.getUpdatedAt(), context.getString(R.string.timeZoneDefault))
							.compareTo(Util.convertDateStringToDateObject(context.getString(R.string.dateFormat2), object2.getUpdatedAt(), context.getString(R.string.timeZoneDefault)));
				}
			});
		if(!GalberiaApplication.getAppliation().isRelease())
			e.printStackTrace();
		}
		
		// Reversing the ascending sort puts the most recently updated processed item first.
		Collections.reverse(redemptionListProcessed);
		for(int i=0;i<redemptionListProcessed.size();i++){
			if(redemptionListProcessed.get(i).getCodeStatus().equalsIgnoreCase(getString(R.string.redemption_processed))){
				sortedList.add(redemptionListProcessed.get(i));
			}
		}
		
		
		for(int i=0;i<list.size();i++){
			if(list.get(i).getCodeStatus().equalsIgnoreCase(getString(R.string.redemption_expired))){
				sortedList.add(list.get(i));
			}
		}
		return sortedList;
	}
	
	protected void openRedeemAnimation(RedeemInfo redeemInfo){
		Intent intent = new Intent(context.getString(R.string.INTENT_REDEEM_POST_ANIMATION)) ;
		intent.putExtra(this.getString(R.string.INTENT_Extra_isFromRedemptionList), true);
		intent.putExtra(this.getString(R.string.INTENT_Extra_RedeemInfo), redeemInfo);
		context.startActivity(intent) ;
	}
	 /**
	  * Called only on success. The server order is reversed before sorting, so inside the
	  * redeemable and expired groups the order ends up reversed: server order [A redeemable, B
	  * expired, C redeemable] is shown as [C, A, B].
	  */
	 protected void updateList(ArrayList<RedeemInfo> list){
		dismissProgressDialog();
		if(isRefreshing) refreshLayout.setRefreshing(false);
		if(list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			Collections.reverse(list);
			list = new ArrayList<RedeemInfo>(sortRedemptions(list));
			
			adapter = new RedemptionListAdapter(list , context) ;
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}
	}
	
	 /**
	  * Refetches, with a progress dialog, only while isNewRedemptionDone is true.
	  */
	 protected void onResume() {
		 super.onResume();
		 if(isNewRedemptionDone)
			 loadRedemptions(true);
	 }
	/**
	 * Uses inputButton's window token, so inputButton must have been assigned before this is
	 * called.
	 */
	public void showKeypad(){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(inputButton.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
}
