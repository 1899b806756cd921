// Stand-in for React Native's DeviceEventManagerModule (host type): RCTDeviceEventEmitter is the
// JavaScript module through which native code emits events (ReactContext.getJSModule).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
