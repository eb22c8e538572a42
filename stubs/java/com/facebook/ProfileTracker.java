// Stand-in for the Facebook SDK's ProfileTracker, part of the Facebook sign-in service stand-in: it is told of each change of the current profile from the moment it is made (held weakly, so a finished screen's tracker goes away).
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ProfileTracker {

    private static final List<WeakReference<ProfileTracker>> trackers = new ArrayList<WeakReference<ProfileTracker>>();

    public ProfileTracker() {
        synchronized (trackers) {
            trackers.add(new WeakReference<ProfileTracker>(this));
        }
    }

    /** The tracker is told of no further changes. */
    public void stopTracking() {
        synchronized (trackers) {
            for (Iterator<WeakReference<ProfileTracker>> it = trackers.iterator(); it.hasNext(); ) {
                if (it.next().get() == this) {
                    it.remove();
                }
            }
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        List<ProfileTracker> live = new ArrayList<ProfileTracker>();
        synchronized (trackers) {
            for (Iterator<WeakReference<ProfileTracker>> it = trackers.iterator(); it.hasNext(); ) {
                ProfileTracker tracker = it.next().get();
                if (tracker == null) {
                    it.remove();
                } else {
                    live.add(tracker);
                }
            }
        }
        for (ProfileTracker tracker : live) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
