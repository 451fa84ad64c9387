// Stand-in for the ad service's configuration keys, which no registry here serves.
package com.adclient.android.sdk.type;

public enum ParamsType {
  AD_PLACEMENT_KEY,
  ADTYPE,
  AD_SERVER_URL
}
