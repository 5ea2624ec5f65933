// Stand-in for React Native's ReactContext (React Native is not served to this build; see README.md).
// A Context over the Application that holds the app's native modules, tracks the current activity, tells
// LifecycleEventListeners of host resume, pause and destroy, and hands each event emitted through
// RCTDeviceEventEmitter at once to the JavaScript-side listeners (in this repository, the tests).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** The JavaScript side of one event name. */
  public interface JSEventListener {
    void onEvent(Object data);
  }

  private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
  private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, List<JSEventListener>> mJSEventListeners = new ConcurrentHashMap<>();
  private volatile WeakReference<Activity> mCurrentActivity;
  private volatile boolean mActive;

  public ReactContext(Context base) {
    super(base);
  }

  /** The host hands over the packages' modules here; from then on the instance is active. */
  public void initializeWithModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
    mActive = true;
  }

  public boolean hasActiveReactInstance() {
    return mActive;
  }

  /** How JavaScript reaches a module: by its getName(). */
  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    if (!mActive) {
      throw new IllegalStateException("No active React instance for " + jsInterface.getSimpleName());
    }
    if (jsInterface != RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("Unknown JavaScript module " + jsInterface.getName());
    }
    RCTDeviceEventEmitter emitter = this::deliverToJS;
    return jsInterface.cast(emitter);
  }

  /** JavaScript's DeviceEventEmitter.addListener(eventName, listener). */
  public void addJSEventListener(String eventName, JSEventListener listener) {
    mJSEventListeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  private void deliverToJS(String eventName, Object data) {
    List<JSEventListener> listeners = mJSEventListeners.get(eventName);
    if (listeners == null) return;
    for (JSEventListener listener : listeners) {
      listener.onEvent(data);
    }
  }

  public Activity getCurrentActivity() {
    WeakReference<Activity> current = mCurrentActivity;
    return current == null ? null : current.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause(Activity activity) {
    if (activity != getCurrentActivity()) return;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy(Activity activity) {
    if (activity != getCurrentActivity()) return;
    mCurrentActivity = null;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
  }

  /** A new intent with data reaches JavaScript as Linking's "url" event. */
  public void onNewIntent(Activity activity, Intent intent) {
    if (intent.getData() == null) return;
    WritableMap event = Arguments.createMap();
    event.putString("url", intent.getData().toString());
    deliverToJS("url", event);
  }

  /** Ends the instance: every module is invalidated. */
  public void destroy() {
    mActive = false;
    for (NativeModule module : mNativeModules.values()) {
      module.invalidate();
    }
  }
}
