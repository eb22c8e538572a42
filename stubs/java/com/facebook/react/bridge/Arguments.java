// Stand-in for React Native's Arguments (makes the maps and arrays sent to the JavaScript side), part of the React Native host stand-in.
package com.facebook.react.bridge;

import java.util.ArrayList;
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

    /** An empty working array. */
    public static WritableArray createArray() {
        return new ListWritableArray();
    }

    private static final class ListWritableArray implements WritableArray {
        private final ArrayList<Object> values = new ArrayList<Object>();

        @Override
        public void pushString(String value) {
            values.add(value);
        }

        @Override
        public ArrayList<Object> toArrayList() {
            return new ArrayList<Object>(values);
        }

        @Override
        public String toString() {
            return values.toString();
        }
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
