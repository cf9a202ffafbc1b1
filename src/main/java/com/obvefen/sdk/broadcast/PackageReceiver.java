package com.obvefen.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenInternal;
import com.obvefen.sdk.android.widgets.ActivityView;
import com.obvefen.sdk.util.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast handler for package installation.
 * 
 */
public class PackageReceiver extends BroadcastReceiver {

    /**
     * Tracking data associated with a given package.
     */
    private JSONObject trackingData;

    /**
     * Engagement ID associated with the package to be received.
     */
    private String engagementId;

    /**
     * Name of the package received for installation.
     */
    private String packageName;

    /**
     * Time in which the package was successfully clicked.
     */
    private String clickTime;

    /**
     * Default constructor with no arguments.
     */
    public PackageReceiver() {
        // Empty
    }

    /**
     * Constructor which takes a {@link JSONObject} with the tracking data
     * of the package.
     * 
     * @param pairs
     *            {@link JSONObject} with the package's tracking data.
     */
    public PackageReceiver(final JSONObject pairs) {
        super();

        try {
            this.trackingData = pairs.getJSONObject("");
            this.engagementId = trackingData.optString("engagementId");

            this.packageName = trackingData.optString("urlScheme");
            this.trackingData.put("", engagementId);
            this.clickTime = String.valueOf(System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle a broadcasted {@link Intent} through {@link #onReceive(Context, Intent)}
     * based on the name of the {@link Intent}.
     * 
     * @param context
     *            Android {@link Context} to be used.
     * @param intent
     *            {@link Intent} received through broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            if (data == null || trackingData == null) {
                return;
            }
            String pkg = data.getSchemeSpecificPart();

            ObveFenInternal instance = (ObveFenInternal) ObveFen.getInstance();

            ActivityView activityView = instance.getActiveActivityView(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "smInstallsFile",
                    Context.MODE_PRIVATE);
            Intent transactionIntent = new Intent();
            transactionIntent.setAction("com.obvefen.TRANSACTION_RECEIVED");
            transactionIntent.putExtra("", engagementId);
            transactionIntent.putExtra("clicked", clickTime);

            Iterator iterator = trackingData.keys();

            while (iterator.hasNext()) {
                String key = iterator.next().toString();

                transactionIntent.putExtra(key, trackingData.optString(key));
            }
            sharedPreferences.edit().putString(pkg, trackingData.toString()).commit();

            if (activityView != null) {
                Logger.debug(this.getClass().getName(), "installed application " + pkg);
                if (engagementId == null) {
                    engagementId = "";
                }

                if (pkg.equalsIgnoreCase(packageName)) {

                    // we have received the message for this package
                    // unregister so that we don't get gratuitous messages
                    context.unregisterReceiver(this);

                    activityView.notifyApplicationInstalled(pkg, engagementId);
                }

            } else if (pkg.equalsIgnoreCase(packageName)) {
                context.unregisterReceiver(this);
            }
            context.sendBroadcast(transactionIntent);
        }
    }
}
