// Stand-in for React Native's ReadableType (host type): the kinds of value JavaScript sends.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
