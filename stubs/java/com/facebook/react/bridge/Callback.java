// Stand-in for React Native's Callback (a JavaScript function handed to a module method), part of the React Native host stand-in; a run playing the JavaScript side passes its own.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
