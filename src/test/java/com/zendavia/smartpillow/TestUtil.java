package com.zendavia.smartpillow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.PillowServer;

/** Shared by the tests: the stub server on the port the build sets, and waiting on the app's threads. */
public final class TestUtil {

    private TestUtil() {
    }

    /** Starts the server stand-in where WebConfig points (system properties set by the build). */
    public static PillowServer startServer() throws Exception {
        int http = URI.create(System.getProperty("smartpillow.server")).getPort();
        int ws = URI.create(System.getProperty("smartpillow.websocket").replace("%1$s", "x")).getPort();
        return PillowServer.start(http, ws);
    }

    /** Runs the main looper until the condition holds; background tasks (HTTP, BLE threads) go on meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Robolectric's clock stands still here, so count the real sleeps instead (10 s in all).
        for (int i = 0; !condition.call(); i++) {
            if (i > 500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper with its clock moving (at most 30 s of clock), for the delays of BleHelper, the pillow and the app's timers. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 600) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
