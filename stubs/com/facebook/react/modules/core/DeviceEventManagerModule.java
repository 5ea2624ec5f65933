// Stand-in for React Native's DeviceEventManagerModule (React Native is not served to this build; see README.md).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** JavaScript's DeviceEventEmitter, as ReactContext.getJSModule hands it out. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
