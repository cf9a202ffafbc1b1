/*
 * Lets a page play one video at a time in an InlineVideoView over its HTML5WebView. Calls from the
 * page arrive off the UI thread, so play and stop move their work onto it with runOnUiThread. play
 * removes any current video before it adds a new one.
 */
package com.obvefen.sdk.android.widgets;

import android.app.Activity;
import android.net.Uri;

/**
 * The "AndroidVideo" interface of a page: plays a video inline, over the
 * {@link HTML5WebView}, in an {@link InlineVideoView}.
 */
public class HTML5InlineVideoJSInterface {
    private final Activity activity;
    private final HTML5WebView webView;
    private InlineVideoView videoView;

    public HTML5InlineVideoJSInterface(Activity activity, HTML5WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The annotation is what exposes this method to the page's script.
     */
    @android.webkit.JavascriptInterface
    public void play(final String url) {
        activity.runOnUiThread(() -> {
            // Removing first keeps at most one video view in the layout.
            removeVideo();
            videoView = new InlineVideoView(activity);
            videoView.setVideoURI(Uri.parse(url));
            // Added to the web view's layout, so the video is drawn over the page.
            webView.getLayout().addView(videoView);
            videoView.start();
        });
    }

    @android.webkit.JavascriptInterface
    public void stop() {
        activity.runOnUiThread(this::removeVideo);
    }

    public void destroy() {
        removeVideo();
    }

    private void removeVideo() {
        // Returns at once when no video is shown, so stop and destroy can be called repeatedly.
        if (videoView == null)
            return;
        videoView.stopPlayback();
        webView.getLayout().removeView(videoView);
        videoView = null;
    }
}
