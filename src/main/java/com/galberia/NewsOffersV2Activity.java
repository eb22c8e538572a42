package com.galberia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galberia.adaptor.AdapterNewsOffersV2List;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.RedeemableItem;
import com.galberia.models.User;
import com.galberia.models.UserNotification;
import com.galberia.models.UserNotificationAndRewards;
import com.galberia.models.UserNotificationV2;
import com.galberia.models.UserReward;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.NotificationStatusRequest;
import com.galberia.requests.UserNotificationAndRewardRequest;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.galberia.utilities.DateUtility;
import com.galberia.utilities.Util;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

@Deprecated
public class NewsOffersV2Activity extends BaseNewsActivity implements  AdapterView.OnItemClickListener
{
    protected ListView newsListView;
    protected SwipeRefreshLayout refreshLayout;
    private ImageLoader imageLoader;
    protected Boolean refreshRequested = false;
    protected TextView emptyNewsText = null;
    protected ListView swipeListView = null;
    protected SwipeDismissList swipeDismissList = null;
    protected UserNotificationAndRewardRequest<UserNotificationAndRewards> newsOffersRequest;
    protected UserNotificationAndRewards notificationAndRewards = null;
    protected AdapterNewsOffersV2List newsAdapter = null;
    protected ArrayList<UserNotificationV2> newsItems = new ArrayList<>();
    protected ArrayList<UserReward> birthdayRewards = new ArrayList<>();
    protected SimpleDateFormat expiryDateFormat;
    protected Date currentDate;
    protected DateUtility dateUtility;
    protected SimpleDateFormat rewardDateFormat;
    /**
     * This is the upper bound in hours of the THIS_WEEK expiry bucket: 168 = 7 × 24.
     */
    protected int expiryWindowHours = 168;
    private Dialogs mDialog = null;
    /**
     * A value of -1 means there is no reward to open. checkForDetailScreenAction acts only on a
     * positive id.
     */
    private long rewardId = -1L;

    // this keeps track of the news items that have been read.
    private ArrayList<String> newsItemReadList = null;

