/*
 * Displays one user notification (message, formatted creation date, optional delete icon) and
 * handles deleting it. bind must run before any click, because it stores the shared list and the
 * empty view that the delete path uses. A delete tap removes the item from the list and the
 * adapter first, then sends a NewsDeleteRequest through the shared Volley queue if the device has
 * internet access. A network error shows a blocking alert but does not restore the removed row.
 * Each local deletion also logs a Firebase analytics event.
 */
package com.galberia.adaptor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.R;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserNotification;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.NewsDeleteRequest;
import com.galberia.utilities.DateUtility;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class NewsViewHolder extends RecyclerView.ViewHolder {
    protected View rootView;
    protected TextView messageText;
    protected TextView dateTimeText;
    protected DateUtility dateUtility = null;
    protected Context context;
    protected ArrayList<UserNotification> notifications;
    protected ImageView deleteButton;
    protected NewsRecyclerAdapter adapter;
    protected View emptyView;

    public NewsViewHolder(@NonNull View itemView, Context context, NewsRecyclerAdapter adapter) {
        super(itemView);
        this.context = context;
        rootView = itemView;

        dateUtility = new DateUtility(context);
        dateTimeText = itemView.findViewById(R.id.item_notification_tv_date_time);
        messageText = itemView.findViewById(R.id.item_notification_news);
        deleteButton = itemView.findViewById(R.id.img_news_delete);
        this.adapter = adapter;
    }

    /**
     * The success callback does nothing, and with no internet the request is skipped without any
     * message, so the row is gone locally either way.
     */
    protected void deleteNotification(UserNotification notification){
        Response.Listener mSuccessListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        };

        Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CustomVolleyError volleyError = new CustomVolleyError(error);
                String errorMessage = volleyError.getErrorMessage();

                // Shows the message extracted by CustomVolleyError in an alert with no title and a
                // plain OK button.
                showAlert(context,null,errorMessage,null);
            }
        };

        if(Util.hasInternetAccess(context)) {
            MyVolley.getRequestQueue().add(new NewsDeleteRequest(context, notification.getId(),
                    mSuccessListener, mErrorListener, String.valueOf(System.currentTimeMillis())));
        }
    }

    /**
     * GONE instead of INVISIBLE, so the icon's space collapses outside edit mode.
     */
    protected void setDeleteVisible(boolean isVisible){
        if(isVisible){
            deleteButton.setVisibility(View.VISIBLE);
        }
        else{
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Date parsing errors are caught, so a recycled holder can keep the date text from its
     * previous row.
     */
    protected void bindNotification(@NonNull UserNotification notification, int position, boolean isDeleteClicked){
        messageText.setText(notification.getMessage());
        try {
            dateTimeText.setText(dateUtility.convertDate(context,notification.getCreatedAt(),context.getResources().getString(R.string.date_UserNotificationFormat)));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
        setDeleteVisible(isDeleteClicked);
        // The listener reads the holder's current adapter position at click time, so pending
        // removals that shift the following rows are taken into account.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentPosition = getAdapterPosition();
                    // NO_POSITION means the row is being removed or its position is not yet known,
                    // so the tap is ignored.
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    removeNotification(notification, currentPosition);
                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease()) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Order matters: the list must shrink before notifyItemRemoved so the adapter's count agrees
     * with the animation. The range change then rebinds the later rows so their click handlers and
     * data match their new positions. The server delete and the analytics event follow only after
     * the local removal succeeds.
     */
    protected void removeNotification(UserNotification notification, int position) {
        try {
            notifications.remove(position);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
            // Once the list is empty, the view passed in as viewDelete is hidden.
            if(adapter.getItemCount()==0){
                emptyView.setVisibility(View.GONE);
            }
            deleteNotification(notification);
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(context.getString(R.string.ga_event_DeleteNews), context.getString(R.string.ga_action_NewsDeletionSuccess));
            Analytic.sendFirebaseAnalyticsEvent(context.getString(R.string.ga_Screen_Notifications), analyticsBundle);

        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null listener is replaced with one that just dismisses. The key listener consumes every
     * key, including back, and setCancelable(false) blocks outside touches, so OK is the only way
     * to close the dialog.
     */
    protected void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(title);
        builder1.setMessage(msg);

        if (positiveButtonListener == null) {
            positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            };
        }
        // Consume all key events so the dialog cannot be dismissed with the back key
        builder1.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
                return true;
            }
        });

        builder1.setCancelable(false);
        builder1.setPositiveButton(context.getString(R.string.ok),
                positiveButtonListener);

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Must run before the delete button is used: it sets the list and empty view that
     * removeNotification relies on. An out-of-range position throws from get.
     */
    public void bind(@NonNull ArrayList<UserNotification> notifications,
                     int position,
                     boolean isDeleteClicked,
                     View emptyView) {
        this.notifications = notifications;
        this.emptyView = emptyView;
        UserNotification currentNotification = notifications.get(position);
        bindNotification(currentNotification, position, isDeleteClicked);
    }
}
