// Stand-in for React Native's ReactActivity (an activity whose whole screen is a JavaScript app), part of the React Native host stand-in.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;

/**
 * Each activity builds its own ReactInstanceManager in onCreate, with a fixed bundle name and
 * developer support off, and the root view runs getMainComponentName. The real activity takes its
 * manager from the application's ReactNativeHost, through a delegate.
 */
public abstract class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler {

    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;

    /** The component name the JavaScript bundle registers; the screen runs it. */
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackage(new MainReactPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .setCurrentActivity(this)
                .build();
        reactRootView = new ReactRootView(this);
        reactRootView.startReactApplication(reactInstanceManager, getMainComponentName(), null);
        setContentView(reactRootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactInstanceManager.onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactInstanceManager.onHostDestroy(this);
    }

    @Override
    public void onBackPressed() {
        reactInstanceManager.onBackPressed();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public ReactRootView getReactRootView() {
        return reactRootView;
    }
}
