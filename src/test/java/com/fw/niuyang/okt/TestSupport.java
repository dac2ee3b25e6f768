/*
 * Helpers the tests share. waitUntil polls a condition between runs of the main looper, and server
 * returns what PlatformServer.start returns.
 */
package com.fw.niuyang.okt;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubserver.PlatformServer;

/** What the tests share: waiting for the stand-in server's replies, and the server itself. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails the test after about 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep make about 10 s, plus the time spent running the looper.
        for (int i = 0; i < 500; i++) {
            // The looper is idled before each check, so posted callbacks, such as replies handed
            // to the main thread, run first.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the test then fails below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met within 10 s");
    }

    public static PlatformServer server() {
        return PlatformServer.start();
    }
}
