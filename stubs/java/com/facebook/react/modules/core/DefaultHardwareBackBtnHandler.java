// Stand-in for React Native's DefaultHardwareBackBtnHandler (the host's own back handling, used when JavaScript does not take the press), part of the React Native host stand-in.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
