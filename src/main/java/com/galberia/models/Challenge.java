package com.galberia.models;

import java.io.Serializable;

/**
 * A challenge (badge) of the card. Completion is not sent with the card: the challenges screen
 * marks a challenge completed when the user's badges contain its id.
 */
public class Challenge implements Serializable {

    private static final long serialVersionUID = 1L;

    private int challenge_id;
    private String name;
    private String gift_reason;
    private int gift_count;
    private String icon_url;
    private String icon_completed_url;
    private boolean completed;

    public int getChallengeId() {
        return challenge_id;
    }

    public String getName() {
        return name;
    }

    public String getGiftReason() {
        return gift_reason;
    }

    /**
     * @return the points given when the challenge is completed
     */
    public int getGiftCount() {
        return gift_count;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getIconCompletedUrl() {
        return icon_completed_url;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
