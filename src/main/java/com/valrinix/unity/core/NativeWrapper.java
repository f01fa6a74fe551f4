/*
 * Reports free storage in whole megabytes for a volume picked by getStats.
 */
package com.valrinix.unity.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.math.BigInteger;

public class NativeWrapper {
  private static final long MEGA_BYTE = 1024 * 1024;

  /**
   * Retrieve available device space in MB
   * @param context - Android Context
   * @return space available to use in megabytes
   */
  public static int availableSpace(final Context context) {
    // BigInteger keeps blocks times block size from overflowing a long; e.g. 1,000,000 free blocks
    // of 4096 bytes give 4,096,000,000 bytes, which divided by 1,048,576 truncates to 3906.
    final StatFs stats = getStats(context);
    final long availableBlocksLong = stats.getAvailableBlocksLong();
    final long sizeLong = stats.getBlockSizeLong();
    final BigInteger availableSpaceBigInteger =
        BigInteger.valueOf(availableBlocksLong).multiply(BigInteger.valueOf(sizeLong)).divide(BigInteger.valueOf(MEGA_BYTE));

    return availableSpaceBigInteger.intValue();
  }

  private static StatFs getStats(final Context context) {
    final String rootPath;

    // Without a Context the system root is measured; before Android 10 the shared external root;
    // otherwise the app's external files directory, or internal files when that is missing.
    if (context != null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      } else {
        final File externalDir = context.getExternalFilesDir(null);
        rootPath = externalDir != null && externalDir.exists()
            ? externalDir.getAbsolutePath()
            : context.getFilesDir().getAbsolutePath();
      }
    } else {
      rootPath = Environment.getRootDirectory().getAbsolutePath();
    }

    return new StatFs(rootPath);
  }
}
