// Stand-in for the Crashlytics crash reporting service, which no registry here serves: it writes
// what the app reports to android.util.Log and sends nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
  private static final String TAG = "Crashlytics";

  /**
   * Crashlytics' own log(String) only adds the message to the log sent with the next crash report
   * and prints nothing to logcat; this stub instead prints it at info level and keeps nothing.
   */
  public static void log(String msg) {
    Log.i(TAG, msg);
  }

  public static void logException(Throwable throwable) {
    Log.e(TAG, String.valueOf(throwable), throwable);
  }
}
