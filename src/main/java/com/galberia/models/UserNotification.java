package com.galberia.models;

import java.io.Serializable;

/**
 * A news message sent to the user.
 */
public class UserNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String message;
    /** "system", "campaign" or "news"; see UserNotificationV2.getKind. */
    private String kind;
    private String created_at;
    /** When the user read the message; null while unread. */
    private String read_at;
    /** Set when the message invites the user to a survey. */
    private String user_survey_id;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getKind() {
        return kind;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getReadAt() {
        return read_at;
    }

    public void setReadAt(String readAt) {
        this.read_at = readAt;
    }

    public String getUser_survey_id() {
        return user_survey_id;
    }
}
