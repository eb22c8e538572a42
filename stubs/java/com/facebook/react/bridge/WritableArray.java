// Stand-in for React Native's WritableArray (an array sent to the JavaScript side), part of the React Native host stand-in.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushString(String value);

    ArrayList<Object> toArrayList();
}
