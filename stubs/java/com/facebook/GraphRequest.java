// Stand-in for the Facebook SDK's GraphRequest, part of the Facebook sign-in service stand-in: "me" answers from the identity set in FacebookStandIn, and posts are kept there and answered with a new post id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** The signed-in user's own object; the callback gets it (or null) with the response. */
    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Answered on the main thread after this call returns, as a network answer would be. */
    public void executeAsync() {
        FacebookStandIn.recordRequest(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /**
     * The token must be the one signed in now and unexpired. GET "me" gives the requested
     * "fields" (id and name by default) of the user; a POST needs the publish_actions permission
     * and gives {"id": new post id}.
     */
    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken()) || accessToken.isExpired()) {
            return error(190, "Error validating access token: the session is invalid or has expired.");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                String fields = parameters.getString("fields", "id,name");
                JSONObject me = new JSONObject();
                for (String field : fields.split(",")) {
                    String value = userField(field.trim());
                    if (value != null && !value.isEmpty()) {
                        me.put(field.trim(), value);
                    }
                }
                return new GraphResponse(me, null);
            }
            if (httpMethod == HttpMethod.POST && path.startsWith("me/")) {
                if (!accessToken.getPermissions().contains("publish_actions")) {
                    return error(200, "(#200) The user hasn't authorized the application to perform this action");
                }
                JSONObject posted = new JSONObject();
                posted.put("id", FacebookStandIn.newPostId());
                return new GraphResponse(posted, null);
            }
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
        return error(2500, "Unknown path components: /" + path);
    }

    private static String userField(String field) {
        if (field.equals("id")) {
            return FacebookStandIn.getUserId();
        } else if (field.equals("name")) {
            return FacebookStandIn.getName();
        } else if (field.equals("first_name")) {
            return FacebookStandIn.getFirstName();
        } else if (field.equals("last_name")) {
            return FacebookStandIn.getLastName();
        } else if (field.equals("email")) {
            return FacebookStandIn.getEmail();
        } else if (field.equals("birthday")) {
            return FacebookStandIn.getBirthday();
        }
        return null;
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }

    @Override
    public String toString() {
        return "{Request: " + httpMethod + " " + graphPath + " " + parameters + "}";
    }
}
