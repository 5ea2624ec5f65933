// Stand-in for SoLoader (the real one throws under Robolectric; see README.md).
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  private SoLoader() {}

  /** Does nothing: the stand-ins are plain JVM code and load no native library. */
  public static void init(Context context, ExternalSoMapping externalSoMapping) {}
}
