// Stand-in for React Native's LifecycleState (where the host activity is in its life), part of the React Native host stand-in.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
