package com.galberia.models;

import java.io.Serializable;

/**
 * An item of the card's reward menu that can be bought with points.
 */
public class RedeemableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String image;
    /** The dollar value of the item as text, e.g. "5.0"; may be empty. */
    private String discount_amount;
    /** The points the item costs, as text. */
    private String max_points;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDiscountAmount() {
        return discount_amount;
    }

    public String getMaxPoints() {
        return max_points;
    }
}
