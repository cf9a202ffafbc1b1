package com.obvefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obvefen.sdk.android.widgets.HTML5WebView;
import com.obvefen.sdk.util.WebViewHtmlViewer;

/**
 * Creates the web view of {@link ObveFenActivity} and loads its page.
 */
public class WebViewController {
    private final Activity activity;
    private HTML5WebView webView;

    public WebViewController(Activity activity, Context context) {
        this.activity = activity;
    }

    public void instantiateWebView() {
        webView = new HTML5WebView(activity);
        webView.addJavascriptInterface(new WebViewHtmlViewer(), WebViewHtmlViewer.Name);
    }

    /**
     * Loads the url, or the HTML content when there is no url.
     */
    public void load(String url, String content) {
        if (url != null && url.length() > 0)
            webView.loadUrl(url);
        else
            webView.loadDataWithBaseURL(ObveFenAndroidConfig.getInstance().serverUrl(), content, "text/html", "utf-8", null);
    }

    public View getView() {
        return webView.getLayout();
    }

    public void executeJavascript(String js) {
        webView.executeJavascript(js);
    }
}
