/*
 * Runs the SDK inside a Robolectric test against the stub API server. It points the SDK at the
 * stub, creates an activity that starts a session, and waits until the session is initialized. It
 * then updates and ends the session and prints the requests the stub received. The main looper is
 * paused under Robolectric, so the test pumps it by hand to let the SDK's main-thread callbacks
 * run.
 */
package com.obvefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenInternal;
import com.obvefen.sdk.Session;
import com.obvefen.stub.StubApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host application's part, under Robolectric, against the stub API server:
 * an Activity starts a session, which is then updated and ended.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The application's activity: it starts the ObveFen session. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs during Robolectric.setupActivity, so the session exists by the time the test
            // reads it.
            ObveFen.getInstance().startSession(this, "EXAMPLE_KEY");
        }
    }

    /**
     * Polls up to 1000 times, idling the main looper and then sleeping 10 ms each time, which is
     * about 10 seconds at most. On timeout it returns quietly and does not fail the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // APIRequester posts its callbacks to the main looper, and under Robolectric those
            // callbacks run only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        StubApiServer server = new StubApiServer();
        // ObveFenAndroidConfig checks system properties before its file. The property must be set
        // before the activity starts the session, or the first request goes to the configured
        // server.
        System.setProperty("api.server.url", server.url());
        try {
            Activity activity = Robolectric.setupActivity(HostActivity.class);
            // The cast holds because ObveFen.getInstance always creates an ObveFenInternal.
            Session session = ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession();
            waitFor(session::getSessionInitialized);
            System.out.println("session initialized: " + session.getSessionInitialized());
            System.out.println("session id: " + session.getCurrentSessionId());
            System.out.println("device uuid: " + activity.getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE).getString("uuid", ""));

            session.updateSession();
            waitFor(() -> server.last("/session") != null);
            session.endSession(activity);
            // Waits until the stub has recorded three requests, so every answer has arrived before
            // the list is printed.
            waitFor(() -> server.received().size() == 3);
            System.out.println("the stub server received:");
            for (StubApiServer.Request request : server.received())
                System.out.println("  " + request);
        } finally {
            // Runs in finally, so the stub's port is released even when a step throws.
            server.stop();
        }
    }
}
