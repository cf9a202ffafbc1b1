package com.obvefen.sdk;

import com.obvefen.api.ObveFen;

import org.json.JSONObject;

/**
 * Copies the session's cookies to the web views once the session is updated.
 */
public class UpdateSessionCallback implements APIRequester.Callback {

    @Override
    public void onResponse(JSONObject response) {
        ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession().syncWebViewCookies();
    }
}
