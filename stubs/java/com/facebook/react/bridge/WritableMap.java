// Stand-in for React Native's WritableMap (a map sent to the JavaScript side), part of the React Native host stand-in.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    String getString(String key);

    boolean hasKey(String key);

    HashMap<String, Object> toHashMap();
}
