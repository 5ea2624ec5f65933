// Stand-in for React Native's OpenSourceMergedSoMapping (React Native is not served to this build; see README.md).
// There are no native libraries here, so there is nothing to map.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
