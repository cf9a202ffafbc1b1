/*
 * Watches changes to the pending-install preferences. When a changed key is still stored and that
 * package is now installed, it parses the stored JSON and reports the install through
 * Utils.reportAppInstall. AppInstallCallback then removes the entry once the server answers.
 */
package com.obvefen.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a pending install (an entry of smInstallsFile) as soon as its
 * package is installed.
 */
public class InstallsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;

    public InstallsPreferenceListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String packageName) {
        // A null key or a key no longer present ends the call, so removing an entry after a report
        // does not trigger a second report.
        if (packageName == null || !preferences.contains(packageName) || !Utils.isApplicationInstalled(context, packageName))
            return;
        try {
            Utils.reportAppInstall(context, packageName, new JSONObject(preferences.getString(packageName, "")));
        } catch (JSONException e) {
            Logger.error(InstallsPreferenceListener.class.getSimpleName(), e.getMessage());
        }
    }
}
