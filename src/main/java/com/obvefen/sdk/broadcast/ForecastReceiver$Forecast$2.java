package com.obvefen.sdk.broadcast;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage.QuotaUpdater;

import com.obvefen.sdk.ForecastPreloader;

/**
 * Web Chrome Client used for forecast preloading.
 */
public final class ForecastReceiver$Forecast$2 extends WebChromeClient {

    public ForecastReceiver$Forecast$2 (ForecastPreloader fc) {
        // empty; do nothing
    }

    /**
     * Reaching maximum cache size; the quota is set to twice the needed space.
     *
     * @param spaceNeeded  Space needed by the cache.
     * @param quota        Current quota.
     * @param quotaUpdater {@link android.webkit.WebStorage.QuotaUpdater QuotaUpdater} for
     *                     cache.
     * @see android.webkit.WebChromeClient#onReachedMaxAppCacheSize(long, long,
     * android.webkit.WebStorage.QuotaUpdater)
     * @see android.webkit.WebStorage.QuotaUpdater
     */
    public final void onReachedMaxAppCacheSize(long spaceNeeded, long quota, QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }
}
