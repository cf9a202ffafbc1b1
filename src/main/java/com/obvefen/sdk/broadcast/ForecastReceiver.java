package com.obvefen.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvefen.sdk.ForecastPreloader;
import com.obvefen.sdk.ObveFenAndroidConfig;
import com.obvefen.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Receives the <b>com.obvefen.sdk.ForecastPreloadBackgroundIntent</b> broadcast
 * and hands its data (see <b>preloadForecastWithResponseData</b>) to the forecast
 * preloader.</p>
 */
public class ForecastReceiver extends BroadcastReceiver {

    /**
     * Handle a {@link Intent} as received based on the name of the {@link Intent} as it
     * is broadcast.
     *
     * @param context {@link Context}
     * @param intent  {@link Intent} received via Broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase("com.obvefen.sdk.ForecastPreloadBackgroundIntent")) {
                Bundle extras = intent.getExtras();
                if (null == mPreloader) {
                    mPreloader = new ForecastPreloader();
                }
                try {
                    mPreloader.preloadForecastWithResponseData(context, new JSONObject(extras.getString("data")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the current forecasts used for this application.
     *
     * @return Map of the forecasts used for this application.
     */
    public static Map getCurrentForecast() {
        return forecastMap;
    }

    /**
     * Decrement the number of times for the forecast.
     *
     * @param forecastKey Key of the forecast item.
     * @return {@link Integer} for decrement count
     */
    public static int decrementCountForItem(String forecastKey) {
        int counter = 0;
        try {
            // pull item from the map, if not exists, we do nothing
            // if it exists, store the decremented count while it is positive
            JSONObject item = (JSONObject) forecastMap.get(forecastKey);
            if (item != null) {
                if (item.has("distance")) {
                    counter = item.getInt("distance");
                    counter--;
                    if (counter > 0) {
                        item.put("distance", counter);
                    }
                }
            }
        } catch (JSONException exception) {
            Logger.error(ForecastReceiver.class.getName(), exception.getMessage());
        }
        return counter;
    }

    private static ForecastPreloader mPreloader = null;

    /** Stored forecast JSON data. */
    public static JSONObject forecastData = new JSONObject();

    /** Stored forecast from JSON data. */
    public static Map forecastMap = new HashMap();

    /** Content for cache path. */
    public static final String cachePath = (String) ObveFenAndroidConfig.getInstance()
            .getConfigurationByKey("app.cache.path");

    public static final char[] emptyChars = {};

    /**
     * {@link WebView} to be used for preloading Forecasts.
     */
    public static WebView forecastWebView;

    /**
     * Runnable that preloads the next forecast page.
     */
    public static final class PreloadNextPageRunnable implements Runnable {

        /**
         * Preloader of the forecast pages.
         */
        private ForecastPreloader preloader;

        public PreloadNextPageRunnable(ForecastPreloader preloader) {
            this.preloader = preloader;
        }

        public final void run() {
            preloader.preloadNextWebPage();
        }
    }

    /**
     * Web Chrome Client used for forecast preloading.
     */
    public static final class ForecastWebChromeClient extends WebChromeClient {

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

    /**
     * Runnable that frees and destroys the forecast preloading WebView.
     */
    public static final class DestroyWebViewRunnable implements Runnable {

        public final void run() {
            ForecastReceiver.forecastWebView.freeMemory();
            ForecastReceiver.forecastWebView.destroy();
        }
    }

    /**
     * Custom {@link WebViewClient} to support preloading of Forecasts.
     */
    public static final class ForecastWebViewClient extends WebViewClient {

        /**
         * Preloader of the forecast pages.
         */
        private ForecastPreloader preloader;

        public ForecastWebViewClient(ForecastPreloader preloader) {
            this.preloader = preloader;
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
            preloader.preloadNextWebPage();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Logger.error("ForecastPreloader", "description: " + description + " error code: " + errorCode);
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }
}
