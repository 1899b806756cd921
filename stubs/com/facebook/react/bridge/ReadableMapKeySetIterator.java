// Stand-in for React Native's ReadableMapKeySetIterator (host type): walks a JavaScript object's keys.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
