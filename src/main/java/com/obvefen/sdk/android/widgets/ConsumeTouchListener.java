package com.obvefen.sdk.android.widgets;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the touched view focus, so that its page takes keyboard input; the
 * view still handles the touch itself.
 */
public class ConsumeTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus())
            view.requestFocus();
        return false;
    }
}
