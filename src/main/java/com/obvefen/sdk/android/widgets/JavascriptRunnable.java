package com.obvefen.sdk.android.widgets;

/**
 * Runs a script in the page of an {@link HTML5WebView}.
 */
public class JavascriptRunnable implements Runnable {
    private final HTML5WebView webView;
    private final String js;

    public JavascriptRunnable(HTML5WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public void run() {
        webView.loadUrl("javascript:" + js);
    }
}
