/*
 * Polls the running processes once a second while Session.handler is set. Session.inBackground
 * becomes true when the process named Session.processName is neither foreground nor visible. The
 * loop stops when the handler is cleared or the thread is interrupted.
 */
package com.obvefen.sdk;

import android.app.ActivityManager;

import java.util.List;

/**
 * Runs on the session thread while the session handler exists, keeping
 * {@link Session#inBackground} up to date with the importance of the
 * application's process.
 */
public class SessionRunnable implements Runnable {
    private static final long INTERVAL_MILLIS = 1000;

    public SessionRunnable(Session session) {
    }

    @Override
    public void run() {
        // Checked only at the top of each pass, so a cleared handler ends the loop up to one
        // interval later.
        while (Session.handler != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = Session.activityManager.getRunningAppProcesses();
            // getRunningAppProcesses may return null; that pass is skipped and the last state is
            // kept.
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.processName.equalsIgnoreCase(Session.processName)) {
                        // For example, IMPORTANCE_SERVICE sets inBackground to true, while
                        // IMPORTANCE_VISIBLE sets it to false.
                        Session.inBackground = info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                        break;
                    }
                }
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once.
                return;
            }
        }
    }
}
