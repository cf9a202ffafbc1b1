/*
 * Tests for Session against a local stub API server: starting, updating and ending a session, and
 * rejecting a start reply with an unexpected status. Each test begins from a session already
 * started in start, so the server has seen the start request and the session cookie exists.
 * Requests are checked through server.last, which gives the latest request recorded for a path.
 */
package com.obvefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.obvefen.sdk.broadcast.ScreenReceiver;
import com.obvefen.sdk.exception.SessionInitializationFailureException;
import com.obvefen.sdk.util.Utils;
import com.obvefen.stub.StubApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SessionTest extends StubServerTest {
    private Activity activity;
    private Session session;

    @Before
    public void start() throws Exception {
        activity = activity();
        session = startSession(activity);
    }

    private String cookies() {
        // Reads the cookies the WebView cookie store holds for the stub server's URL; this can be
        // null when none are stored.
        return CookieManager.getInstance().getCookie(server.url());
    }

    @Test
    public void startKeepsSessionIdCookieAndUuid() {
        StubApiServer.Request start = server.last("/apps/KEY/action");
        assertEquals("android", start.params.get("device[platform]"));
        assertTrue(cookies().contains("session=" + session.getCurrentSessionId()));
        // The device uuid is expected to be kept in the private deviceIDFile preferences and to
        // match the session's own field.
        String uuid = activity.getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE).getString("uuid", "");
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, session.deviceUuid);
    }

    @Test
    public void updateSendsDeviceAndSyncsCookies() throws Exception {
        // Cookies are cleared first so the later check proves updateSession wrote them again,
        // instead of passing on cookies left by start.
        CookieManager.getInstance().removeAllCookie();
        session.updateSession();
        // The update completes asynchronously, so the test polls until a cookie shows up.
        waitFor(() -> cookies() != null);
        StubApiServer.Request update = server.last("/session");
        assertEquals("PUT", update.method);
        assertEquals("android", update.params.get("device[platform]"));
        assertTrue(cookies().contains("session=" + session.getCurrentSessionId()));
        // For api.example.com the first label is dropped and a dot is prefixed, giving
        // .example.com; localhost with a port gives just localhost.
        assertEquals(".example.com", Utils.getCookieDomain("https://api.example.com/v1"));
        assertEquals("localhost", Utils.getCookieDomain("http://localhost:8080"));
    }

    @Test
    public void endDeletesSessionAndUnregistersReceivers() throws Exception {
        session.endSession(activity);
        assertFalse(session.getSessionInitialized());
        // Receiver removal is awaited rather than asserted at once, because it completes
        // asynchronously.
        waitFor(() -> shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof ScreenReceiver));
        // The delete reaches the server as a request carrying a _method override parameter.
        assertEquals("delete", server.last("/session").params.get("_method"));
    }

    @Test
    public void startAnswerWithAnotherStatusFails() {
        // A start reply whose status is failed must make the callback throw instead of letting the
        // session count as started.
        assertThrows(SessionInitializationFailureException.class,
                () -> new StartSessionCallback().onResponse(new JSONObject("{\"status\":\"failed\"}")));
    }
}
