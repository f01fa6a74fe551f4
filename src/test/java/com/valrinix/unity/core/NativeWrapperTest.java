/*
 * Checks NativeWrapper.availableSpace against faked file system stats. With a context it reports
 * the external files directory's available space in megabytes, and with null it reports the root
 * directory's.
 */
package com.valrinix.unity.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeWrapperTest {
    @After
    public void tearDown() {
        // Clears the registered stats so they do not leak into other tests.
        ShadowStatFs.reset();
    }

    @Test
    public void availableSpaceInMegabytes() {
        Context context = RuntimeEnvironment.getApplication();
        // 2,000,000 blocks of 4096 bytes overflow an int: 8,192,000,000 bytes = 7812 MB.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 3_000_000, 2_500_000, 2_000_000);
        // 512 available blocks of 4096 bytes make 2,097,152 bytes, which is 2 MB, the result
        // expected for a null context.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 800, 512);
        assertEquals(7812, NativeWrapper.availableSpace(context));
        assertEquals(2, NativeWrapper.availableSpace(null));
    }
}
