package com.obvefen.api;

import android.app.Activity;

import com.obvefen.sdk.ObveFenInternal;

/**
 * Public entry point of the ObveFen SDK.
 */
public abstract class ObveFen {
    private static ObveFen instance;

    public static synchronized ObveFen getInstance() {
        if (instance == null)
            instance = new ObveFenInternal();
        return instance;
    }

    /**
     * Starts a session for the application with the given API key.
     *
     * @param activity the application's current activity
     * @param apiKey   the application's API key
     */
    public abstract void startSession(Activity activity, String apiKey);
}
