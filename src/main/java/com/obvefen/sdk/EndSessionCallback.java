package com.obvefen.sdk;

import org.json.JSONObject;

/**
 * Unregisters the session's receivers once the session is ended.
 */
public class EndSessionCallback implements APIRequester.Callback {
    private final Session session;

    public EndSessionCallback(Session session) {
        this.session = session;
    }

    @Override
    public void onResponse(JSONObject response) {
        session.unregisterReceivers(session.getCurrentContext().getApplicationContext());
    }
}
