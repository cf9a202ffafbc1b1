package com.obvefen.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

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
                        ((JSONObject) forecastMap.get(forecastKey)).put("distance", counter);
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

}
