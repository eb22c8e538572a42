package com.galberia.facebook;

import java.io.Serializable;

/**
 * The Facebook profile read after a Facebook sign-in. It travels in intent extras and is saved
 * with Serializer until the background service has used it, so it is Serializable.
 */
public class FacebookUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String email;
    private String firstName;
    private String lastName;
    /** The Facebook user id. */
    private String userId;
    private String fbAccessToken;
    private String password;
    private String birthDay;

    public FacebookUser(String email, String firstName, String lastName, String userId,
                        String fbAccessToken, String password, String birthDay) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userId = userId;
        this.fbAccessToken = fbAccessToken;
        this.password = password;
        this.birthDay = birthDay;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserId() {
        return userId;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }

    public String getBirthDay() {
        return birthDay;
    }
}
