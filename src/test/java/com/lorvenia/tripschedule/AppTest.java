package com.lorvenia.tripschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.tripschedule.util.ProfileConstant;
import com.lorvenia.tripschedule.util.ViewUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * The app's user id, asked of TripServer as the app does when it has none yet. Asked before the
     * app starts, as the app's own createuserid could otherwise answer later and replace it.
     */
    public static String userId() {
        ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
        if (!profile.hasUserId()) {
            profile.createUserId();
        }
        waitFor(profile::hasUserId);
        return profile.getUserId();
    }

    /** The class name of the activity that the given one started last. */
    public static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The text of the view with that id in the given view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Whether ViewUtils' loading dialog is up and drawn over the given screen. */
    public static boolean loadingShown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment loading = activity.getSupportFragmentManager().findFragmentByTag(ViewUtils.TAG);
        return loading != null && loading.isVisible();
    }

    /**
     * Clicks the view while TripServer holds its answers back until the loading dialog that the
     * click shows is drawn, as on a phone, where that frame comes before the network's answer.
     */
    public static void clickUnderLoading(FragmentActivity activity, int id) {
        synchronized (server) {
            activity.findViewById(id).performClick();
            waitFor(() -> loadingShown(activity));
        }
    }

    /** Clicks the view, closes its screen before TripServer answers, then lets the answer come. */
    public static void clickAndLeave(ActivityController<? extends Activity> controller, int id) {
        synchronized (server) {
            controller.get().findViewById(id).performClick();
            controller.pause().stop().destroy();
        }
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Calls TripServer's own API directly, as another client would; returns its JSON answer. */
    public static String call(String api, String... params) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + server.port() + "/" + api + "?");
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lets the main looper deliver the backend's answers, its clock moving on (Volley's image loader
     * delivers after a delay), until done, or fails after 10 s.
     */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
