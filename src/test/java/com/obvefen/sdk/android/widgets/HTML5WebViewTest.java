/*
 * Robolectric tests for HTML5WebView and its helpers: inline video played through the page's
 * AndroidVideo JavaScript bridge, an orientation listener that turns sensor pitch and roll into
 * page rotation degrees, and back-key handling that closes the active ActivityView. Each test gets
 * a fresh plain Activity and an HTML5WebView built on it. lastOrientationDegrees is static, so its
 * value is shared by every listener and web view.
 */
package com.obvefen.sdk.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HTML5WebViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final HTML5WebView webView = new HTML5WebView(activity);

    @Test
    public void inlineVideoPlaysOverThePageAndStops() {
        HTML5InlineVideoJSInterface video = (HTML5InlineVideoJSInterface) shadowOf(webView).getJavascriptInterface("AndroidVideo");
        // play adds an InlineVideoView as the second child of the web view's layout, over the page
        // at index 0, and starts it.
        video.play("http://127.0.0.1/clip.mp4");
        InlineVideoView videoView = (InlineVideoView) webView.getLayout().getChildAt(1);
        assertEquals("http://127.0.0.1/clip.mp4", shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        video.stop();
        // After stop only the page child remains.
        assertEquals(1, webView.getLayout().getChildCount());
    }

    /**
     * Feeds one orientation reading with azimuth 0, then runs pending main-looper tasks so any
     * page notification posted by the listener is carried out before the assertions.
     */
    private void turn(OrientationListener listener, float pitch, float roll) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION),
                new float[] {0, pitch, roll}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orientationListenerKeepsDegreesAndTellsThePage() {
        OrientationListener listener = new OrientationListener(webView);
        // Pitch -90 with roll 0, then pitch 0 with roll 80: after the second reading the degrees
        // are expected to be 90, and the page gets a javascript call ending in (90).
        turn(listener, -90, 0);
        turn(listener, 0, 80);
        assertEquals(90, HTML5WebView.lastOrientationDegrees);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("(90)"));
        // Pitch 100 with roll 0 is expected to give 180.
        turn(listener, 100, 0);
        assertEquals(180, HTML5WebView.lastOrientationDegrees);
        // Small pitch and roll keep the last degrees instead of resetting them.
        turn(listener, 5, 5); // lying flat
        assertEquals(180, HTML5WebView.lastOrientationDegrees);
    }

    @Test
    public void backKeyClosesTheActiveActivityViewAndOtherKeysPassOn() {
        ObveFenInternal sdk = (ObveFenInternal) ObveFen.getInstance();
        ActivityView view = new ActivityView(activity);
        // Showing the view registers it as the SDK's active ActivityView for this activity.
        view.show("http://127.0.0.1/offer");
        assertSame(view, sdk.getActiveActivityView(activity));
        // Back closes the view: it stops being active, is detached from its parent, and its
        // request status returns to NONE.
        view.getWebView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(sdk.getActiveActivityView(activity));
        assertNull(view.getParent());
        assertEquals(ActivityView.REQUEST_STATUS.NONE, view.requestStatus);
        // Keys other than back are not consumed, so onKeyDown returns false and they pass on.
        assertFalse(webView.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
