// Stand-in for the Facebook SDK's GraphResponse, part of the Facebook sign-in service stand-in.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answer's body, or null on error. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** Null on success. */
    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : jsonObject) + "}";
    }
}
