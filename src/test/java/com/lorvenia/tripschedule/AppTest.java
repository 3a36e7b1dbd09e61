package com.lorvenia.tripschedule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvenia.tripschedule.util.ProfileConstant;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.TripServer;

/**
 * Runs the app under Robolectric against TripServer, which the JVM's proxy setting points the
 * app's unchanged backend URL at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static TripServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new TripServer(Path.of("stubs", "server"), 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    /** ProfileConstant keeps the first context it is given; each test's app starts afresh. */
    @After
    public void forgetProfile() throws Exception {
        Field instance = ProfileConstant.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the main looper deliver the backend's answers until done, or fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
