package com.galberia.models;

/**
 * The server's answer to a created or updated check-in feedback.
 */
public class Feedback {

    /** Id of the feedback the server created; later media updates refer to it. */
    private String feedback_id;

    public String getCreateFeedbackId() {
        return feedback_id;
    }
}
