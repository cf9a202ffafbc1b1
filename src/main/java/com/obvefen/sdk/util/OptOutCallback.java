/*
 * When its request gets a response, records the opt-out choice given to the constructor under
 * OPTED_OUT in the subscription-status preferences; the response body is not read.
 */
package com.obvefen.sdk.util;

import android.content.Context;

import com.obvefen.sdk.APIRequester;

import org.json.JSONObject;

/**
 * Stores the user's subscription status once the server has it.
 */
public class OptOutCallback implements APIRequester.Callback {
    public static final String OPTED_OUT = "opted_out";

    private final Context context;
    private final boolean userOptedOut;

    public OptOutCallback(Context context, boolean userOptedOut) {
        this.context = context;
        this.userOptedOut = userOptedOut;
    }

    @Override
    public void onResponse(JSONObject response) {
        // commit() writes synchronously, so the stored flag can be read as soon as this method
        // returns.
        Utils.getSubscrioptionStatusSharedPreference(context).edit().putBoolean(OPTED_OUT, userOptedOut).commit();
    }
}
