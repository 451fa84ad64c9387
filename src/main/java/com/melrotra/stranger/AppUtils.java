/*
 * Holds display metrics and byte helpers shared across the app. The static block reads density and
 * screen size through the application object, so this class must not be touched before
 * App.onCreate has set the instance. decodeAndXor Base64-decodes its input and then runs xorBytes
 * over the decoded bytes in place.
 */
package com.melrotra.stranger;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

public class AppUtils {

  public static float density = 1.0f;
  public static Point screenSize = new Point();
  public static int statusBarHeight = 0;

  static {
    density = App.getInstance().getResources().getDisplayMetrics().density;
    updateScreenSize();
  }

  public static void updateScreenSize() {
    try {
      WindowManager manager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
      if (manager != null) {
        Display display = manager.getDefaultDisplay();
        if (display != null) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize.set(display.getWidth(), display.getHeight());
          } else {
            display.getSize(screenSize);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * XORs buffer in place, cycling through the key: a 5-byte buffer with a 2-byte key uses key
   * bytes 0,1,0,1,0. Returns buffer.length, and an empty key makes the modulo throw
   * ArithmeticException.
   */
  public static int xorBytes(final byte[] buffer, final byte[] xor) {
    int i;
    for (i=0; i<buffer.length;i++){
      int keyIndex = i % xor.length;
      buffer[i] = (byte)(buffer[i] ^ xor[keyIndex]);
    }
    return i;
  }

  public static byte[] decodeAndXor(final byte[] input, final byte[] xor, final boolean iv) {
    String decodedString = new String(input);
    byte[] decodedBytes = Base64.decode(decodedString, Base64.DEFAULT);
    xorBytes(decodedBytes, xor);
    return decodedBytes;
  }
}
