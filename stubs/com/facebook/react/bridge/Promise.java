// Stand-in for React Native's Promise (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

/** The JavaScript promise that a module method settles. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
