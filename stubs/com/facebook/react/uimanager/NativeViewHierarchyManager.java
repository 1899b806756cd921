// Stand-in for React Native's NativeViewHierarchyManager (host type): resolves a view by its React
// tag, which here is the view's id under the given root.
package com.facebook.react.uimanager;

import android.view.View;

public class NativeViewHierarchyManager {
    private final View root;

    public NativeViewHierarchyManager(View root) {
        this.root = root;
    }

    /**
     * Gives null for an unknown tag; React Native throws.
     */
    public View resolveView(int tag) {
        return root == null ? null : root.findViewById(tag);
    }
}
