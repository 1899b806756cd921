// Stand-in for React Native's Promise (host type): the JavaScript promise a module method settles.
package com.facebook.react.bridge;

/**
 * No reject here, unlike React Native's Promise.
 */
public interface Promise {
    void resolve(Object value);
}
