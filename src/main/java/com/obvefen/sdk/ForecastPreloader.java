package com.obvefen.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvefen.sdk.broadcast.ForecastReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Forecast preloader: keeps the forecast items and loads their pages, one
 * after another, in {@link ForecastReceiver#forecastWebView} so that they are
 * cached before they are shown.
 */
public class ForecastPreloader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> pages = new ArrayList<String>();
    private int nextPage;

    /**
     * Stores the forecast (item name to an item with its "distance" and the
     * "url" of its page) and starts preloading the pages.
     */
    public void preloadForecastWithResponseData(Context context, JSONObject data) {
        ForecastReceiver.forecastData = data;
        ForecastReceiver.forecastMap.clear();
        pages.clear();
        nextPage = 0;
        for (Iterator keys = data.keys(); keys.hasNext(); ) {
            String name = (String) keys.next();
            JSONObject item = data.optJSONObject(name);
            if (item == null)
                continue;
            ForecastReceiver.forecastMap.put(name, item);
            if (item.optString("url").length() > 0)
                pages.add(item.optString("url"));
        }

        WebView webView = new WebView(context);
        webView.setWebViewClient(new ForecastReceiver.ForecastWebViewClient(this));
        webView.setWebChromeClient(new ForecastReceiver.ForecastWebChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(ForecastReceiver.cachePath);
        ForecastReceiver.forecastWebView = webView;
        handler.post(new ForecastReceiver.PreloadNextPageRunnable(this));
    }

    /**
     * Loads the next page not yet preloaded, or frees the web view when all are.
     */
    public void preloadNextWebPage() {
        if (nextPage < pages.size())
            ForecastReceiver.forecastWebView.loadUrl(pages.get(nextPage++));
        else
            handler.post(new ForecastReceiver.DestroyWebViewRunnable());
    }
}
