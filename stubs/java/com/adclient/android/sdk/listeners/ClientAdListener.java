// Stand-in for the ad service's listener type, which no registry here serves.
package com.adclient.android.sdk.listeners;

import com.adclient.android.sdk.view.AbstractAdClientView;

public interface ClientAdListener {
  void onReceivedAd(AbstractAdClientView view);

  void onFailedToReceiveAd(AbstractAdClientView view);

  void onClickedAd(AbstractAdClientView view);

  void onLoadingAd(AbstractAdClientView view, String info);

  void onClosedAd(AbstractAdClientView view);
}
