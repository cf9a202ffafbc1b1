package com.obvefen.sdk.android.widgets;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Follows the orientation sensor: keeps the device's rotation (0, 90, 180 or
 * 270 degrees) in {@link HTML5WebView#lastOrientationDegrees} and tells the
 * page when it changes.
 */
public class OrientationListener implements SensorEventListener {
    private final HTML5WebView webView;

    public OrientationListener(HTML5WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float pitch = event.values[1];
        float roll = event.values[2];
        int degrees;
        if (pitch < -45 && pitch > -135)
            degrees = 0;
        else if (pitch > 45 && pitch < 135)
            degrees = 180;
        else if (roll > 45)
            degrees = 90;
        else if (roll < -45)
            degrees = 270;
        else
            return; // lying flat: keep the last orientation
        if (degrees == HTML5WebView.lastOrientationDegrees)
            return;
        HTML5WebView.lastOrientationDegrees = degrees;
        webView.executeJavascript(String.format("window.onOrientationChanged && window.onOrientationChanged(%d)", degrees));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
