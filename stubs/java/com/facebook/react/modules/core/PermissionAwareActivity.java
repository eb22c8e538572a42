// Stand-in for React Native's PermissionAwareActivity (a host activity that asks permissions for JavaScript), part of the React Native host stand-in.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
