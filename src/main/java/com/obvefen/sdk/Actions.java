package com.obvefen.sdk;

import com.obvefen.api.ObveFen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Forecast items hit again during the session.
 */
public class Actions {
    private final List<String> names = new ArrayList<String>();

    /**
     * Records the hit on the current session's active actions and reports it
     * to the API server.
     */
    public void registerAction(String name) {
        Actions actions = this;
        Session session = ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession();
        if (session != null) {
            if (session.getActiveActions() == null)
                session.setActiveActions(this);
            actions = session.getActiveActions();
        }
        actions.names.add(name);

        ObveFenAndroidConfig config = ObveFenAndroidConfig.getInstance();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action[name]", name);
        APIRequester.getInstance().sendRequest(config.serverUrl() + "/" + config.getConfigurationByKey("api.session.path") + "/"
                + config.getConfigurationByKey("api.action.session"), "post", data, null);
    }
}
