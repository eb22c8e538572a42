// Stand-in for React Native's ReactInstanceManager (the real one runs native code that does not load on a JVM), part of the React Native host stand-in: it builds a ReactContext holding its packages' native modules and follows the host activity's life; no JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {

    private final Application application;
    private final List<ReactPackage> packages;
    private final String bundleAssetName;
    private final String jsMainModulePath;
    private final boolean useDeveloperSupport;
    private LifecycleState lifecycleState;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler backBtnHandler;
    private ReactContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String bundleAssetName,
                         String jsMainModulePath, boolean useDeveloperSupport, LifecycleState initialLifecycleState,
                         Activity currentActivity) {
        this.application = application;
        this.packages = new ArrayList<ReactPackage>(packages);
        this.bundleAssetName = bundleAssetName;
        this.jsMainModulePath = jsMainModulePath;
        this.useDeveloperSupport = useDeveloperSupport;
        this.lifecycleState = initialLifecycleState;
        this.currentActivity = currentActivity;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Null until the context has been created (createReactContextInBackground or a root view start). */
    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Creates the context once: every package's native modules are made on it, and a resumed
     * host activity becomes its current activity. The stand-in does this at once.
     */
    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<NativeModule>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
            reactPackage.createViewManagers(context);
        }
        context.registerNativeModules(modules);
        if (lifecycleState == LifecycleState.RESUMED && currentActivity != null) {
            context.onHostResume(currentActivity);
        }
        currentReactContext = context;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        backBtnHandler = defaultBackButtonImpl;
        lifecycleState = LifecycleState.RESUMED;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (activity != currentActivity) {
            return;
        }
        lifecycleState = LifecycleState.BEFORE_RESUME;
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity != currentActivity) {
            return;
        }
        lifecycleState = LifecycleState.BEFORE_CREATE;
        currentActivity = null;
        backBtnHandler = null;
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }

    /** Tears the context down; the manager is not used again. */
    public void destroy() {
        currentActivity = null;
        backBtnHandler = null;
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
            currentReactContext = null;
        }
    }

    /**
     * The press goes to JavaScript as a "hardwareBackPress" event; with no JavaScript running to
     * take it, the host's own back handling runs.
     */
    public void onBackPressed() {
        if (currentReactContext != null) {
            currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    /** The developer menu exists only with developer support on; the stand-in has none to show. */
    public void showDevOptionsDialog() {
    }

    public List<ReactPackage> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    public String getBundleAssetName() {
        return bundleAssetName;
    }

    public String getJSMainModulePath() {
        return jsMainModulePath;
    }

    public boolean getDevSupportEnabled() {
        return useDeveloperSupport;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }
}
