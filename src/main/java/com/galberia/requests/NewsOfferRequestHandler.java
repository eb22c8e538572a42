package com.galberia.requests;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.R;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserNotification;
import com.galberia.models.UserReward;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class NewsOfferRequestHandler {

  protected final NewsOfferResponseCallback callback;
  protected Context context;

  public NewsOfferRequestHandler(Context context, NewsOfferResponseCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  protected int countUnread(ArrayList<UserReward> offers) {
    int count = 0;

    for (UserReward offer : offers) {
      if (offer.getReadAt() == null)
        count++;
    }

    return count;
  }

  protected void removeExpired(ArrayList<UserReward> offers) {
    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_offersExpiryTimeFormat));
    SimpleDateFormat sdf1 = new SimpleDateFormat(context.getString(R.string.date_offersExpiryTimeFormat));
    String date = new SimpleDateFormat(context.getString(R.string.date_offersExpiryTimeFormat)).format(new Date());
    try {
      Date currentDate = sdf1.parse(date);
      DateUtility dt = new DateUtility(context);
      for (Iterator<UserReward> iterator = offers.iterator(); iterator.hasNext(); ) {
        UserReward offer = iterator.next();
        Date expiryTime = null;

        String expiryDate;
        if(!TextUtils.isEmpty(offer.getEndDateTZ())) {
          expiryDate = dt.setExpiryDateOnScreen(context, offer.getEndDateTZ(), context.getString(R.string.date_offersExpiryTimeFormat));

          try {
            expiryTime = sdf.parse(expiryDate);

          } catch (Exception e) {
            if(!GalberiaApplication.getAppliation().isRelease())
              e.printStackTrace();
          }

          if (currentDate.after(expiryTime))
            iterator.remove();
        }
      }
    } catch (Exception e) {
      if(!GalberiaApplication.getAppliation().isRelease())
        e.printStackTrace();
    }
  }

  public void fetchNewsOffer() {
    RequestQueue queue = MyVolley.getRequestQueue();

    OfferRequest<ArrayList<UserReward>> offerRequest = new OfferRequest<ArrayList<UserReward>>(context,
        new Response.Listener<ArrayList<UserReward>>() {
          @Override
          public void onResponse(ArrayList<UserReward> offers) {
            removeExpired(offers);

            int unreadCount = offers.size();
            if(GalberiaApplication.getAppliation() != null && GalberiaApplication.getAppliation().getCurrentCard() != null
                && GalberiaApplication.getAppliation().getCurrentCard().decreaseBadgeCount())
              unreadCount = countUnread(offers);

            BadgeUtils.setUserTotalOfferCount(context, offers.size());
            BadgeUtils.setUserRewardBadgeCount(context, unreadCount);
            callback.onOfferSuccess(offers);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
          }
        }, String.valueOf(System.currentTimeMillis()));
    NewsRequest<ArrayList<UserNotification>> newsRequest = new NewsRequest<ArrayList<UserNotification>>(context, new Response.Listener<ArrayList<UserNotification>>() {
      @Override
      public void onResponse(ArrayList<UserNotification> news) {
        callback.onNewsSuccess(news);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    }, String.valueOf(System.currentTimeMillis()));

    queue.add(offerRequest);
    queue.add(newsRequest);
  }

  public interface NewsOfferResponseCallback {
    void onOfferSuccess(ArrayList<UserReward> offers);

    void onNewsSuccess(ArrayList<UserNotification> news);
  }
}
