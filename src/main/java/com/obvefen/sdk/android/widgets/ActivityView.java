package com.obvefen.sdk.android.widgets;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenInternal;
import com.obvefen.sdk.ObveFenJavascriptInterface;

import org.json.JSONObject;

/**
 * Shows a page of the ObveFen server over an application's activity. The view
 * is registered with the SDK while it is shown; a closed view is done.
 */
public class ActivityView extends FrameLayout {

    public enum REQUEST_STATUS {
        NONE, LOADING, LOADED
    }

    public enum PUBLIC_JS_COMMAND {
        CLOSE
    }

    public REQUEST_STATUS requestStatus = REQUEST_STATUS.NONE;

    private final HTML5WebView webView;

    public ActivityView(Activity activity) {
        super(activity);
        webView = new HTML5WebView(activity);
        webView.addJavascriptInterface(new ObveFenJavascriptInterface(activity, this), ObveFenJavascriptInterface.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (requestStatus == REQUEST_STATUS.LOADING)
                    requestStatus = REQUEST_STATUS.LOADED;
            }
        });
        addView(webView.getLayout());
    }

    public HTML5WebView getWebView() {
        return webView;
    }

    /**
     * Loads the page and shows the view over the activity's content.
     */
    public void show(String url) {
        requestStatus = REQUEST_STATUS.LOADING;
        webView.loadUrl(url);
        if (getParent() == null)
            ((Activity) getContext()).addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((ObveFenInternal) ObveFen.getInstance()).registerActivityView(this);
    }

    public void close() {
        ((ObveFenInternal) ObveFen.getInstance()).unregisterActivityView(this);
        requestStatus = REQUEST_STATUS.NONE;
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        webView.destroy();
    }

    public void processJavascriptCommand(PUBLIC_JS_COMMAND command, JSONObject data) {
        if (command == PUBLIC_JS_COMMAND.CLOSE)
            close();
    }

    /**
     * Tells the page that the application it led to is installed.
     */
    public void notifyApplicationInstalled(String packageName, String engagementId) {
        webView.executeJavascript(String.format("window.onApplicationInstalled && window.onApplicationInstalled(%s, %s)",
                JSONObject.quote(packageName), JSONObject.quote(engagementId)));
    }
}
