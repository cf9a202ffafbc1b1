package com.obvefen.sdk;

import android.app.Activity;
import android.content.Context;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.android.widgets.ActivityView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ObveFen}: holds the API key, the current session
 * and the activity views being shown.
 */
public class ObveFenInternal extends ObveFen {
    private String apiKey;
    private Session currentSession;
    private final List<ActivityView> activityViews = new ArrayList<ActivityView>();

    @Override
    public void startSession(Activity activity, String apiKey) {
        this.apiKey = apiKey;
        currentSession = new Session(activity, apiKey);
    }

    public String getApiKey() {
        return apiKey;
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public void registerActivityView(ActivityView view) {
        if (!activityViews.contains(view))
            activityViews.add(view);
    }

    public void unregisterActivityView(ActivityView view) {
        activityViews.remove(view);
    }

    /**
     * @return the activity view shown last, or null when none is shown
     */
    public ActivityView getActiveActivityView(Context context) {
        return activityViews.isEmpty() ? null : activityViews.get(activityViews.size() - 1);
    }

    /**
     * Closes every activity view being shown.
     */
    public void removeAllActivities() {
        for (ActivityView view : new ArrayList<ActivityView>(activityViews))
            view.close();
    }
}
