package com.galberia.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One row of the combined news and offers list: either a news message or an offer.
 */
public class UserNotificationV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of a news row, which picks its icon. */
    public enum Kind {
        SYSTEM, CAMPAIGN, NEWS
    }

    private boolean news;
    private UserNotification notifications;
    private UserReward offers;

    public boolean isNews() {
        return news;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public UserNotification getNotifications() {
        return notifications;
    }

    public void setNotifications(UserNotification notifications) {
        this.notifications = notifications;
    }

    public UserReward getOffers() {
        return offers;
    }

    /**
     * Keeps the offer. An offer without a thumbnail gets the image of the redeemable it stands
     * for, looked up by id in the given map.
     */
    public void setOffers(UserReward offers, HashMap<String, RedeemableItem> redeemables) {
        this.offers = offers;
        if (offers != null && redeemables != null && TextUtils.isEmpty(offers.getThumbnail())) {
            RedeemableItem redeemable = redeemables.get(String.valueOf(offers.getRedeemableId()));
            if (redeemable != null) {
                offers.setThumbnail(redeemable.getImage());
            }
        }
    }

    /**
     * The kind of a news row, read case-insensitively from the message's kind. Offers, messages
     * without a kind and unknown kinds give null.
     */
    public Kind getKind() {
        if (notifications == null || TextUtils.isEmpty(notifications.getKind())) {
            return null;
        }
        for (Kind kind : Kind.values()) {
            if (kind.name().equalsIgnoreCase(notifications.getKind())) {
                return kind;
            }
        }
        return null;
    }
}
