/*
 * Hosts a full-screen web view that shows a url or content taken from the intent extras, can fix
 * the screen orientation from a JSON array of orientation names in the "orientation" extra, and
 * runs a JavaScript action when a non-empty "callback" extra is present. onCreate creates the
 * WebViewController's view, loads it and sets it as the content view before it applies the
 * orientation or runs the callback. Back and home key presses close the activity.
 */
package com.obvefen.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONException;

public class ObveFenActivity extends Activity {
	private WebViewController webController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras; url, content and callback are read as strings and are null
		// when their key is absent.
		Bundle paramsHash = getIntent().getExtras();
		String url = paramsHash.getString("url");
		String content = paramsHash.getString("content");
		String callback = paramsHash.getString("callback");
		String action = String.format("", callback);
		
		super.onCreate(savedInstanceState);
		
		webController = new WebViewController(this, this);
		webController.instantiateWebView();
		webController.load(url, content);
		
		this.setContentView(webController.getView());
		
		if (paramsHash.containsKey("orientation")) {
			try {
				JSONArray orientations = new JSONArray(paramsHash.getString("orientation"));
				int orientationFlag = 0;
				
				// An empty array hands the orientation choice back to the system.
				if (orientations.length() == 0) {
					orientationFlag = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				} else {
					
					for (int i = 0; i < orientations.length(); i++) {
						String type = orientations.getString(i);
						
						// Each later entry keeps the flag set by the first entry only if it maps
						// to the same value; any mismatch drops the flag to
						// SCREEN_ORIENTATION_SENSOR. For example, ["portrait","landscape"] on a
						// newer device gives SENSOR_PORTRAIT, then LANDSCAPE differs, so the
						// result is SENSOR.
						if (type == null) continue;
						
						// From API 9 the sensor-driven and reverse constants exist, so each name
						// keeps its own value. Older devices only have plain portrait and
						// landscape, so ["portrait","portrait-upside-down"] stays PORTRAIT there
						// but becomes SENSOR here.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
							
							// Names not matched below keep this sensor default.
							int orientationType = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
							
							if (type != null) {
								if (type.equalsIgnoreCase("dynamic")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_USER;
								} else if (type.equalsIgnoreCase("portrait")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
								} else if (type.equalsIgnoreCase("landscape")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
								} else if (type.equalsIgnoreCase("landscape-right")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								} else if (type.equalsIgnoreCase("landscape-left")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
								} else if (type.equalsIgnoreCase("portrait-upside-down")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
								}
							}
							
							orientationFlag = i == 0 || orientationFlag == orientationType ? orientationType : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
						
						} else {
							
							int orientationType = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
							
							if (type != null) {
								if (type.equalsIgnoreCase("dynamic")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_USER;
								} else if (type.equalsIgnoreCase("portrait")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
								} else if (type.equalsIgnoreCase("portrait-upside-down")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
								} else if (type.equalsIgnoreCase("landscape")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								} else if (type.equalsIgnoreCase("landscape-right")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								} else if (type.equalsIgnoreCase("landscape-left")) {
									orientationType = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								}
							}
							
							orientationFlag = i == 0 || orientationFlag == orientationType ? orientationType : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
						}
					}
				}
				
				// A malformed orientation string throws before this call, so the exception is only
				// printed and the requested orientation stays unchanged.
				this.setRequestedOrientation(orientationFlag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The callback action runs only for a non-empty callback, after load has been issued.
		if (callback != null && callback.length() > 0) {
			webController.executeJavascript(action);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		default:
			break;
		}
		// The activity is finished first, and the key is still passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
