// Stand-in for React Native's ViewManager (a native view type the JavaScript side can place), part of the React Native host stand-in; the stand-in host draws no JavaScript views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
