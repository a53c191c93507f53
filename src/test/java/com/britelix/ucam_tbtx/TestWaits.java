package com.britelix.ucam_tbtx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' bounded wait: runs the main looper until done holds, failing after ms of real time. */
public final class TestWaits {

    private TestWaits() {
    }

    public static void waitFor(BooleanSupplier done) {
        waitFor(15000, done);
    }

    /** The looper's clock keeps pace with real time, so the app's own delays pass as they would. */
    public static void waitFor(long ms, BooleanSupplier done) {
        waitFor(ms, 20, done);
    }

    /** The looper's clock runs five times ahead of real time, so the app's delayed steps pass quickly. */
    public static void waitForClockAhead(BooleanSupplier done) {
        waitFor(15000, 100, done);
    }

    private static void waitFor(long ms, long clockStepMs, BooleanSupplier done) {
        // The deadline is wall-clock time, so a condition that never holds fails after ms whatever
        // clockStepMs is.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the looper clock by clockStepMs while about 20 ms of real time pass:
            // 20 keeps pace, 100 runs five times ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
            try {
                // The real sleep lets worker threads and sockets make progress between looper
                // steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
