// Stand-in for the ad service's ad types, which no registry here serves.
package com.adclient.android.sdk.type;

public enum AdType {
  INTERSTITIAL
}
