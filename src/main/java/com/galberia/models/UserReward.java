package com.galberia.models;

import com.galberia.adaptor.OfferExpiry;

import java.io.Serializable;

/**
 * An offer (reward) granted to the user. It is passed between screens in intents. The expiry
 * bucket is not sent by the server: the offer lists work it out from the end date.
 */
public class UserReward implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How soon an offer expires, used to colour its expiry text. */
    public enum Expiry implements OfferExpiry {
        TODAY, TOMORROW, THIS_WEEK, OLDER_THAN_WEEK
    }

    private long id;
    /** The redeemable this offer stands for, 0 when none. */
    private long redeemable_id;
    private String name;
    private String description;
    private String image;
    private String thumbnail;
    /** The dollar value as text; null or empty when the offer has none. */
    private String discount_amount;
    private String start_date_tz;
    private String end_date_tz;
    /** Expiry text shown as it is; the offer lists replace it with a worded date. */
    private String expiry_date;
    /** When the user read the offer; null while unread. */
    private String read_at;
    private Expiry offerExpiry;

    public long getId() {
        return id;
    }

    public long getRedeemableId() {
        return redeemable_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDiscountAmount() {
        return discount_amount;
    }

    public String getStartDateTZ() {
        return start_date_tz;
    }

    public String getEndDateTZ() {
        return end_date_tz;
    }

    public String getExpiryDate() {
        return expiry_date;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiry_date = expiryDate;
    }

    public String getReadAt() {
        return read_at;
    }

    public void setReadAt(String readAt) {
        this.read_at = readAt;
    }

    public Expiry getOfferExpiry() {
        return offerExpiry;
    }

    public void setOfferExpiry(Expiry offerExpiry) {
        this.offerExpiry = offerExpiry;
    }
}
