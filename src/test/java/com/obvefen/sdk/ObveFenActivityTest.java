/*
 * Robolectric tests that launch ObveFenActivity with intent extras and check what its WebView
 * loads, which screen orientation it requests, and that the back key finishes it. Each test builds
 * the activity through start, which runs the full create-to-resume lifecycle before any assertion
 * is made.
 */
package com.obvefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObveFenActivityTest {

    /**
     * Puts the page under the given extra key, either url or content, together with a JSON list of
     * allowed orientations and a callback name, so each test chooses how the page is supplied.
     */
    private static ObveFenActivity start(String extra, String value, String orientation, String callback) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObveFenActivity.class)
                .putExtra(extra, value).putExtra("orientation", orientation).putExtra("callback", callback);
        return Robolectric.buildActivity(ObveFenActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Relies on the activity giving its WebView the numeric id 20000.
        return activity.findViewById(20000);
    }

    @Test
    public void showsUrlInOrientationsAndFinishesOnBack() {
        // With both portrait and landscape allowed and no callback, the activity is expected to
        // request the free sensor orientation.
        ObveFenActivity activity = start("url", "http://127.0.0.1/page", "[\"portrait\",\"landscape\"]", null);
        assertEquals("http://127.0.0.1/page", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsContentWithoutOrientation() {
        ObveFenActivity activity = start("content", "<p>hello</p>", "[]", "done");
        assertEquals("<p>hello</p>", shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
        // With a callback set, the last URL loaded after the content is expected to be a
        // javascript: call.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:"));
        // An empty orientation list leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
