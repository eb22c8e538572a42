// Stand-in for React Native's DeviceEventManagerModule, part of the React Native host stand-in: every event the app emits to the JavaScript side is kept here (name and payload) for a run to read.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceEventManagerModule {

    /** The JavaScript side's event emitter. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    /** One event as the JavaScript side would have received it. */
    public static final class SentEvent {
        public final String eventName;
        public final Object data;

        SentEvent(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }

        @Override
        public String toString() {
            return eventName + (data != null ? " " + data : "");
        }
    }

    private static final List<SentEvent> sentEvents = Collections.synchronizedList(new ArrayList<SentEvent>());

    private static final RCTDeviceEventEmitter EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            sentEvents.add(new SentEvent(eventName, data));
        }
    };

    private DeviceEventManagerModule() {
    }

    public static RCTDeviceEventEmitter getEmitter() {
        return EMITTER;
    }

    /** What the app told the JavaScript side, oldest first. */
    public static List<SentEvent> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<SentEvent>(sentEvents);
        }
    }

    /** Just the event names, oldest first. */
    public static List<String> getSentEventNames() {
        List<String> names = new ArrayList<String>();
        for (SentEvent event : getSentEvents()) {
            names.add(event.eventName);
        }
        return names;
    }

    public static void clearSentEvents() {
        sentEvents.clear();
    }
}
