/*
 * Before each test an ActivityView shows a loopback page for a fresh activity, and the test keeps
 * the JavaScript bridge the view registered on its WebView, so it can call bridgeAction as the
 * page would. The tests cover closing through the bridge, install tracking from trackInstall
 * through the package-added broadcast, reporting a pending install that is already on the device,
 * screen-off handling, and a bridge message without a handler. After each test the SDK singleton
 * removes all activity views, so no active view carries over into the next test.
 */
package com.obvefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.android.widgets.ActivityView;
import com.obvefen.sdk.broadcast.PackageReceiver;
import com.obvefen.sdk.broadcast.ScreenReceiver;
import com.obvefen.sdk.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InstallTrackingTest extends StubServerTest {
    private Activity activity;
    private Application app;
    private ActivityView view;
    private JavascriptInterface bridge;

    @Before
    public void showView() {
        activity = activity();
        app = activity.getApplication();
        view = new ActivityView(activity);
        view.show("http://127.0.0.1/offer");
        // The bridge is looked up under ObveFenJavascriptInterface.NAME, the name the view
        // registers it with on its WebView.
        bridge = (JavascriptInterface) shadowOf(view.getWebView()).getJavascriptInterface(ObveFenJavascriptInterface.NAME);
    }

    /**
     * The SDK singleton outlives a single test, so a view left active here would otherwise be
     * returned by activeView in the next test.
     */
    @After
    public void closeViews() {
        ((ObveFenInternal) ObveFen.getInstance()).removeAllActivities();
    }

    private ActivityView activeView() {
        return ((ObveFenInternal) ObveFen.getInstance()).getActiveActivityView(activity);
    }

    /**
     * Pending installs are keyed by package name, and each value is a JSON object holding
     * engagementId, as these tests write and read them.
     */
    private SharedPreferences installs() {
        return app.getSharedPreferences("smInstallsFile", Context.MODE_PRIVATE);
    }

    private boolean packageReceiverRegistered() {
        // True while any PackageReceiver is registered on the application; the tests expect one
        // only between trackInstall and the install broadcast.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver instanceof PackageReceiver);
    }

    @Test
    public void bridgeCloseClosesTheView() {
        bridge.bridgeAction("{\"handler\":\"close\"}");
        // The close is carried out through the main looper, so the test idles it before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activeView());
        assertNull(view.getParent());
    }

    @Test
    public void trackedInstallIsStoredToldToThePageAndBroadcast() throws Exception {
        // The receiver is already registered when bridgeAction returns, as the next assertion runs
        // before any idle.
        bridge.bridgeAction("{\"handler\":\"trackInstall\",\"\":{\"engagementId\":\"e7\",\"urlScheme\":\"com.game\"}}");
        assertTrue(packageReceiverRegistered());
        // The package URI names the urlScheme given to trackInstall, so the receiver matches it to
        // the tracked engagement.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("e7", new JSONObject(installs().getString("com.game", "{}")).getString("engagementId"));
        // The page learns of the install through a loaded javascript: URL that has the package and
        // the engagement id as quoted arguments.
        assertTrue(shadowOf(view.getWebView()).getLastLoadedUrl().contains("\"com.game\", \"e7\""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.obvefen.TRANSACTION_RECEIVED".equals(intent.getAction())));
        // After handling the install, the receiver is unregistered.
        assertFalse(packageReceiverRegistered());
    }

    @Test
    public void pendingInstallOfAnInstalledPackageIsReportedAndRemoved() throws Exception {
        // This seeds a pending record as trackInstall would have stored it, without going through
        // the bridge.
        installs().edit().putString("com.pending", "{\"engagementId\":\"e9\"}").commit();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.pending";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The record is removed before checkAppInstalls returns, but the report to ads.server.url
        // is sent in the background, hence the wait.
        Utils.checkAppInstalls(app);
        assertFalse(installs().contains("com.pending"));
        waitFor(() -> server.last("/installs") != null);
        assertEquals("e9", server.last("/installs").params.get("engagementId"));
    }

    @Test
    public void screenOffRemovesTheActivities() {
        // Calling onReceive directly tests the handling without registering a receiver.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(activeView());
        assertFalse(ScreenReceiver.wasScreenOn);
    }

    @Test
    public void bridgeActionWithoutHandlerDoesNothing() {
        bridge.bridgeAction("{\"data\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The same view is still active and no install receiver was registered, so a message
        // without a handler changes nothing.
        assertSame(view, activeView());
        assertFalse(packageReceiverRegistered());
    }
}
