package com.quatera.pokey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads (HTTP, Room, the SDK) while the main looper runs its posts. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        until(10000, condition);
    }

    /**
     * Polls every 20 ms and runs main-looper posts between checks, so work that finishes by
     * posting to the main thread can complete.
     */
    public static void until(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Fails the test once the timeout passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
