/*
 * Each test starts from a registered ForecastReceiver that has received a two-item forecast by
 * broadcast, delivered by idling the main looper. The tests then check four things: the forecast's
 * pages are preloaded one after another into the receiver's static WebView, which is destroyed
 * after the last; a matching event counts an item's distance down, reports the action to the stub
 * server and finally drops the item; opting out clears the forecast and stores the status once the
 * server answers; and a payload that is not JSON leaves the forecast alone.
 */
package com.obvefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obvefen.sdk.broadcast.ForecastReceiver;
import com.obvefen.sdk.util.OptOutCallback;
import com.obvefen.sdk.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ForecastTest extends StubServerTest {
    /**
     * Both URLs point at loopback. The levelup item starts at distance 2, so the countdown test
     * sees 2, then 1, then no item.
     */
    private static final String FORECAST = "{\"levelup\":{\"distance\":2,\"url\":\"http://127.0.0.1/a\"},"
            + "\"win\":{\"distance\":1,\"url\":\"http://127.0.0.1/b\"}}";
    private Application app;

    @Before
    public void receiveForecast() {
        app = RuntimeEnvironment.getApplication();
        // The receiver must be registered before the broadcast is sent, and under the same action
        // string, or the broadcast reaches nobody.
        app.registerReceiver(new ForecastReceiver(), new android.content.IntentFilter("com.obvefen.sdk.ForecastPreloadBackgroundIntent"));
        broadcast(FORECAST);
    }

    private void broadcast(String data) {
        app.sendBroadcast(new Intent("com.obvefen.sdk.ForecastPreloadBackgroundIntent").putExtra("data", data));
        // sendBroadcast only queues delivery on the main looper; without idle, onReceive has not
        // run by the time the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finishes the page as the browser would. */
    private void finishPage(WebView webView) {
        // Robolectric's WebView never finishes a load by itself, so the test calls the client's
        // callback to make the receiver move on to the next page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadsEachPageInTurnThenFreesTheWebView() {
        WebView webView = ForecastReceiver.forecastWebView;
        assertEquals(2, ForecastReceiver.getCurrentForecast().size());
        String first = shadowOf(webView).getLastLoadedUrl();
        finishPage(webView);
        String second = shadowOf(webView).getLastLoadedUrl();
        // The test does not fix which item loads first; it only requires both loopback pages and
        // two different ones.
        assertTrue(first.matches("http://127.0.0.1/[ab]") && second.matches("http://127.0.0.1/[ab]") && !first.equals(second));
        assertFalse(shadowOf(webView).wasDestroyCalled());
        finishPage(webView);
        // The view is destroyed only after the second page finishes, meaning every forecast item
        // has been preloaded.
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void forecastEventCountsDownThenRemovesTheItem() throws Exception {
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("ad[event]", "levelup");
        Utils.checkForecastEvent(event);
        assertEquals(1, ((JSONObject) ForecastReceiver.getCurrentForecast().get("levelup")).getInt("distance"));
        // The action report is sent in the background, so the test polls the stub until the
        // request arrives.
        waitFor(() -> server.last("/session/action") != null);
        assertEquals("levelup", server.last("/session/action").params.get("action[name]"));
        Utils.checkForecastEvent(event);
        // At distance 1 the event removes the item instead of leaving it at 0.
        assertNull(ForecastReceiver.getCurrentForecast().get("levelup"));
    }

    @Test
    public void optOutReachesServerStoresStatusAndClearsForecast() throws Exception {
        Utils.changeUserSubscriptionStatus(app, true);
        // The forecast is cleared synchronously, while the stored flag appears only after the
        // server's answer runs OptOutCallback.
        assertTrue(ForecastReceiver.getCurrentForecast().isEmpty());
        // The default false makes the wait end only once true has actually been written.
        waitFor(() -> Utils.getSubscrioptionStatusSharedPreference(app).getBoolean(OptOutCallback.OPTED_OUT, false));
        assertTrue(server.last("/member").params.get("member[opted_out]").startsWith("1"));
        Utils.changeUserSubscriptionStatus(app, false);
        // The default true keeps a missing key from ending the wait; only a stored false does.
        waitFor(() -> !Utils.getSubscrioptionStatusSharedPreference(app).getBoolean(OptOutCallback.OPTED_OUT, true));
        assertTrue(server.last("/member").params.get("member[opted_out]").startsWith("0"));
    }

    @Test
    public void dataThatIsNotJsonChangesNothing() {
        broadcast("not json");
        // The count stays at 2, so the malformed payload neither replaced nor cleared the existing
        // forecast.
        assertEquals(2, ForecastReceiver.getCurrentForecast().size());
    }
}
