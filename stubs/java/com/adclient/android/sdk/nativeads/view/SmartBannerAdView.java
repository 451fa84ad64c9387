// Stand-in for the ad service's banner view, which no registry here serves: an empty view that
// can be placed in layouts and follows the screen's lifecycle; it loads and shows no ad.
package com.adclient.android.sdk.nativeads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SmartBannerAdView extends FrameLayout {

  public interface SmartBannerAdViewListener {
    void onBannerLoading(SmartBannerAdView smartBannerAdView, boolean b, String s);

    void onBannerFailed(SmartBannerAdView smartBannerAdView, String s);

    void onBannerRefreshed(SmartBannerAdView smartBannerAdView, String s);

    void onBannerClicked(SmartBannerAdView smartBannerAdView);

    void onBannerImpression(SmartBannerAdView smartBannerAdView);
  }

  public SmartBannerAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** No ad is loaded, so the listener is never called. */
  public void setListener(SmartBannerAdViewListener listener) {
  }

  public void load(Context context) {
  }

  public void resume(Context context) {
  }

  public void pause() {
  }

  public void destroy() {
  }
}
