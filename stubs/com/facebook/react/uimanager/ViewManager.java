// Stand-in for React Native's ViewManager (React Native is not served to this build; see README.md).
// The project registers no views; only the type is needed.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
