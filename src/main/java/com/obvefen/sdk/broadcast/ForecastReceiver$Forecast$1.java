package com.obvefen.sdk.broadcast;

import com.obvefen.sdk.ForecastPreloader;

/**
 * Runnable that preloads the next forecast page.
 */
public final class ForecastReceiver$Forecast$1 implements Runnable {

    /**
     * Requester for Forecast preloading.
     */
    private ForecastPreloader requester;

    public ForecastReceiver$Forecast$1 (ForecastPreloader fc) {
        requester = fc;
    }

    public final void run() {
        requester.preloadNextWebPage();
    }
}
