/*
 * Keeps the one application object in a static field and loads the native chat library as soon as
 * the process starts.
 */
package com.melrotra.stranger;

import android.support.multidex.MultiDexApplication;

public class App extends MultiDexApplication {
  private static App instance;
  @Override
  public void onCreate() {
    super.onCreate();

    instance = this;
    NativeLoader.loadNativeLibrary(getInstance());
  }

  public static App getInstance() {
    return instance;
  }

}
