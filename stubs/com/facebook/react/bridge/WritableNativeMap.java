// Stand-in for React Native's WritableNativeMap (host type): the map native code creates to send
// to JavaScript; here a JavaOnlyMap.
package com.facebook.react.bridge;

/**
 * Held in Java here; React Native's WritableNativeMap keeps its entries in native memory.
 */
public class WritableNativeMap extends JavaOnlyMap {
}
