/*
 * Lets the user pick one friend from the referral friends of a check-in, send that choice to the
 * server, and then return home. onCreate reads the check-in id from the intent and wires the list,
 * the search box and the tip text. onResume then loads the friends through loadReferredFriends,
 * whose success listener sorts them by name and either shows them or opens the no-friends dialog.
 * Row taps keep the chosen user id in selectedFriendId, and onClick sends it with
 * sendRefferalsToSelectedFriend as a PUT on the check-in. Back, skip, the no-friends OK and a
 * successful send all leave through startHomeActivity.
 */
package com.galberia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.adaptor.ReferFriendListAdapter;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.CheckinDetails;
import com.galberia.models.User;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GalberiaPutRequest;
import com.galberia.services.ApiHandler;
import com.galberia.services.Dialogs;
import com.galberia.services.JSONParser;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ReferFriendActivity extends ConfigCheckActivity implements View.OnClickListener , ReferFriendListAdapter.IUsersListAdapter{
	 /**
	  * Read from the CHECKIN_ID intent extra in onCreate and used both to load the friends and to
	  * build the PUT URL.
	  */
	 protected String checkinId = null;
	 /**
	  * Raw response of the last load; while it is null, onResume fetches again.
	  */
	 protected String referredUsersJson;
	 protected ArrayList<User> referredUsers = null;
	 protected ListView friendListView;
	 protected ReferFriendListAdapter adapter ;
	 /**
	  * The single chosen user id, or null when nothing is selected; it can also be read and set
	  * through the IUsersListAdapter methods at the end of this class.
	  */
	 protected String selectedFriendId;
	 private static final String FRIEND_TO_REFER = "friend_to_refer";
	 
	 protected Dialogs dialogs;
	 
	 @Override
	protected boolean finishOnAuthFail() {
		return true;
	}

	/**
	 * Orders users by "first last" using String.compareTo, which is case-sensitive: any uppercase
	 * initial sorts before any lowercase one, so "Zoe A" comes before "adam B". A null name part
	 * becomes the text null through concatenation.
	 */
	private static Comparator<User> ALPHABETICAL_ORDER = new Comparator<User>() {
	    public int compare(User object1, User object2) {
	    	String fullName1 = object1.getFirstName() + " " + object1.getLastName();
	    	String fullName2 = object2.getFirstName() + " " + object2.getLastName();
	        return fullName1.compareTo(fullName2);
	    }
	};
	
	/**
	 * Logs a Firebase Analytics event, then queues a PUT to the user check-ins endpoint for this
	 * check-in, with the friend id under friend_to_refer; two forms of the URL are built and both
	 * are given to the request. On success the screen closes to home; on failure the progress
	 * dialog opened by onClick is closed and the error is shown.
	 */
	private void sendRefferalsToSelectedFriend(String selectedFriendId){
		Bundle params = new Bundle();
		params.putString(getString(R.string.ga_event_WhoReferredYou), getString(R.string.ga_action_WhoReferredYou));
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_screen_WhoReferredYou), params);
		Response.Listener<Object> onSuccess = new Response.Listener<Object>() {
			public void onResponse(Object response) {
				startHomeActivity();
			}
		};
		Response.ErrorListener onFailure = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog() ;
				String errorMessage = new CustomVolleyError(error).getErrorMessage() ;
				showAlertDialog(ReferFriendActivity.this, null, Util.getErrorMsg(errorMessage) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		};
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put(FRIEND_TO_REFER, selectedFriendId);
				RequestQueue requestQueue = MyVolley.getRequestQueue();
				final String url1 = ApiHandler.getInstance().getApiUserCheckins() + "/" + checkinId;
				final String url2 = GalberiaApplication.getAppliation().getEndPoint(R.string.API_User_Checkins) + "/" + checkinId;
				GalberiaPutRequest<Object> jsonRequest = new GalberiaPutRequest<Object>(this, url1, url2, requestParams, onSuccess, onFailure ,  String.valueOf(System.currentTimeMillis()));
				requestQueue.add(jsonRequest);	    
	}
	
	/**
	 * Toggles the row's checkbox by hand: checking stores the tapped user's id and unchecking
	 * clears the selection. notifyDataSetChanged then refreshes every row after the change.
	 */
	private AdapterView.OnItemClickListener onItemClickListener= new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			CheckBox cb= (CheckBox) view.findViewById(R.id.Refer_cb_Select);
			if(cb.isChecked()){
				cb.setChecked(false);
				selectedFriendId= null;
			}
			else{
				cb.setChecked(true);
	
				selectedFriendId= ((User)(parent.getAdapter().getItem(position))).getUserId();
				
				
			}
			findViewById(R.id.tv_empty_list_refer).setVisibility(View.GONE);
			friendListView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			}};

	/**
	 * On success the JSON is kept in referredUsersJson so later resumes do not refetch. A null
	 * parse result does nothing more, an empty list brings up the no-friends dialog, and otherwise
	 * the list is sorted, given image URLs and shown.
	 */
	protected void loadReferredFriends(String checkinId){
		Response.Listener<String> onSuccess =  new Response.Listener<String>() {
			public void onResponse(String response) {
				dismissProgressDialog();
				referredUsersJson = response;
				referredUsers = JSONParser.getRefferedUsers(referredUsersJson);
				if(referredUsers != null) {
					Collections.sort(referredUsers, ALPHABETICAL_ORDER);
					if(referredUsers.size() == 0) {
						showNoFriendsDialog();
					} else{
					
						setProfileImageUrls(referredUsers);
						showFriends(referredUsers);
					}
				}
			}
		};
		Response.ErrorListener  onFailure = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog() ;
				// Authorization failures are handed to isAuthorizationFailure with true; only
				// other errors produce an alert here.
				if(! isAuthorizationFailure(error , true)){
					if(! GalberiaApplication.getAppliation().isRelease())
						error.printStackTrace();
					String errorMessage = new CustomVolleyError(error).getErrorMessage() ;
					showAlertDialog(ReferFriendActivity.this, null, Util.getErrorMsg(errorMessage) , new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			}
		};
		
		showProgressDialog(null , getResources().getString(R.string.loading_wait_message ) , false) ;
		CheckinDetails.getRefferalFriends(getApplicationContext(), checkinId, onSuccess, onFailure) ;
	}
	
	
	
	/**
	 * An empty box restores the full loaded list, and any other text goes to the adapter's filter.
	 * Exceptions, such as typing before the first load while adapter is still null, are caught and
	 * printed only outside release builds.
	 */
	protected void setupSearch(){
		EditText searchView = (EditText) findViewById(R.id.ReferFBFriend_editText_search);
		searchView.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {
				Log.e("Line 157", "" + s.toString());
				try {
					if(s.toString().equals(""))	showFriends(referredUsers);
					else adapter.getFilter().filter(s.toString());
				} catch (Exception e) {
					if(!GalberiaApplication.getAppliation().isRelease())
						e.printStackTrace() ;
				}
			}
		});
	}
	
	/**
	 * The first call creates the adapter with this activity as both its context and its callback;
	 * later calls swap the data in place and make the list, not the empty text, visible.
	 */
	protected void showFriends(ArrayList<User> friendList) {
		if(adapter == null){
			adapter = new ReferFriendListAdapter(friendList, this , this);
			friendListView.setAdapter(adapter);
		} else {
			adapter.setArray(friendList);
			findViewById(R.id.tv_empty_list_refer).setVisibility(View.GONE);
			friendListView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Shows the current card's refer message only when the layout has the tip view and the message
	 * is not null, blank or the literal text null; otherwise the view keeps its layout text.
	 */
	protected void showReferMessageTip() {
		try {
			if(findViewById(R.id.refer_friend_message_tip) != null){
				String message = GalberiaApplication.getAppliation().getCurrentCard().getReferFriendMessage() ;
				if(message != null)	 {
					if(message.trim().length() != 0 && ! message.equals("null")){
						TextView referMessage = (TextView)  findViewById(R.id.refer_friend_message_tip) ;
						referMessage.setText(message) ;
					}
				}
			}
		} catch (Exception ex) {
			if(!GalberiaApplication.getAppliation().isRelease()) 
						ex.printStackTrace();
		}
	}
	
	/**
	 * Cancel does nothing; OK closes this screen and goes home.
	 */
	protected void showNoFriendsDialog(){
		dialogs.showDialog( getString(R.string.str_Message), getString(R.string.str_no_fri_found), false, new Dialogs.DialogListner() {
			@Override
			public void onCancelListner() {
			}
			@Override
			public void onOkListner(String action) {
				
					finish();
					startHomeActivity();
			}
		});
	}
	
	/**
	 * Points each user's picture at the Facebook Graph picture URL for their Facebook user id, at
	 * normal size.
	 */
	protected void setProfileImageUrls(ArrayList<User> userList){
		for(User each : userList){
			each.setProfileImageUrl("https://graph.facebook.com/" + each.getFbUserId() + "/picture?type=normal");
		}
	}
	
	@Override
	public void onClick(View v) {
		// Done sends only when a friend is chosen; otherwise a short toast is shown and nothing is
		// sent.
		if (v.getId() == R.id.Refer_btn_Done) {
			if(selectedFriendId != null){
				showProgressDialog(null , getResources().getString(R.string.loading_wait_message ) , false) ;
				sendRefferalsToSelectedFriend(selectedFriendId);
			}
			else 
				Toast.makeText(ReferFriendActivity.this, getResources().getString(R.string.list_selector_error_2), Toast.LENGTH_SHORT).show();
		} else {
			// Skip button and any other view go home
			startHomeActivity();
		}

	}
	
	@Override
	public void onBackPressed() {
		finish();
		startHomeActivity();
	}
	
	/**
	 * Closes any progress dialog before finishing, then starts the home intent with
	 * FLAG_ACTIVITY_CLEAR_TOP, so an existing home instance in the task is brought forward and the
	 * activities above it are cleared.
	 */
	protected void startHomeActivity() {
		dismissProgressDialog();
		finish();
		Intent intent = new Intent(this.getString(R.string.INTENT_HOME));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	
	@Override
	public void onCreate(Bundle previoutInstanceState) {
		super.onCreate(previoutInstanceState);
		setContentView(R.layout.activity_refer_friend);
		dialogs= new Dialogs(this);
		Intent intent = getIntent();
		checkinId = intent.getStringExtra("CHECKIN_ID");
		referredUsers = new ArrayList<User>();
		
		friendListView = (ListView) findViewById(R.id.Refer_lv_friendlist);
		
		// Text filtering is on and only one row can be checked at a time.
		friendListView.setTextFilterEnabled(true);
		friendListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Users are shown here only if JSON is already held; otherwise onResume fetches them.
		if(referredUsersJson != null) {
			referredUsers = JSONParser.getRefferedUsers(referredUsersJson);
			if(referredUsers != null && referredUsers.size() != 0) {
				setProfileImageUrls(referredUsers);
				showFriends(referredUsers);
			} else {
				showNoFriendsDialog();
			}
			
		}
		

		
		friendListView.setOnItemClickListener(onItemClickListener);
			
		showReferMessageTip();
		setupSearch();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only until a response has been stored, so coming back to this screen after a
		// load does not reload.
		if(referredUsersJson == null ) loadReferredFriends(checkinId);
	}

	@Override
	public void setSelectedFriendsId(String selectedFriendsId) {
		selectedFriendId=selectedFriendsId;
	}

	@Override
	public String getSelectedFriendsId() {
		return selectedFriendId;
	}
}
