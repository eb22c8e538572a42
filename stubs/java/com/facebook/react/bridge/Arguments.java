// Stand-in for React Native's Arguments (makes the maps sent to the JavaScript side), part of the React Native host stand-in.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Arguments {

    private Arguments() {
    }

    /** An empty working map, keys kept in the order they were put. */
    public static WritableMap createMap() {
        return new HashWritableMap();
    }

    private static final class HashWritableMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String getString(String key) {
            return (String) values.get(key);
        }

        @Override
        public boolean hasKey(String key) {
            return values.containsKey(key);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            return new HashMap<String, Object>(values);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
