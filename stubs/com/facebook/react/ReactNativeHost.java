// Stand-in for React Native's ReactNativeHost (React Native is not served to this build; see README.md).
// Loading the app here means: one ReactApplicationContext and every package's native modules, created once.
// No JavaScript bundle is run; the tests play the JavaScript side.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public abstract List<ReactPackage> getPackages();

  public String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();

  /** Creates the context and the modules of every package on the first call. */
  public synchronized ReactApplicationContext getOrCreateReactContext() {
    if (mReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(mApplication);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(context));
      }
      context.initializeWithModules(modules);
      mReactContext = context;
    }
    return mReactContext;
  }

  /** The loaded context, or null before the app is loaded or after clear(). */
  public synchronized ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }

  /** Tears the instance down: every module is invalidated. */
  public synchronized void clear() {
    if (mReactContext != null) {
      mReactContext.destroy();
      mReactContext = null;
    }
  }
}
