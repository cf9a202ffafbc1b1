package com.obvefen.sdk.broadcast;

import com.obvefen.sdk.APIRequester$1;

/**
 * Runnable that frees and destroys the forecast preloading WebView.
 */
public final class ForecastReceiver$Forecast$3 implements Runnable {

    public ForecastReceiver$Forecast$3 (APIRequester$1 fc) {
        // empty; do nothing
    }

    public final void run() {
        ForecastReceiver.forecastWebView.freeMemory();
        ForecastReceiver.forecastWebView.destroy();
    }
}
