package com.galberia;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.adaptor.NewsRecyclerAdapter;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.UserNotification;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.NewsRequest;
import com.galberia.requests.NotificationStatusRequest;
import com.galberia.utilities.Alert;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaRecyclerView;

import java.util.ArrayList;

/**
 * Displays the news list for the current user.
 */
public class NewsActivity extends BaseNewsActivity implements View.OnClickListener
{

	/**This is the adapter which convert news response object to Views for Recyclerview. */
	protected NewsRecyclerAdapter newsAdapter;

	/**This is UI control used as RecyclerView.*/
	protected GalberiaRecyclerView newsRecyclerView;

	/**This is View.No item will show this view if user has not news item.*/
	protected TextView noNewsText = null;

	/**This is View used to call onClick listener for edit UI event*/
	protected View editButton;

	/**This is a boolean type used to enable or disable news item editing option*/
	protected boolean editMode = false;

	/**This is used to keep track of news id which user has read through app*/
	protected ArrayList<String> readNewsIds = null;

	/**This is a UI control which overrides the default swipe to refresh action for RecyclerViewk */
	protected SwipeRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news, true);
		performDefaultAction();
	}
	/**
	 * Toggles edit mode when the edit button is clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.view_news_edit)
		{
			toggleEditMode(true);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateRefreshState();
	}

	/**
	 * Disables pull to refresh and shows the not logged in message when there is no current user.
	 */
	protected void updateRefreshState()
	{
		// This runs on every resume, so logging out while away switches the screen to the
		// not-logged-in message.
		if (GalberiaApplication.getAppliation().getCurrentUser() == null)
		{
			refreshLayout.setEnabled(false);
			newsRecyclerView.setEmptyView(findViewById(R.id.NoNewsOfferInfo));
			noNewsText.setText(getResources().getString(R.string.news_not_logged_in));
			editButton.setVisibility(View.GONE);
		}
		else
		{
			refreshLayout.setEnabled(true);
		}
	}
	/**
	 * This called for default action when user view load on screen. It will fetch news
	 * for logged in user.
	 */
	protected void performDefaultAction()
	{
		noNewsText = (TextView) findViewById(R.id.no_news_text);
		editButton = findViewById(R.id.view_news_edit);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.news_swipe_refresh_layout);
		newsRecyclerView = (GalberiaRecyclerView) findViewById(R.id.news_recycler_view);
		// Above KITKAT_WATCH the view's own method is used, and older versions go through
		// ViewCompat.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH)			//for setting scrollview nested/listview inside scrollview, lollipop issue
			newsRecyclerView.setNestedScrollingEnabled(false);
		else
			ViewCompat.setNestedScrollingEnabled(newsRecyclerView, false);		//for setting scrollview nested/listview inside scrollview, older version issue
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		newsRecyclerView.setLayoutManager(layoutManager);

		refreshLayout.setColorSchemeResources(R.color.swipe_refresh_spinner_color);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull to refresh does nothing without a user, and updateRefreshState disables it
				// in that case.
				if (GalberiaApplication.getAppliation().getCurrentUser() != null)
				{
					refreshLayout.setRefreshing(true);
					refreshNewsList(false);
				}
			}
		});
		// This is posted so it runs once the layout is attached. It is the automatic first load,
		// so it shows the progress dialog, unlike a pull to refresh.
		refreshLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshLayout.setRefreshing(false);
				if (GalberiaApplication.getAppliation().getCurrentUser() != null)
				{
					refreshNewsList(true);
				}
			}
		});
		editButton.setOnClickListener(this);
	}

	/**
	 * Fetches the news of the current user from the server and displays them.
	 */
	@Override
	protected void refreshNewsList(final boolean isAuto)
	{
		RequestQueue requestQueue = MyVolley.getRequestQueue();
		// Show dialog if direct from menu and app opens. If from pull down, then don't show dialog.
		if (isAuto)
			showProgressDialog("", getString(R.string.str_FetchingData), false);

		if (Util.hasInternetAccess(NewsActivity.this))
		{
			NewsRequest<ArrayList<UserNotification>> newsRequest = new NewsRequest<>(this,
					new Response.Listener<ArrayList<UserNotification>>()
					{
						@Override
						public void onResponse(ArrayList<UserNotification> response)
						{
							if(response.size()==0)
							{
								noNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
							}
							if (refreshLayout != null && refreshLayout.isRefreshing())
								refreshLayout.setRefreshing(false);
							// Unread ids are collected before updateNewsReadList sends them. The
							// badge is cleared and the list is shown afterwards.
							markNewsAsRead(response);
							updateNewsReadList(response);
							clearNewsBadge();
							displayNews(response);
						}

					}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (refreshLayout != null && refreshLayout.isRefreshing())
						refreshLayout.setRefreshing(false);
					dismissProgressDialog();
					CustomVolleyError customVolleyError = new CustomVolleyError(error);

					showAlertDialog(NewsActivity.this, null, customVolleyError.getErrorMessage(), null);

				}
			}, String.valueOf(System.currentTimeMillis()));

			requestQueue.add(newsRequest);
		}
		else
		{
			refreshLayout.setRefreshing(false);
			dismissProgressDialog();
			Alert.showAlertView(NewsActivity.this);
			if(GalberiaApplication.getAppliation().getCurrentUser() != null)
			{
				noNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
			}
			else
				noNewsText.setText(getResources().getString(R.string.news_not_logged_in));
		}
	}

	protected void markNewsAsRead(ArrayList<UserNotification> newsItems){
		for(UserNotification newItem : newsItems)
		{
			if(newItem.getReadAt() == null)
			{
				// Only items without a read time are added. updateNewsReadList empties readNewsIds
				// once its ids are taken for sending.
				addNewsItemToReadList(newItem.getId());
			}
		}
	}

	public void updateNewsReadList(ArrayList<UserNotification> newsItems){
		String readNewsTime = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE);
		ArrayList<String> newsReadViaPush = new ArrayList<>();
		String pushMessage = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE);
		if(!Util.isEmptyString(readNewsTime) && readNewsTime.equals(getResources().getString(R.string.str_read_via_push)) && pushMessage!=null && pushMessage.length()>0)
		{
			for (int i = 0; i < newsItems.size(); i++)
			{
				if(newsItems.get(i).getMessage().equals(pushMessage))
				{
					newsReadViaPush.add(newsItems.get(i).getId());
				}

			}
		}

		// Push-read ids are removed from the app-read list, so each id is reported under only one
		// channel. Example: readNewsIds ["1","2","3"] with "2" matching the push message gives the
		// app request "1,3" and the push request "2".
		if(newsReadViaPush.size()>0)
		{
			try{
				for(int i=0;i<newsReadViaPush.size(); i++){
					for(int j=0; j<readNewsIds.size();j++){
						if(newsReadViaPush.get(i).equals(readNewsIds.get(j))){
							readNewsIds.remove(j);
							j--;
						}
					}
				}
			}catch (Exception e){
				if(!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
		}

		String newsList = getNewsIdList();
		if (readNewsIds != null)
			readNewsIds.clear();
		String newsListPush = "";
		if(newsReadViaPush.size()>0)
			newsListPush = getNewsIdFromPushList(newsReadViaPush);
		// Each request is sent only for a non-empty comma-joined id list.
		if(newsList!=null && (!newsList.equals("")) && newsList.length()>0)
		{
			RequestQueue requestQueue = MyVolley.getRequestQueue();
			NotificationStatusRequest request = new NotificationStatusRequest(this, null, newsList, getResources().getString(R.string.str_read_via_app),null,null, String.valueOf(System.currentTimeMillis()));
			requestQueue.add(request);
		}
		if(newsListPush !=null && (!newsListPush.equals("")) && newsListPush.length()>0 ){
			RequestQueue requestQueue = MyVolley.getRequestQueue();
			NotificationStatusRequest request = new NotificationStatusRequest(this, null, newsListPush, getResources().getString(R.string.str_read_via_push),null,null, String.valueOf(System.currentTimeMillis()));
			requestQueue.add(request);
		}
	}

	private String getNewsIdList()
	{
		// Returns null when no id was ever added, "" for an empty list, and otherwise the ids
		// joined by commas without a trailing comma, for example ["4","7"] gives "4,7".
		StringBuilder sb = new StringBuilder();
		String list;
		if (readNewsIds != null)
		{
			for (String id : readNewsIds)
			{
				sb.append(id);
				sb.append(",");
			}
			list = "";

			if (sb.length() > 0)
			{
				sb.setLength(sb.length() - 1);
				list = sb.substring(0, sb.length());
			}
			return list;
		}
		else
		{
			return null;
		}
	}

	private String getNewsIdFromPushList(ArrayList<String> newsReadViaPush)
	{
		// Same joining as getNewsIdList, but returns null for an empty list.
		StringBuilder sb = new StringBuilder();
		String list;
		if (newsReadViaPush.size()>0)
		{
			for (String id : newsReadViaPush)
			{
				sb.append(id);
				sb.append(",");
			}
			list = "";

			if (sb.length() > 0)
			{
				sb.setLength(sb.length() - 1);
				list = sb.substring(0, sb.length());
			}
			return list;
		}
		else
		{
			return null;
		}
	}

	protected void clearNewsBadge()
	{
		BadgeUtils.setUserNewsBadgeCount(this, 0);
	}

	/**
	 * This is when edit perform for news text view. it will update display style and call
	 * respective methods in News Adapter class.
	 */
	protected void toggleEditMode(boolean toggleViewText)
	{
		if (toggleViewText) {

			// The tag holds the label state, and a missing tag counts as false. editMode below
			// flips on every call, so passing false changes only the mode and leaves the label as
			// it is.
			if (editButton.getTag() != null && ((boolean) editButton.getTag()))
			{
				editButton.setTag(false);
				((TextView)editButton).setText(R.string.str_news_edit);
			}
			else
			{
				editButton.setTag(true);
				((TextView)editButton).setText(R.string.str_news_done);
			}

		}
		editMode = !editMode;
		if (newsAdapter != null)
		{
			newsAdapter.setEditClick(editMode);
			newsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * This is call when to validate user login is logged in or not.
	 * If no user exists, it stores a login marker in shared preferences and opens the details screen.
	 */
	@Override
	protected void checkLogin(boolean isCurrentScreen)
	{
		if (GalberiaApplication.getAppliation().isUserNotExist(GalberiaApplication.getAppliation().getCurrentUser()))
		{
			// The marker is stored before the details screen opens, so that screen can read it on
			// start.
			GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER, getResources().getString(R.string.str_galberia_user_login));
			Intent intent = new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
			startActivity(intent);
		}
	}

	/**
	 * This is called when news are on UI. It set view.
	 *
	 * @param newsList This is the all news objects from news response.
	 */
	protected void displayNews(ArrayList<UserNotification> newsList)
	{
		// The edit button is hidden when there are no news items.
		if(newsList.size()==0)
		{
			editButton.setVisibility(View.GONE);
		}
		else
		{
			editButton.setVisibility(View.VISIBLE);
		}
		dismissProgressDialog();
		// A new adapter is built on every response and given the current editMode, so edit mode
		// survives a refresh.
		newsAdapter = new NewsRecyclerAdapter(newsList, this, editMode, editButton);
		newsRecyclerView.setAdapter(newsAdapter);
		newsRecyclerView.setEmptyView(findViewById(R.id.NoNewsOfferInfo));
	}

	public void addNewsItemToReadList(String id)
	{
		// The list is created on the first add, and duplicate ids are kept.
		if (readNewsIds == null)
			readNewsIds = new ArrayList<String>();
		readNewsIds.add(id);
	}
}
