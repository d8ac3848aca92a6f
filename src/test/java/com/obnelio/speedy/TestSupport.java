package com.obnelio.speedy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.wifi.WifiApManager;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** What the tests share: waiting on the main looper, and a new process for each test. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper, letting other threads work, until done holds or the time is up. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Robolectric keeps static fields from one test to the next, where a phone starts a new
     * process: drop the singletons the app's process holds, so the next test starts the app anew.
     * Call it from each test class's @After.
     */
    public static void endProcess() {
        ReflectionHelpers.setStaticField(WifiApManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DatabaseUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Utils.class, "sStoragePath", null);
    }
}
