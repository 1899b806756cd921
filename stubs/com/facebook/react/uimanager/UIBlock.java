// Stand-in for React Native's UIBlock (host type): work run on the UI thread with the view hierarchy.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
