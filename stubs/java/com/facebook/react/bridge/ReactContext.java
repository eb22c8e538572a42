// Stand-in for React Native's ReactContext, part of the React Native host stand-in: it holds the native modules and the current activity, and its JavaScript modules keep what Java sent (see DeviceEventManagerModule).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<NativeModule> nativeModules = new ArrayList<NativeModule>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The JavaScript side's module of that interface. Only the device event emitter exists here;
     * what is emitted through it is kept in DeviceEventManagerModule.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(DeviceEventManagerModule.getEmitter());
        }
        throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName() + " in the stand-in host");
    }

    /** The registered native module of that class, or null: what the JavaScript side would call. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        synchronized (nativeModules) {
            for (NativeModule module : nativeModules) {
                if (moduleClass.isInstance(module)) {
                    return moduleClass.cast(module);
                }
            }
        }
        return null;
    }

    public List<NativeModule> getNativeModules() {
        synchronized (nativeModules) {
            return Collections.unmodifiableList(new ArrayList<NativeModule>(nativeModules));
        }
    }

    public void registerNativeModules(List<NativeModule> modules) {
        synchronized (nativeModules) {
            nativeModules.addAll(modules);
        }
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostPause() {
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    /** The activity last resumed on this context, or null once it is destroyed. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