    /******************************************************************
     * Method: cacheRedeemableImages
     * Caches the images of the redeemables in memory and on disc
     *******************************************************************/
    private void cacheRedeemableImages(ArrayList<RedeemableItem> redeemables)
    {
        if (redeemables != null && redeemables.size() > 0)
        {
            ImageLoadingListener loadingListener = new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    Log.e("Image loading error", failReason.toString());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            };

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();

            for (int counter = 0; counter < redeemables.size(); counter++)
            {
                RedeemableItem reward = redeemables.get(counter);
                imageLoader.loadImage(reward.getImage(), options, loadingListener);
            }
        }
    }

    /******************************************************************
     * Method: getNewsIdFromPushList
     * Generates a comma separated list of ids given a list
     * @return A comma separated list of ids
     *******************************************************************/
    private String getNewsIdFromPushList(ArrayList<String> newsPushIdReadList)
    {
        // Returns null for an empty list. Otherwise it returns the ids joined by commas with no
        // trailing comma; for example, ["12", "40"] gives "12,40".
        String newsIds = null;
        if (newsPushIdReadList.size() > 0)
        {
            StringBuilder builder = new StringBuilder();
            for (String newsId : newsPushIdReadList)
            {
                builder.append(newsId).append(",");
            }

            newsIds = "";
            if (builder.length() > 0) {
                newsIds += builder.substring(0, builder.length()-1);
            }
        }
        return newsIds;
    }
    /******************************************************************
     * Method: getNewsIdList
     * Gets a comma separated list of news Ids. This is done for the server side
     * call so that less calls are made.
     *******************************************************************/
    private String getNewsIdList()
    {
        // Returns null when no id was ever queued and "" when the list is empty. Otherwise it
        // returns the ids joined by commas, for example "12,40".
        String newsIds = null;
        if (newsItemReadList != null)
        {
            StringBuilder builder = new StringBuilder();
            for (String newsId : newsItemReadList)
            {
                builder.append(newsId).append(",");
            }

            newsIds = "";
            if (builder.length() > 0) {
                newsIds += builder.substring(0, builder.length()-1);
            }
        }
        return newsIds;
    }

    protected void setEditMode (boolean swipable)
    {
        try
        {
            // Swipe stays disabled unless editing is turned on, and the toast shows only when
            // enabling. Exceptions, such as one raised before swipeDismissList exists, are only
            // logged outside release builds.
            swipeDismissList.setSwipeDisabled(!swipable);
            if (swipable) {
                Toast.makeText(this, R.string.message_news_editing_enabled, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception exception)
        {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }
    }

    /******************************************************************
     * Method: initRewardDateFormat
     * Initialize the format in which date must be parsed in order to apply
     * expiry details. Only the first reward with an end date is used.
     *******************************************************************/
    protected void initRewardDateFormat(ArrayList<UserReward> rewardList)
    {
        // Only the first reward with a non-empty end date picks the format, and later rewards are
        // parsed with it. If no reward has an end date, rewardDateFormat keeps its previous value,
        // which is null on the first load.
        for (UserReward reward : rewardList) {
            if(!TextUtils.isEmpty(reward.getEndDateTZ())) {
                rewardDateFormat = new SimpleDateFormat(dateUtility.getFormat(reward.getEndDateTZ()));
                break;
            }
        }
    }

    /******************************************************************
     * Method: hasNewsNotifications
     * Checks whether there are news notifications to display. This is used to
     * decide whether the NEWS EDIT button is shown
     *******************************************************************/
    protected boolean hasNewsNotifications()
    {
        // This counts the raw notification list, including surveys left out of newsItems.
        // notificationAndRewards must be non-null, which the caller checks.
        return ((notificationAndRewards.getUserNotificationList() != null) && (notificationAndRewards.getUserNotificationList().size() > 0));
    }

    /******************************************************************
     * Method: isEditEnabled
     * Return whether this is a customer that has the ability to edit the news.
     * Editing is disabled here.
     *******************************************************************/
    protected boolean isEditEnabled()
    {
        // While this is false, the edit-button visibility changes and the undo discard in onStop
        // are skipped.
        return false;
    }

    /******************************************************************
     * Method: openNewsDetail
     * Launches the details for the selected item. For offer
     * notifications we simply open the Reward detail.
     *******************************************************************/
    protected void openNewsDetail(int position)
    {
        openRewardDetail(position);
    }

    /******************************************************************
     * Method: updateBirthdayOffer
     * Updates the birthday offer in the screen with the current properties.
     * Called after the list has been loaded and on restart.
     *******************************************************************/
    protected void updateBirthdayOffer()
    {
        // The offer is shown only when the resource flag is on and the current user has a
        // non-empty birthday. Availability depends on birthdayRewards, so this runs after that
        // list is filled.
        if (getResources().getBoolean(R.bool.enableBirthdayOfferOnNews) &&
                    GalberiaApplication.getAppliation().getCurrentUser().getBirthday() != null &&
                        !GalberiaApplication.getAppliation().getCurrentUser().getBirthday().equals("")) {
            findViewById(R.id.rl_birthDayOffer).setVisibility(View.VISIBLE);

            DateUtility dateUtility = new DateUtility(this);
            Date birthday = dateUtility.convertDateStringIntoDateObject(this, GalberiaApplication.getAppliation().getCurrentUser().getBirthday());
            int monthsToBirthday;

            // Date.getMonth and Calendar.MONTH both count from 0, so months subtract directly. For
            // example, birth month 2 with current month 10 gives (12 - 10) + 2 = 4, and birth
            // month 10 with current month 2 gives 8.
            if (birthday.getMonth() >= Calendar.getInstance().get(Calendar.MONTH))
                monthsToBirthday = Math.abs(birthday.getMonth() - Calendar.getInstance().get(Calendar.MONTH));
            else
                monthsToBirthday = (12 - Calendar.getInstance().get(Calendar.MONTH)) + birthday.getMonth();

            // A value of 0 means the current month is the birth month. The offer shows as
            // available only if a birthday reward was loaded.
            if (monthsToBirthday == 0 && birthdayRewards.size() != 0) {
                findViewById(R.id.rl_birthdayOfferAvail).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_offerUnavailText).setVisibility(View.INVISIBLE);

                // This counts the days left in the month. In a 30-day month on day 12 it is 30 -
                // 12 = 18.
                int daysRemaining = Math.abs(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                ((TextView) findViewById(R.id.tv_days_remaining)).setText(String.valueOf(daysRemaining));

                findViewById(R.id.rl_birthDayOffer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the first birthday reward.
                        openBirthdayOffer(0);
                    }
                });
            } else {
                // In the birth month with no birthday reward, the next birth month is shown as 11
                // months away.
                if (monthsToBirthday == 0)
                    monthsToBirthday = 11;

                findViewById(R.id.tv_offerUnavailText).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_birthdayOfferAvail).setVisibility(View.INVISIBLE);

                // When the birth month is one month away, the days left in the current month are
                // shown instead, e.g. 31 - 20 = 11 on the 20th of a 31-day month.
                if (monthsToBirthday == 1) {
                    int daysRemaining = Math.abs(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    ((TextView) findViewById(R.id.tv_offerUnavailText)).setText(String.format("%d days until your birth month", daysRemaining));
                } else {
                    ((TextView) findViewById(R.id.tv_offerUnavailText)).setText(String.format("%d months until your birth month", monthsToBirthday));
                }
            }
        }
    }

    /******************************************************************
     * Method: setupViews
     * This method will initialze all widgets and objects to setup this
     * screen
     *******************************************************************/
    protected void setupViews()
    {
        dateUtility = new DateUtility (this);

        // initialize the list view for this screen.
        newsListView = findViewById(R.id.NewsV2_lv_PullToRefresh);

        // setup swipe layout.
        refreshLayout = findViewById(R.id.view_pull_to_refresh);

        // coloring for Swipe Refresh
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_spinner_color);

        swipeListView = newsListView;

        // load the swipeDismissView
        setupSwipeDismiss (newsListView);

        // refreshRequested is set before the checks so the branches that do not fetch stop the
        // spinner themselves. The fetch branch stops it in onPostExecute.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                findViewById(R.id.NoNewsOfferInfo).setVisibility(View.INVISIBLE);
                // mark that a refresh was requested by the user
                refreshRequested = true;

                if (Util.hasInternetAccess(NewsOffersV2Activity.this)) {
                    if (GalberiaApplication.getAppliation().getCurrentUser() != null) {               // user is logged in
                        findViewById(R.id.NoNewsOfferInfo).setVisibility(View.GONE);

                        // A swipe refresh shows its own spinner, so no progress dialog is needed.
                        refreshNewsList(false);
                    } else {    // user is not logged in.
                        if (refreshRequested)
                            refreshLayout.setRefreshing(false);

                        findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
                        emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));

                        // hide the edit button since this is only valid for logged in customers.
                        if (isEditEnabled())
                            findViewById(R.id.NewsV2_edit).setVisibility(View.INVISIBLE);
                    }
                } else {    // we check to see whether we should show the news with the no internet.
                    if (refreshRequested)
                        refreshLayout.setRefreshing(false);

                    Alert.showAlertView(NewsOffersV2Activity.this);
                    if (newsItems.size() == 0 && birthdayRewards.size() == 0)
                        findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
                }
            }
        });

        newsListView.setOnItemClickListener(this);
        if( Util.hasInternetAccess(this) ) {
            newsListView.setVisibility(View.VISIBLE);

            if( GalberiaApplication.getAppliation().getCurrentUser() != null ) {
                findViewById(R.id.NoNewsOfferInfo).setVisibility(View.GONE);
                // The first load shows a progress dialog.
                refreshNewsList(true);
            }
            else {
                if (refreshRequested)
                    refreshLayout.setRefreshing(false);

                findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
                emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));

                // hide the edit button since this is only valid for logged in customers.
                if (isEditEnabled())
                    findViewById(R.id.NewsV2_edit).setVisibility(View.INVISIBLE);
            }
        } else {
            if (refreshRequested)
                refreshLayout.setRefreshing(false);

            Alert.showAlertView(this);
            // When offline, the list is hidden. The message text is replaced only when no news or
            // birthday reward is held from an earlier load.
            newsListView.setVisibility(View.GONE);

            findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
            if (newsItems.size() == 0 && birthdayRewards.size() == 0)
            {
                if (GalberiaApplication.getAppliation().getCurrentUser() != null)
                    emptyNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
                else
                    emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));
            }
        }
    }

    /******************************************************************
     * Method: countUnreadRewards
     * Returns those rewards that have not been read/opened in the app
     *******************************************************************/
    protected int countUnreadRewards(ArrayList<UserReward> rewards)
    {
        int unreadCount = 0;
        for (UserReward reward : rewards) {
            // A null read time counts as unread.
            if (reward.getReadAt() == null)
                unreadCount++;
        }
        return unreadCount;
    }

    /******************************************************************
     * Method: addNotifications
     * Wraps each notification as a news item and adds it to the common
     * list of news/offers
     *******************************************************************/
    protected void addNotifications (ArrayList<UserNotification> userNotificationList)
    {
        UserNotificationV2 newsItem;

        // Every unread notification is queued for read-marking, even a survey that the flag below
        // keeps out of the displayed list.
        for (UserNotification notification : userNotificationList)
        {
            newsItem = new UserNotificationV2();
            newsItem.setNews (true);
            newsItem.setNotifications (notification);

            // remember unread news so they can be marked as read.
            if (notification.getReadAt() == null)
                addNewsItemToReadList(notification.getId());

            if (getResources().getBoolean(R.bool.removeSurveyFromNewsOffers)) {
                if(notification.getUser_survey_id() == null) {
                    newsItems.add(newsItem);
                }
            } else {
                newsItems.add(newsItem);
            }
        }
        // we update this list of notifications to mark them as read.
        updateNewsReadList (userNotificationList);
    }

    /******************************************************************
     * Method: addRewards
     * Generates a view item with the reward informaton and adds it to the
     * common list item of news/offers of the type "UserNotificationV2"
     * @postprocess Birthday offers are kept in a separate list.
     *******************************************************************/
    protected void addRewards (ArrayList<UserReward> rewardList)
    {
        // A null or empty list adds nothing. Redeemables are mapped by id only when a current card
        // exists; otherwise every offer gets an empty map. With duplicate ids the last redeemable
        // wins.
        if (rewardList != null && rewardList.size() > 0) {
            UserNotificationV2 offerItem;
            HashMap<String, RedeemableItem> redeemableMap = new HashMap<> ();

            if (GalberiaApplication.getAppliation().getCurrentCard() != null) {
                ArrayList<RedeemableItem> redeemableList = notificationAndRewards.getRedeemables();
                if (redeemableList != null && redeemableList.size() > 0) {
                    for (RedeemableItem redeemable : redeemableList) {
                        redeemableMap.put(redeemable.getId(), redeemable);
                    }
                }
            }

            /* process each of the offers and add it to the list for display */
            for (UserReward reward : rewardList)
            {
                offerItem = new UserNotificationV2();
                offerItem.setNews (false);
                offerItem.setOffers (reward, redeemableMap);

                // A reward whose trimmed, lower-cased name contains "birthday reward" goes only to
                // the birthday list and never appears as a row.
                if (reward.getName() != null && reward.getName().trim().toLowerCase().contains("birthday reward"))
                    birthdayRewards.add(reward);
                else
                    newsItems.add(offerItem);
            }
        }
    }

    /******************************************************************
     * Method: openBirthdayOffer
     * Starts the reward detail activity for the birthday offers.
     * @param offersIndex The index of the selected offer.
     *******************************************************************/
    protected void openBirthdayOffer (int offersIndex)
    {
        // The receiver gets the birthday list and an index into that list.
        Intent rewardIntent = new Intent (getString (R.string.INTENT_NEWSOFFERS_DETAIL));

        // set the list for the offers and the selected index.
        rewardIntent.putExtra(getString(R.string.Extra_UserReward_List), birthdayRewards);
        rewardIntent.putExtra (getString (R.string.Extra_UserReward_Index), offersIndex);

        // start the new news offers activity
        startActivity (rewardIntent);
    }

    /******************************************************************
     * Method: openRewardDetail
     * Starts the reward detail activity.
     * @param offersIndex The index of the selected offer.
     *******************************************************************/
    protected void openRewardDetail (int offersIndex)
    {
        // The receiver gets the whole reward list from the last response and the index in it of
        // the reward that the row at offersIndex shows.
        Intent rewardIntent = new Intent (getString (R.string.INTENT_NEWSOFFERS_DETAIL));

        // set the list for the offers and the selected index.
        rewardIntent.putExtra(getString(R.string.Extra_UserReward_List), notificationAndRewards.getRewardList());
        rewardIntent.putExtra (getString (R.string.Extra_UserReward_Index), notificationAndRewards.getRewardList().indexOf(newsItems.get(offersIndex).getOffers()));

        // start the new news offers activity
        startActivity (rewardIntent);
    }

    /******************************************************************
     * Method: filterExpiredRewards
     * Iterates through all the available rewards and removes the ones
     * that have expired. We then use the "Update Expiry Date" of the
     * remaining offers for display in the UI.
     *******************************************************************/
    protected void filterExpiredRewards (ArrayList<UserReward> rewardList)
    {
        // Precondition: rewardDateFormat and currentDate are set. Expired rewards are removed from
        // the passed list in place through the iterator. A reward with no end date, or whose date
        // fails to parse, stays in the list with no expiry set.
        expiryDateFormat = new SimpleDateFormat(this.getString(R.string.date_offersExpiryTimeFormat));
        DateUtility dateUtility = new DateUtility(this);

        Iterator<UserReward> iterator = rewardList.iterator();
        while (iterator.hasNext()) {
            UserReward reward = iterator.next();

            if(!TextUtils.isEmpty(reward.getEndDateTZ())) {
                // The end date is rewritten by setExpiryDateOnScreen and then parsed back with
                // rewardDateFormat, so both sides of the comparison go through the same format.
                String offerDate = dateUtility.setExpiryDateOnScreen(this, reward.getEndDateTZ(), this.dateUtility.getFormat(reward.getEndDateTZ()));
                try {
                    Date offerExpiryDate = rewardDateFormat.parse(offerDate);

                    // The test is strictly after, so a reward expiring exactly now is kept with 0
                    // hours left.
                    if (currentDate.after(offerExpiryDate))
                        iterator.remove();
                    else {
                        // Hours are whole and truncated by integer division. An expiry 47 hours 50
                        // minutes away gives 47 and falls in the TOMORROW bucket; an expiry equal
                        // to the current time gives 0.
                        long diffInHours = (offerExpiryDate.getTime() - currentDate.getTime()) / (60 * 60 * 1000);

                        // this sets the expiry with respect to a certain window.
                        setRewardExpiry(reward, offerExpiryDate, diffInHours);
                    }
                } catch (Exception exception) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /******************************************************************
     * Method: refreshBadgeList
     * Refreshes the list from the notifications stored in the application.
     *******************************************************************/
    protected void refreshBadgeList ()
    {
        try {
            if( getResources().getBoolean(R.bool.doShowBadges) && GalberiaApplication.getAppliation().getUserNotifications() != null)
            {
                ArrayList<UserNotificationV2> userNotifications = GalberiaApplication.getAppliation().getUserNotifications();

                if (userNotifications != null)
                {
                    // This takes the list stored in onPostExecute. Any exception, including one
                    // from an adapter not yet created, is only logged outside release builds.
                    newsItems = userNotifications;
                    newsAdapter.notifyDataSetChanged();
                 }
            }
        } catch (Exception exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }
    }

    /******************************************************************
     * Method: setRewardExpiry
     * Sets the expiry of the reward given the hours difference from current date
     * to the expiry date.
     * @param reward A reference to reward whose expiry we will set.
     * @param offerExpiryDate A reference to the date that this reward expires. This will help us format our date.
     * @param diffInHours The number of hours until expiry.
     *******************************************************************/
    protected void setRewardExpiry (UserReward reward, Date offerExpiryDate, long diffInHours)
    {
        // Buckets by hours left: 0 to 24 is today, 25 to 48 is tomorrow, 49 to expiryWindowHours
        // is this week with the formatted date, and anything larger is older than a week.
        // expiryDateFormat must already be set; filterExpiredRewards sets it before calling here.
        if (diffInHours >= 0 && diffInHours <= 24)
        {
            reward.setExpiryDate(getString(R.string.str_offer_expires, getString(R.string.str_Today)));
            reward.setOfferExpiry(UserReward.Expiry.TODAY);
        }
        else if (diffInHours > 24 &&
                diffInHours <= 48)
        {
            reward.setExpiryDate(getString(R.string.str_offer_expires, getString(R.string.str_Tomorrow)));
            reward.setOfferExpiry(UserReward.Expiry.TOMORROW);
        }
        else if (diffInHours > 48 &&
                diffInHours <= expiryWindowHours)
        {
            reward.setExpiryDate(getString(R.string.str_offer_expires, expiryDateFormat.format(offerExpiryDate)));
            reward.setOfferExpiry(UserReward.Expiry.THIS_WEEK);
        }
        else
        {
            reward.setOfferExpiry(UserReward.Expiry.OLDER_THAN_WEEK);
            reward.setExpiryDate(getString(R.string.str_offer_expires, expiryDateFormat.format(offerExpiryDate)));
        }
    }

    /******************************************************************
     * Method: setupSwipeDismiss
     * Sets up the swipe list for this activity. Also creates a callback
     * that adds the undelete functionality.
     *******************************************************************/
    protected void setupSwipeDismiss (ListView swipedListView)
    {
        // Sets up the dismiss callback for the swiped list view.
        SwipeDismissList.UndoMode undoMode = SwipeDismissList.UndoMode.values()[0];
        // The first UndoMode constant is used. Only a news row swiped with internet access returns
        // an Undoable. Every other case puts the row back and returns null.
        swipeDismissList = new SwipeDismissList(swipedListView, new SwipeDismissList.OnDismissCallback() {

            @Override
            public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position)
            {
                final UserNotificationV2 item = newsAdapter.getItem(position);
                try
                {
                     if (Util.hasInternetAccess(NewsOffersV2Activity.this))         // there is internet access..
                    {
                        if (item != null && item.isNews())       // only news items can be deleted
                        {
                            // The row leaves the adapter at once. The server delete waits for
                            // discard(), so undo needs no server call.
                            newsAdapter.removeItemFromList(position);

                            return new SwipeDismissList.Undoable()
                            {
                                @Override
                                public String getTitle()
                                {
                                    return getString(R.string.str_news_deleted) + item.getNotifications().getMessage();
                                }

                                // puts the removed item back into the list.
                                @Override
                                public void undo()
                                {
                                    // Puts the item back at the position it was swiped from.
                                    newsAdapter.addItemFromList(position, item);
                                }

                                // Called when we know it is safe to delete the element
                                @Override
                                public void discard()
                                {
                                    try
                                    {
                                        // this sends a delete request for 1 message.
                                        UserNotificationAndRewards.deleteNews(NewsOffersV2Activity.this, item.getNotifications().getId(), null, null);

                                        Bundle contentParams = new Bundle();
                                        // The success event is logged once the delete call is
                                        // issued, not on a server reply.
                                        contentParams.putString(getString(R.string.ga_event_DeleteNews), getString(R.string.ga_action_NewsDeletionSuccess));
                                        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Notifications), contentParams);
                                    } catch (Exception exception) {
                                        if (!GalberiaApplication.getAppliation().isRelease()) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }
                            };
                        }
                        else        // cannot delete the user news item
                        {
                            Toast.makeText(NewsOffersV2Activity.this, getString(R.string.str_offers_cannotdelete), Toast.LENGTH_SHORT).show();
                            // Offers cannot be deleted, so the row the swipe removed is restored.
                            undoNewsDelete();

                            Bundle contentParams = new Bundle();
                            contentParams.putString(getString(R.string.ga_event_DeleteNews), getString(R.string.ga_action_NewsDeletionFailure));
                            Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Notifications), contentParams);
                        }
                    }
                    else    // there is no internet access.
                    {
                        Alert.showAlertView(NewsOffersV2Activity.this);
                        undoNewsDelete();
                    }
                } catch (Exception exception) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        exception.printStackTrace();
                    }
                }
                return null;
            }

            /*
             * Simple private function that undos the last delete operation performed by the list view. This operation basically
             * undos the delete action in the absence of internet or when user cannot delete the swiped item (Error)
             */
            private void undoNewsDelete()
            {
                newsAdapter.notifyDataSetChanged();
                swipeDismissList.performUndo();
            }
        }, undoMode);
        swipeDismissList.setRequireTouchBeforeDismiss(false);

        // In multi-undo mode the undo bar gets no combined text.
        if (undoMode == SwipeDismissList.UndoMode.MULTI_UNDO) {
            swipeDismissList.setUndoMultipleString (null);
        }

        try
        {
            // disables the SWIPE gesture
            setEditMode (false);
            final TextView editButton = findViewById (R.id.NewsV2_edit);
            editButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button's tag holds the edit state. A null tag counts as not editing, so
                    // the first tap turns editing on.
                    if (editButton.getTag() != null && (Boolean) editButton.getTag())
                    {
                        editButton.setTag (false);
                        setEditMode (false);

                        editButton.setText (R.string.str_news_edit);
                    }
                    else
                    {
                        editButton.setTag (true);
                        setEditMode (true);

                        editButton.setText (R.string.str_news_done);
                    }
                }
            });
        } catch (Exception | NoSuchFieldError exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
            setEditMode (false);        // this disables touch and swipe gestures
        }
    }

    /******************************************************************
     * Method: updateCurrentDate
     * Calculates the current date that we use for this activity as a
     * threshold date
     *******************************************************************/
    protected void updateCurrentDate ()
    {
        try {
            // Formatting now and parsing it back drops whatever rewardDateFormat does not carry,
            // so the current time and the parsed expiry dates compare at the same precision. If
            // the format holds only a date, currentDate becomes midnight today. On failure
            // currentDate keeps its previous value.
            String currentDateString = rewardDateFormat.format(new Date());
            currentDate = rewardDateFormat.parse (currentDateString);
        } catch (Exception exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }
    }

    /******************************************************************
     * Method: updateBadgeCount
     * This updates the badge count given a list of rewards
     *******************************************************************/
    protected void updateBadgeCount (ArrayList<UserReward> rewardList)
    {
        int badgeCount = 0;

        try
        {
            if (rewardList != null && rewardList.size() > 0)
            {
                // When the card reports decreaseBadgeCount, the badge is the unread count;
                // otherwise it is the total number of rewards. A null or empty list gives 0. The
                // count is saved only for a logged-in user.
                if (GalberiaApplication.getAppliation() != null && GalberiaApplication.getAppliation().getCurrentCard() != null &&
                        GalberiaApplication.getAppliation().getCurrentCard().decreaseBadgeCount())
                {
                    // we compute the number of unread items and display that as the badge count...
                    badgeCount = countUnreadRewards(rewardList);
                }
                else
                    badgeCount = rewardList.size ();
            }

            if (GalberiaApplication.getAppliation().getCurrentUser() != null)
                User.saveBadgeCount (this, badgeCount, GalberiaApplication.getAppliation().getCurrentUser().getUserId());
        } catch (Exception exception) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                exception.printStackTrace();
            }
        }
    }

    /******************************************************************
     * Method: addNewsItemToReadList
     * Adds the news item Id to be passed to the server to mark it
     * as read
     *******************************************************************/
    public void addNewsItemToReadList(String id)
    {
        // The list is created on first use, so null means nothing was queued.
        if(newsItemReadList == null) {
            newsItemReadList = new ArrayList<>();
        }
        newsItemReadList.add( id );
    }

    /******************************************************************
     * Method: checkForDetailScreenAction
     * If this screen has been launched/opened by a "Display Offer" action
     *  then we start the detail screen.
     *******************************************************************/
    public void checkForDetailScreenAction()
    {
        // Matches the reward id against offer rows and opens the first match, once.
        if (rewardId > 0 && newsItems != null)
        {
            for (int counter = 0; counter < newsItems.size(); counter++)
            {
                UserNotificationV2 item = newsItems.get(counter);
                if (item != null && item.getOffers() != null && item.getOffers().getId() == rewardId)
                {
                    openRewardDetail(counter);

                    // when we start the new activity we clear the rewardId to prevent
                    // this call to be called every time we refresh the list.
                    rewardId = -1L;
                    return;
                }
            }
        }
    }

    /******************************************************************
     * Method: checkLogin (OVERRIDDEN)
     * Checks to see whether the user is logged in. If the user is not, it performs
     * some additional actions in this activity.
     *******************************************************************/
    @Override
    protected void checkLogin (boolean isSwipeRefresh)
    {
        // finishOnAuthFail returns false in this class, so this body runs only in subclasses that
        // return true.
        if (finishOnAuthFail() && (GalberiaApplication.getAppliation().getCurrentUser() == null ||
                GalberiaApplication.getAppliation().getCurrentUser().getAuthToken() == null))
        {
            emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));

            // hide the edit button since this is only valid for logged in customers.
            if (isEditEnabled())
                findViewById(R.id.NewsV2_edit).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean finishOnAuthFail()
    {
        return false;
    }

    /******************************************************************
     * Method: onCreate
     * This method will be run when the activity is created.  This will
     * allow us to initial the activity.
     *******************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView adds content.
        supportRequestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_v2, true);

        // Get The reference of the emptyNewsText
        emptyNewsText = (TextView) findViewById(R.id.no_news_text);
        rewardId = getIntent().getLongExtra(getString(R.string.Extra_Reward_ID), -1L);

        // setupViews writes to emptyNewsText and may start the first load, so the text view and
        // rewardId are set first. imageLoader is first used in the response callback, which Volley
        // delivers on the main thread after onCreate returns.
        setupViews();

        // Gets the image loader
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onDestroy() {
        if (newsOffersRequest != null) {
            // Cancelling keeps Volley from delivering the response to a destroyed activity.
            newsOffersRequest.cancel();
        }
        super.onDestroy();
    }

    /******************************************************************
     * Method: onItemClick : Interface Method
     * Opens the detail screen when an offer is selected from the list.
     *******************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        UserNotificationV2 item = (UserNotificationV2) parent.getAdapter().getItem(position);
        // Tapping a news row does nothing; only offers open the detail screen.
        if (item != null && !item.isNews())
            openNewsDetail(position);
    }

    /******************************************************************
     * Method: onRestart
     * This method will be run when the activity is re-launched.
     *******************************************************************/
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A full reload happens only for a logged-in user with a dirty check-in. Otherwise the
        // list is rebuilt from the notifications stored at the last load.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null && GalberiaApplication.getAppliation().isCheckinDirty())
        {
            setupViews();
            updateBirthdayOffer();
        }
        else    // otherwise only refresh from the stored notifications.
            refreshBadgeList();
    }

    /******************************************************************
     * Method: onStop
     * Overrides the onStop event so that we discard any pending undo
     * of the swipe list.
     *******************************************************************/
    @Override
    protected void onStop()
    {
        super.onStop();
        // isEditEnabled is false in this class, so a pending undo is discarded only in subclasses
        // that enable editing.
        if (isEditEnabled())
            swipeDismissList.discardUndo();
    }

    @Override
    protected void logoutUser() {

        super.logoutUser();

        findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
        emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));

        // The list is cleared in place rather than replaced, and then the adapter is refreshed or
        // created.
        newsItems.clear();
        if (newsAdapter == null) {
            newsAdapter = setNewsOffersListAdapter();
            newsListView.setAdapter(newsAdapter);
        } else {
            newsAdapter.notifyDataSetChanged();
        }

        // hide the edit button since this is only valid for logged in customers.
        if (isEditEnabled())
            findViewById(R.id.NewsV2_edit).setVisibility(View.INVISIBLE);
    }

    public AdapterNewsOffersV2List setNewsOffersListAdapter()
    {
        return new AdapterNewsOffersV2List (newsItems, this);
    }

    /******************************************************************
     * Method: updateNewsReadList
     * This updates the list of news that have been read by the user. This
     * allows us to mark news as read at the server and update any internal
     * values that rely on knowing which news items have been read by the user.
     *******************************************************************/
    public void updateNewsReadList(ArrayList <UserNotification> userNotificationList)
    {
        // Check whether news is opened via push or locally
        String readEventType = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE);
        ArrayList<String> newsPushIdReadList = new ArrayList<>();

        String readNewsMessage = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE);
        // Push reads are tracked only when the stored event type is the push marker. A
        // notification matches when its message text equals the last stored push message, so
        // several notifications with the same text all match.
        if(!Util.isEmptyString(readEventType) && (readEventType.equals(getResources().getString(R.string.str_read_via_push)))) {
            // Check the last opened push message from sharedpreference. If found then mark that news as opened via push
            // Not marking it as opened via app.
            if (readNewsMessage != null && readNewsMessage.length() > 0) {
                for (int index = 0; index < userNotificationList.size(); index++) {
                    if (userNotificationList.get(index).getMessage().equals(readNewsMessage)) {
                        newsPushIdReadList.add(userNotificationList.get(index).getId());
                    }
                }
            }
        }

        // Remove Id from newsItemReadList so that it will not marked as opened from app
        if(newsPushIdReadList.size() > 0)
        {
            // Ids matched as push reads are taken out of the app-read list, so each id is reported
            // with one source. Errors here, such as a null read list, are only logged outside
            // release builds.
            try {
                for (int index = 0; index < newsPushIdReadList.size(); index++) {
                    for (int index1 = newsItemReadList.size() - 1; index1 >= 0; index1--) {
                        if (newsPushIdReadList.get(index).equals(newsItemReadList.get(index1))) {
                            newsItemReadList.remove(index1);
                        }
                    }
                }
            }catch (Exception e) {
                if (!GalberiaApplication.getAppliation().isRelease()) {
                    e.printStackTrace();
                }
            }
        }

        // This is null when no unread id was ever queued and "" when the list exists but is empty.
        // Both skip the app-read request below.
        String newsIdList = getNewsIdList();
        if (newsItemReadList != null) {
            newsItemReadList.clear();
        }
        String newsIdListPush = "";
        if(newsPushIdReadList.size() > 0) {
            newsIdListPush = getNewsIdFromPushList(newsPushIdReadList);
        }

        String auth_token = null;

        // App reads and push reads go in separate requests, each stamped with the current time in
        // milliseconds. The token argument is passed as null.
        if( newsIdList != null && !newsIdList.equals("") && newsIdList.length() > 0) {
            // if there is news item to be marked as read.. we will perform the call here internally.
            NotificationStatusRequest notificationStatus = new NotificationStatusRequest(this, auth_token, newsIdList, getResources().getString(R.string.str_read_via_app), null, null, String.valueOf(System.currentTimeMillis()));
            MyVolley.getRequestQueue().add(notificationStatus);
        }

        // Check if message opened via push and sharedpreference still contain any opened message marks message as opened via push
        if(newsIdListPush != null && !newsIdListPush.equals("") && newsIdListPush.length() > 0)
        {
            NotificationStatusRequest notificationStatus = new NotificationStatusRequest(this, auth_token, newsIdListPush, getResources().getString(R.string.str_read_via_push), null, null, String.valueOf(System.currentTimeMillis()));
            MyVolley.getRequestQueue().add(notificationStatus);
        }
    }

    /******************************************************************
     * Method: refreshNewsList
     * This refreshes the news and offer list. The progress dialog is
     * shown only when requested; a swipe refresh passes false.
     *******************************************************************/
    @Override
    protected void refreshNewsList(boolean showProgressDialog)
    {
        // The response replaces notificationAndRewards on the main thread. The list is then
        // rebuilt off the main thread by NotificationFormatter.
        final Response.Listener listener = new Response.Listener<UserNotificationAndRewards>()
        {
            @Override
            public void onResponse (UserNotificationAndRewards response)
            {
                notificationAndRewards = response;

                // Prefetches redeemable images into the memory and disk caches before rows need
                // them.
                cacheRedeemableImages(notificationAndRewards.getRedeemables());
                new NewsOffersV2Activity.NotificationFormatter ().execute ();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                dismissProgressDialog();
                // Authorization failures are handled by isAuthorizationFailure, and only other
                // errors get an alert.
                if (!isAuthorizationFailure(error, true))
                    showAlertDialog(NewsOffersV2Activity.this, null, new CustomVolleyError(error).getErrorMessage(), null);
            }
        };

        if (Util.hasInternetAccess (this)) {
            // This clears the whole Volley cache, not only this request's entry, so the list comes
            // from the server.
            Cache cache = MyVolley.getRequestQueue().getCache();
            cache.clear();

            if (showProgressDialog)
                showProgressDialog("", this.getString(R.string.fetching_news_offers), false);
            // The request is kept so onDestroy can cancel it.
            newsOffersRequest = UserNotificationAndRewards.getNewsOffersAndRewards (
                    getApplicationContext(),
                    GalberiaApplication.getAppliation().getAuthToken(),
                    (Response.Listener) listener,
                    errorListener
            );
        } else {
            Alert.showAlertView (this);
            // When offline, the spinner is stopped here because no response will arrive.
            refreshLayout.setRefreshing(false);

            if (GalberiaApplication.getAppliation().getCurrentUser() != null)
                emptyNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
            else
                emptyNewsText.setText(getResources().getString(R.string.news_not_logged_in));
        }
    }

    /*
     * ==========================================================================================
     *                                      HELPER CLASSES
     * ==========================================================================================
     */
    private class NotificationFormatter extends AsyncTask<Object, Object, Object>
    {
        /**
         * This is reset at the start of each run, so a missing response leaves it null and the
         * badge count becomes 0.
         */
        private ArrayList<UserReward> rewardList = null;

        private void performBadgeOperation() {
            updateBadgeCount(rewardList);
        }

        @Override
        protected Object  doInBackground(Object... params)
        {
            // clear the rewardList value.
            rewardList = null;
            if (notificationAndRewards != null)
            {
                ArrayList<UserNotification> userNotificationList = null;
                // newsItems is replaced and birthdayRewards emptied before refilling, so a reload never duplicates rows.
                newsItems = new ArrayList<>();

                if (birthdayRewards != null) {
                    birthdayRewards.clear();
                }

                userNotificationList = notificationAndRewards.getUserNotificationList();
                try {
                    rewardList = notificationAndRewards.getRewardList ();

                    if (rewardList != null && rewardList.size() > 0) {
                        // Order matters here. The date format comes from the rewards, the current
                        // date needs that format, filtering needs the current date, and addRewards
                        // runs after filtering so expired rewards never reach the list. If
                        // rewardDateFormat is still null, nothing is filtered and no expiry is
                        // set.
                        initRewardDateFormat(rewardList);

                        if (rewardDateFormat != null) {
                            updateCurrentDate();
                            filterExpiredRewards(rewardList);
                        }

                        // Rewards are added before notifications, so offers come first in
                        // newsItems.
                        addRewards(rewardList);
                    }
                } catch (Exception exception) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        exception.printStackTrace();
                    }
                }

                // The try blocks are separate, so a failure in rewards still lets notifications
                // load, and the reverse.
                try {
                    if( userNotificationList != null && userNotificationList.size() > 0 )
                    {
                        addNotifications(userNotificationList);
                    }
                } catch (Exception exception) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        exception.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute (Object object)
        {
            super.onPostExecute(object);

            // The list is stored so that onRestart can rebuild the list without a network call.
            GalberiaApplication.getAppliation().setUserNotifications(newsItems);
            if (newsItems.size() == 0) {
                findViewById(R.id.NoNewsOfferInfo).setVisibility(View.VISIBLE);
                emptyNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));

                // hide the edit button since this is only valid for logged in customers.
                if (isEditEnabled())
                    findViewById(R.id.NewsV2_edit).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.NoNewsOfferInfo).setVisibility(View.INVISIBLE);

                // show the edit button only if valid news items have been received.
                if (notificationAndRewards != null && hasNewsNotifications() && isEditEnabled())
                    findViewById(R.id.NewsV2_edit).setVisibility(View.VISIBLE);
            }

            AdapterNewsOffersV2List localNewsAdapter = newsAdapter;
            // A fresh adapter is built on each load over the rebuilt newsItems.
            newsAdapter = setNewsOffersListAdapter();
            newsListView.setAdapter(newsAdapter);

            /* update the birthday offer */
            updateBirthdayOffer();
            // This uses the filtered reward list, so expired rewards do not count toward the
            // badge.
            performBadgeOperation();

            // This runs after the adapter is set, so a reward id from the launching intent opens
            // once its row is loaded.
            checkForDetailScreenAction ();
            refreshLayout.setRefreshing(false);
            dismissProgressDialog();
        }
    }
}
