package com.obvefen.sdk.android.widgets;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows a custom view of the page, such as a full-screen video, in place of
 * the {@link HTML5WebView}, and the web view again when it is hidden.
 */
public class HTML5WebChromeClient extends WebChromeClient {
    private final HTML5WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public HTML5WebChromeClient(HTML5WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        webView.setVisibility(View.GONE);
        webView.getLayout().addView(view);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null)
            return;
        webView.getLayout().removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        customViewCallback.onCustomViewHidden();
    }
}
