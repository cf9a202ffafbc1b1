package com.obvefen.sdk.broadcast;

import com.obvefen.sdk.ForecastPreloader;

/**
 * Runnable that frees and destroys the forecast preloading WebView.
 */
public final class ForecastReceiver$Forecast$3 implements Runnable {

    public ForecastReceiver$Forecast$3 (ForecastPreloader fc) {
        // empty; do nothing
    }

    public final void run() {
        ForecastReceiver.forecastWebView.freeMemory();
        ForecastReceiver.forecastWebView.destroy();
    }
}
