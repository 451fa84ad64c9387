/*
 * Loads the native chat library once per process, trying in turn the app's installed native
 * library directory, a private copy under the files directory, a fresh copy extracted from the APK
 * for the detected ABI, and finally a plain System.loadLibrary. The volatile loaded flag records
 * success and is also set by extractLibrary, so the synchronized check in loadNativeLibrary makes
 * later calls return at once.
 */
package com.melrotra.stranger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLoader {

  private static volatile boolean loaded;
  private static File findNativeLibDir(Context context) {
    File f = null;
    if (context != null) {
      try {
        // The nativeLibraryDir field is read by reflection; if that fails, the lib folder under
        // the app's data directory is used instead.
        f = new File((String) ApplicationInfo.class.getField("nativeLibraryDir").get(context.getApplicationInfo()));
      } catch (Throwable th) {
        th.printStackTrace();
      }
    }
    if (f == null) {
      f = new File(context.getApplicationInfo().dataDir, "lib");
    }
    if (f == null || !f.isDirectory()) {
      return null;
    }
    return f;
  }

  private static boolean extractLibrary(Context context, File destDir, File destFile, String abi) {
    try {
      // Every file already in the destination folder is deleted first, so a copy left from an
      // earlier run is removed; a failure here is only logged.
      File[] files = destDir.listFiles();
      for (File f : files) {
        f.delete();
      }
    } catch (Exception exception) {
      Log.e("stranger", exception.getMessage());
    }
    ZipFile zipFile = null;
    InputStream stream = null;
    OutputStream out = null;
    try {
      zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
      // The ABI folder is chosen in loadNativeLibrary.
      ZipEntry entry = zipFile.getEntry(String.format("lib/%s/libchat.4.so", abi));
      if (entry == null) {
        throw new Exception("Unable to find file in apk:" + String.format("lib/%s/chat.4", abi));
      }
      stream = zipFile.getInputStream(entry);
      out = new FileOutputStream(destFile);
      byte[] buf = new byte[4096];
      int len;
      while ((len = stream.read(buf)) > 0) {
        Thread.yield();
        out.write(buf, 0, len);
      }
      out.close();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        // Passing false as the second argument grants read and execute to all users, not just the
        // owner.
        destFile.setReadable(true, false);
        destFile.setExecutable(true, false);
        destFile.setWritable(true);
      }
      try {
        // true means the extracted copy also loaded; otherwise the caller tries loadLibrary.
        System.load(destFile.getAbsolutePath());
        loaded = true;
      } catch (Error e) {
        Log.e("stranger", e.getMessage());
      }
      return loaded;
    } catch (Exception exception) {
      Log.e("stranger", exception.getMessage());
      return false;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          Log.e("stranger", e.getMessage());
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
          Log.e("stranger", e.getMessage());
        }
      }
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (Exception e) {
          Log.e("stranger", e.getMessage());
        }
      }
    }
  }

  public static synchronized void loadNativeLibrary(Context context) {
    if (loaded) {
      return;
    }
    try {
      // armeabi is the default for any CPU_ABI not listed, so for example arm64-v8a ends up with
      // the armeabi build.
      String abi = "armeabi";
      try {
        if (Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) {
          abi = "armeabi-v7a";
        } else if (Build.CPU_ABI.equalsIgnoreCase("armeabi")) {
          abi = "armeabi";
        } else if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
          abi = "x86";
        } else if (Build.CPU_ABI.equalsIgnoreCase("mips")) {
          abi = "mips";
        }
      } catch (Exception e) {
        Log.e("stranger", e.getMessage());
      }
      String arch = System.getProperty("os.arch");
      // An os.arch such as i686 overrides CPU_ABI and forces the x86 build.
      if (arch != null && arch.contains("686")) {
        abi = "x86";
      }
      File nativeLibDir = findNativeLibDir(context);
      if (nativeLibDir != null) {
        File nativeLib = new File(nativeLibDir, "libchat.4.so");
        if (nativeLib.exists()) {
          try {
            // loadLibrary adds the lib prefix and .so suffix, so chat.4 resolves to the
            // libchat.4.so file just checked.
            System.loadLibrary("chat.4");
            loaded = true;
            return;
          } catch (Error e) {
            Log.e("stranger", e.getMessage());
          }
        }
      }
      File localLibDir = new File(context.getFilesDir(), "lib");
      localLibDir.mkdirs();
      File localLib = new File(localLibDir, "libchat.4loc.so");
      if (localLib != null && localLib.exists()) {
        try {
          System.load(localLib.getAbsolutePath());
          loaded = true;
          return;
        } catch (Error e) {
          Log.e("stranger", e.getMessage());
          // A copy that fails to load is deleted and then replaced by the extraction below.
          localLib.delete();
        }
      }
      if (extractLibrary(context, localLibDir, localLib, abi)) {
        return;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // Reached when extraction fails or anything above throws; the system loader gets one last try,
    // and a failure is only logged.
    try {
      System.loadLibrary("chat.4");
      loaded = true;
    } catch (Error e) {
      Log.e("stranger", e.getMessage());
    }
  }
}
