package com.sylevel.bmmaps;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.sylevel.bmmaps.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the device would, and waits for its network answers. */
public final class TestApp {
    private static StandInServer server;

    private TestApp() {
    }

    /** The stand-in server on the port that the app's URL settings name. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = StandInServer.start(8085);
        }
    }

    public static MainActivity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Condition not met in time");
    }
}
