package com.obvefen.sdk.broadcast;

import com.obvefen.sdk.APIRequester$1;

/**
 * Runnable that preloads the next forecast page.
 */
public final class ForecastReceiver$Forecast$1 implements Runnable {

    /**
     * Requester for Forecast preloading.
     */
    private APIRequester$1 requester;

    public ForecastReceiver$Forecast$1 (APIRequester$1 fc) {
        requester = fc;
    }

    public final void run() {
        requester.preloadNextWebPage();
    }
}
