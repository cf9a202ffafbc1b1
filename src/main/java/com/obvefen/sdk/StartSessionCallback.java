package com.obvefen.sdk;

import com.obvefen.api.ObveFen;

import org.json.JSONObject;

/**
 * Handles the answer to a session start and marks the session initialized.
 */
public class StartSessionCallback implements APIRequester.Callback {

    @Override
    public void onResponse(JSONObject response) {
        Session session = ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession();
        session.handleStartSessionResponse(response);
        session.sessionInitialized.set(true);
    }
}
