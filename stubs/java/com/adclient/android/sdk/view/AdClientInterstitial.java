// Stand-in for the ad service's interstitial, which no registry here serves. It reaches nothing
// outside this machine and shows nothing: load() reports an ad received at once, and show()
// reports it closed, so the app's ad flow runs through its listener.
package com.adclient.android.sdk.view;

import android.content.Context;

import com.adclient.android.sdk.listeners.ClientAdListener;
import com.adclient.android.sdk.type.ParamsType;

import java.util.HashMap;

public class AdClientInterstitial extends AbstractAdClientView {
  private boolean adLoaded;

  public AdClientInterstitial(Context context) {
  }

  public void setConfiguration(HashMap<ParamsType, Object> params) {
  }

  public void load() {
    adLoaded = true;
    for (ClientAdListener listener : listeners) {
      listener.onReceivedAd(this);
    }
  }

  public boolean isAdLoaded() {
    return adLoaded;
  }

  public void show() {
    adLoaded = false;
    for (ClientAdListener listener : listeners) {
      listener.onClosedAd(this);
    }
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
    listeners.clear();
  }
}
