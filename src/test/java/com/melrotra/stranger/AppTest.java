/*
 * Robolectric checks of application start-up and of the AppUtils byte helpers. The first test
 * boots App and confirms that nothing was extracted. It then writes a zip holding a library entry
 * under lib/x86 and points the application's sourceDir at it. With Build.CPU_ABI set to x86,
 * NativeLoader copies that entry byte for byte into the files directory. The second test traces
 * the key-repeating XOR and its Base64 counterpart.
 */
package com.melrotra.stranger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void appStartsAndNativeLoaderExtractsTheLibraryFromTheApk() throws Exception {
    // The manifest names App; its onCreate ran NativeLoader with no library anywhere.
    App app = (App) RuntimeEnvironment.getApplication();
    assertSame(app, App.getInstance());
    File extracted = new File(app.getFilesDir(), "lib/libchat.4loc.so");
    // At boot the loader found no matching entry anywhere, so the target file must not exist yet;
    // this makes the later exists check prove the second run wrote it.
    assertFalse(extracted.exists());

    // Only a byte-for-byte comparison follows, so the bytes after the ELF magic are arbitrary.
    byte[] lib = {0x7f, 'E', 'L', 'F', 1, 2, 3};
    File apk = new File(app.getCacheDir(), "app.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("lib/x86/libchat.4.so"));
      zip.write(lib);
    }
    // The loader reads the package from sourceDir, so pointing it at this zip makes it open the
    // entry written above.
    app.getApplicationInfo().sourceDir = apk.getPath();
    String abi = Build.CPU_ABI;
    // The loader picks its folder in the zip by CPU_ABI. The finally block restores the real value
    // so later tests in the same JVM see it.
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
    try {
      NativeLoader.loadNativeLibrary(app);
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }
    assertTrue(extracted.exists());
    assertArrayEquals(lib, Files.readAllBytes(extracted.toPath()));
  }

  @Test
  public void xorBytesRepeatsTheKeyAndDecodeAndXorUndoesIt() {
    byte[] data = {1, 2, 3, 4, 5};
    // The key wraps after three bytes: 1^1=0, 2^2=0, 3^3=0, 4^1=5, 5^2=7, all written into data in
    // place. The call must return 5, the data length here.
    assertTrue(AppUtils.xorBytes(data, new byte[] {1, 2, 3}) == 5);
    assertArrayEquals(new byte[] {0, 0, 0, 5, 7}, data);
    // Each letter is XORed with the key repeating as 7, 9, 7, then Base64-encoded with flag 0
    // (DEFAULT); decodeAndXor must undo both steps to give back abc.
    byte[] text = android.util.Base64.encode(new byte[] {'a' ^ 7, 'b' ^ 9, 'c' ^ 7}, 0);
    assertArrayEquals("abc".getBytes(), AppUtils.decodeAndXor(text, new byte[] {7, 9}, false));
  }
}
