/*
 * Start screen: shows a banner ad, a pink action bar and status bar, a title and button in a
 * bundled calligraphy font, and a shaking button that opens ChatActivity. The ad view is loaded in
 * onCreate, then paused, resumed and destroyed alongside the activity, each time behind a null
 * check. Font and resume failures are logged to Crashlytics instead of stopping the screen.
 */
package com.melrotra.stranger;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.adclient.android.sdk.nativeads.view.SmartBannerAdView;
import com.crashlytics.android.Crashlytics;

public class MainActivity extends AppCompatActivity {

  private Button chatButton;
  SmartBannerAdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    adView = (SmartBannerAdView) findViewById(R.id.adView);

    // Only failures and clicks are logged; the loading, refresh and impression callbacks are left
    // empty.
    adView.setListener(new SmartBannerAdView.SmartBannerAdViewListener() {
      @Override
      public void onBannerLoading(SmartBannerAdView smartBannerAdView, boolean b, String s) {}

      @Override
      public void onBannerFailed(SmartBannerAdView smartBannerAdView, String s) {
        Crashlytics.log("MainActivity banner failed");
      }

      @Override
      public void onBannerRefreshed(SmartBannerAdView smartBannerAdView, String s) {}

      @Override
      public void onBannerClicked(SmartBannerAdView smartBannerAdView) {
        Crashlytics.log("MainActivity banner clicked");
      }

      @Override
      public void onBannerImpression(SmartBannerAdView smartBannerAdView) {}
    });

    adView.load(this);

    ActionBar actionBar = getSupportActionBar();
    // The result of getSupportActionBar is used without a check, so the activity theme has to
    // supply an action bar.
    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pink)));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Colored status bar
      Window window = getWindow();
      // The translucent flag is cleared and the bar-background flag added because
      // setStatusBarColor only takes effect when the window draws the system bar background
      // itself.
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.pink_dark));
    }

    chatButton = (Button) findViewById(R.id.chatButton);

    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/caligraphy.ttf");

    // The plain title is set first, so the bar still reads Stranger if the styled version below
    // throws.
    actionBar.setTitle("Stranger");

    try {
      Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/caligraphy.ttf");

      SpannableStringBuilder title = new SpannableStringBuilder("Stranger");
      // EXCLUSIVE_INCLUSIVE lets text later added at the end of the title take the same font.
      title.setSpan(new CustomTypefaceSpan("", font1), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      actionBar.setTitle(title);

      chatButton.setTypeface(font);
      // Clearing the transformation method drops any all-caps transform, so the label keeps its
      // written case.
      chatButton.setTransformationMethod(null);
      chatButton.setTypeface(font1);
    } catch (Exception e) {
      Crashlytics.log("MainActivity Spannable string exception");
      Crashlytics.logException(e);
    }
    chatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), ChatActivity.class);
        startActivity(intent);
      }
    });

    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
    chatButton.startAnimation(shake);
  }

  @Override
  protected void onResume() {
    super.onResume();

    try {
      // The shake runs again every time the screen comes back, not only on first creation.
      Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
      chatButton.startAnimation(shake);
      if (adView != null) {
        adView.resume(this);
      }
    } catch ( Exception e ) {
      Crashlytics.log("MainActivity onResume exception");
      Crashlytics.logException(e);
    }
  }

  @Override
  protected void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }
}
