/*
 * Runs each subclass's tests under Robolectric against one stub API server per test class, started
 * before and stopped after all of the class's tests. It points the SDK at that server through two
 * system properties and gives subclasses helpers: one to poll for a background result while
 * running the main looper, one to start a session, and one to create an activity.
 */
package com.obvefen.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.stub.StubApiServer;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs its tests under Robolectric with the SDK pointed at the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected static StubApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubApiServer();
        // Both properties are set before any test of the class runs; install reports go to the
        // /installs path of the same server.
        System.setProperty("api.server.url", server.url());
        System.setProperty("ads.server.url", server.url() + "/installs");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms, so each wait lasts at most about ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks that background responses posted to the main looper, and the
            // sleep gives those background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts a session as an application does and waits until it is initialized. */
    protected static Session startSession(Activity activity) throws InterruptedException {
        ObveFen.getInstance().startSession(activity, "KEY");
        Session session = ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession();
        // If the session never initializes, this fails with "timed out" after the 10 s deadline.
        waitFor(session::getSessionInitialized);
        return session;
    }

    protected static Activity activity() {
        // setupActivity creates, starts and resumes a plain Activity.
        return Robolectric.setupActivity(Activity.class);
    }
}
