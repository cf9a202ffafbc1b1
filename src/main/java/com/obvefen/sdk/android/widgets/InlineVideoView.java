package com.obvefen.sdk.android.widgets;

import android.content.Context;
import android.widget.VideoView;

/**
 * Simplistic extension of {@link VideoView}, doing nothing beyond the
 * {@link VideoView}'s normal abilities.
 */
public class InlineVideoView extends VideoView {

    /**
     * Constructor which takes calling {@link Context}.
     *
     * @param context Context for this resource.
     */
    public InlineVideoView(Context context) {
        super(context);
    }

}
