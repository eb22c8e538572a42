// Stand-in for the Facebook SDK's Profile, part of the Facebook sign-in service stand-in: the signed-in user's public profile.
package com.facebook;

public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Trackers are told when the profile changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = currentProfile;
            currentProfile = profile;
        }
        if (old != profile) {
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public String toString() {
        return "{Profile id:" + id + " " + firstName + " " + lastName + "}";
    }
}
