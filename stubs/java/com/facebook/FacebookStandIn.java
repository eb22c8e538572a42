// Stand-in for the Facebook sign-in service (login, Graph API, share dialog): who signs in is set here by a run, and what the app posted or shared is kept here for a run to read.
package com.facebook;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FacebookStandIn {

    /*
     * The Facebook user who signs in. A run sets these fields (or signInAs), or the system
     * properties facebook.standin.id, .first_name, .last_name, .email and .birthday; a field set
     * here wins over its property. With no id, a login is cancelled as if the user closed the
     * Facebook dialog.
     */
    public static volatile String userId;
    public static volatile String firstName;
    public static volatile String lastName;
    public static volatile String email;
    /** As the Graph API gives it, MM/dd/yyyy. */
    public static volatile String birthday;

    private static final List<GraphRequest> executedRequests = Collections.synchronizedList(new ArrayList<GraphRequest>());
    private static final List<ShareContent> sharedContents = Collections.synchronizedList(new ArrayList<ShareContent>());
    private static int sequence;

    private FacebookStandIn() {
    }

    public static void signInAs(String id, String first, String last, String mail, String birthdayMMddyyyy) {
        userId = id;
        firstName = first;
        lastName = last;
        email = mail;
        birthday = birthdayMMddyyyy;
    }

    /** Forgets the identity, signs out (token and profile) and clears what was kept. */
    public static void reset() {
        signInAs(null, null, null, null, null);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        executedRequests.clear();
        sharedContents.clear();
    }

    public static String getUserId() {
        return userId != null ? userId : System.getProperty("facebook.standin.id");
    }

    public static String getFirstName() {
        return firstName != null ? firstName : System.getProperty("facebook.standin.first_name", "");
    }

    public static String getLastName() {
        return lastName != null ? lastName : System.getProperty("facebook.standin.last_name", "");
    }

    public static String getEmail() {
        return email != null ? email : System.getProperty("facebook.standin.email", "");
    }

    public static String getBirthday() {
        return birthday != null ? birthday : System.getProperty("facebook.standin.birthday", "");
    }

    /** First and last name with one space between, as the Graph "name" field. */
    public static String getName() {
        String first = getFirstName();
        String last = getLastName();
        return last.isEmpty() ? first : first + " " + last;
    }

    /** Every Graph request the app ran, oldest first (path, method, parameters). */
    public static List<GraphRequest> getExecutedRequests() {
        synchronized (executedRequests) {
            return new ArrayList<GraphRequest>(executedRequests);
        }
    }

    /** Every content the app handed to a share dialog, oldest first. */
    public static List<ShareContent> getSharedContents() {
        synchronized (sharedContents) {
            return new ArrayList<ShareContent>(sharedContents);
        }
    }

    /** The content last handed to a share dialog, or null. */
    public static ShareContent getLastSharedContent() {
        synchronized (sharedContents) {
            return sharedContents.isEmpty() ? null : sharedContents.get(sharedContents.size() - 1);
        }
    }

    public static void recordRequest(GraphRequest request) {
        executedRequests.add(request);
    }

    public static void recordShare(ShareContent content) {
        sharedContents.add(content);
    }

    /** A new object id for a post: the user's id, an underscore and a running number. */
    public static synchronized String newPostId() {
        String id = getUserId();
        return (id != null ? id : "0") + "_" + (++sequence);
    }

    /** A new access token string for the user. */
    public static synchronized String newTokenString(String id) {
        return "standin-token-" + id + "-" + (++sequence);
    }
}
