package com.obvefen.sdk.broadcast;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvefen.sdk.ForecastPreloader;
import com.obvefen.sdk.util.Logger;

/**
 * Custom {@link WebViewClient} to support preloading of Forecasts.
 */
public final class ForecastReceiver$Forecast$ForecastWebViewClient extends WebViewClient {

    /**
     * Requester for Forecast data.
     */
    private ForecastPreloader requester;

    private ForecastReceiver$Forecast$ForecastWebViewClient (ForecastPreloader the_requester) {
        requester = the_requester;
    }

    /**
     * Accessor constructor; the byte argument is ignored.
     *
     * @param the_requester Requester for Forecast data.
     * @param marker        Unused.
     */
    public ForecastReceiver$Forecast$ForecastWebViewClient (ForecastPreloader the_requester, byte marker) {
        this(the_requester);
    }

    /**
     * Logs the finished page and starts preloading the next one.
     *
     * @param view {@link WebView}
     * @param url  URL for the Forecast to preload
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        Logger.info("ForecastPreloader",
                String.format("PRELOADING %s COMPLETE", url));

        // launch the next page to preload!
        requester.preloadNextWebPage();
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Logger.error("ForecastPreloader", "description: " + description + " error code: " + errorCode);
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }
}
