package com.galberia.models;

/**
 * A Facebook friend picked for an invitation (see InviteFbFriendsRequest).
 */
public class UserFilterList {

    private String fbid;
    private String fname;
    private String lname;

    /**
     * @return the friend's Facebook user id
     */
    public String getFbid() {
        return fbid;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }
}
