package com.obvefen.sdk.util;

import android.content.Context;

import com.obvefen.sdk.APIRequester;

import org.json.JSONObject;

/**
 * Drops a reported install from the pending installs once the server has it.
 */
public class AppInstallCallback implements APIRequester.Callback {
    private final Context context;
    private final String packageName;

    public AppInstallCallback(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void onResponse(JSONObject response) {
        context.getSharedPreferences("smInstallsFile", Context.MODE_PRIVATE).edit().remove(packageName).commit();
    }
}
