/*
 * Dispatches calls from an ActivityView's page by handler name. "close" is run on the UI thread
 * and closes the view with the page's params. "trackInstall" registers a PackageReceiver, built
 * from those params, for the package intent filter. Any other name is only logged.
 */
package com.obvefen.sdk;

import android.content.Context;

import com.obvefen.sdk.android.widgets.ActivityView;
import com.obvefen.sdk.broadcast.PackageReceiver;
import com.obvefen.sdk.util.Logger;
import com.obvefen.sdk.util.Utils;

import org.json.JSONObject;

/**
 * The bridge of an {@link ActivityView}'s page: "close" closes the view,
 * "trackInstall" starts tracking the install of the package it names.
 */
public class ObveFenJavascriptInterface extends JavascriptInterface {
    /**
     * ActivityView registers this bridge under this name, so its page reaches it as a global
     * object of that name.
     */
    public static final String NAME = "ObveFen";

    private final ActivityView activityView;

    public ObveFenJavascriptInterface(Context context, ActivityView activityView) {
        super(context);
        this.activityView = activityView;
    }

    @Override
    protected void processHandler(final JSONObject params, String handler) {
        if (handler.equals("close")) {
            // Closing detaches and destroys views, which has to happen on the UI thread and not on
            // the bridge's thread.
            runOnUiThread(() -> activityView.processJavascriptCommand(ActivityView.PUBLIC_JS_COMMAND.CLOSE, params));
        } else if (handler.equals("trackInstall")) {
            context.registerReceiver(new PackageReceiver(params), Utils.getPackageIntentFilter());
        } else {
            Logger.info(ObveFenJavascriptInterface.class.getSimpleName(), "unknown handler " + handler);
        }
    }
}
