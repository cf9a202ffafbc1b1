package com.obvefen.sdk.broadcast;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenInternal;

import java.util.List;

/**
 * Receiver that reacts to screen on and off actions.
 * 
 */
public class ScreenReceiver extends BroadcastReceiver {

    /**
     * The time, in milliseconds, when the screen was turned off.
     */
    private static long screenOffTime = 0;

    /**
     * Was the screen turned on? Defaults to "true".
     */
    public static boolean wasScreenOn = true;

    /**
     * Handles screen on and off broadcasts.
     * 
     * @param context
     *            {@link Context} for the screen packaged with this broadcast.
     * @param intent
     *            {@link Intent} received through the broadcasted message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.i("action intent", action);
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            wasScreenOn = false;
            ((ObveFenInternal) ObveFen.getInstance()).removeAllActivities();
            screenOffTime = System.currentTimeMillis();
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            boolean keepSession = false;

            if ((System.currentTimeMillis() - screenOffTime) >= DateUtils.MINUTE_IN_MILLIS) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // get the info from the currently running processes
                List< RunningAppProcessInfo > processes = am.getRunningAppProcesses();
                String processName = context.getApplicationInfo().processName;
                keepSession = true;

                // keepSession ends up false only if our process is neither foreground, visible nor recently used
                for (RunningAppProcessInfo info : processes) {
                    if (processName.equalsIgnoreCase(info.processName)) {
                        if (((ObveFenInternal) ObveFen.getInstance()).getCurrentSession() == null) {
                            continue;
                        }
                        keepSession = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                                || info.lru <= 1;
                        break;
                    }
                }

                if (!keepSession) {
                    ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession().endSession(context);
                }
            }

            wasScreenOn = true;

        }
    }
}
