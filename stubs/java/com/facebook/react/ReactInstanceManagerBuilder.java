// Stand-in for React Native's ReactInstanceManagerBuilder, part of the React Native host stand-in.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects settings into a ReactInstanceManager. build fails without an application, but takes one
 * from the current activity when none is set. Unlike React Native, it accepts a resumed initial
 * state with no activity, and a bundle-less setup with developer support off.
 */
public class ReactInstanceManagerBuilder {

    private Application application;
    private String bundleAssetName;
    private String jsMainModulePath;
    private final List<ReactPackage> packages = new ArrayList<ReactPackage>();
    private boolean useDeveloperSupport;
    private LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;
    private Activity currentActivity;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    /** The JavaScript bundle in the app's assets; the stand-in host runs no JavaScript, so it is only kept. */
    public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
        this.bundleAssetName = bundleAssetName;
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        this.jsMainModulePath = jsMainModulePath;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        this.useDeveloperSupport = useDeveloperSupport;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        this.initialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManagerBuilder setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    /** An application is needed, either set or taken from the current activity. */
    public ReactInstanceManager build() {
        Application app = application;
        if (app == null && currentActivity != null) {
            app = currentActivity.getApplication();
        }
        if (app == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        return new ReactInstanceManager(app, packages, bundleAssetName, jsMainModulePath, useDeveloperSupport,
                initialLifecycleState, currentActivity);
    }
}
