// Stand-in for SoLoader's ExternalSoMapping (SoLoader belongs to the React Native stand-in; see README.md).
package com.facebook.soloader;

public interface ExternalSoMapping {}
