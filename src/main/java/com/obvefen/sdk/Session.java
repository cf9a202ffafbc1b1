/*
 * Starts a backend session as soon as it is constructed. The constructor starts the shared handler
 * and thread once per process, registers the screen and forecast receivers, and clears the web
 * view cookies. It then gathers device, network, display, locale and location data into
 * deviceParams and posts it through the shared APIRequester. handleStartSessionResponse then
 * stores the session id, copies the cookie store into the web view CookieManager and saves the
 * device uuid. endSession sends a delete for the session and clears the static handler,
 * updateSession re-sends deviceParams, and unregisterReceivers removes what the constructor
 * registered.
 */
package com.obvefen.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.broadcast.ForecastReceiver;
import com.obvefen.sdk.broadcast.ScreenReceiver;
import com.obvefen.sdk.exception.SessionInitializationFailureException;
import com.obvefen.sdk.service.aidl.IObveFenServiceRemote;
import com.obvefen.sdk.util.Logger;
import com.obvefen.sdk.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used for direct communication with API
 *
 */
public class Session {
    Context context;
    private String apiKey;
    public HashMap sessionMetaData;
    public HashMap sessionGlobalData;
    /**
     * Set from the start-session response and cleared by endSession.
     */
    String currentSessionId;
    /**
     * Handed to the shared APIRequester in the constructor; handleStartSessionResponse and
     * syncWebViewCookies copy its cookies into the web view.
     */
    CookieStore cookieStore;
    private APIRequester apiRequester;
    private String serverUrl;
    private String appsPath;
    private String sessionPath;
    private String sessionActionPath;
    /**
     * Static, so it is shared by all sessions; each constructor resets it to false.
     */
    public static boolean inBackground = false;
    private Actions activeActions;
    private SensorManager sensorManager;

    static public int deviceApiLevel = Build.VERSION.SDK_INT;
    /**
     * Filled from the "portal_orientation_locked" key of the start-session response.
     */
    public boolean portalOrientationLocked = false;

    /* device info */
    String deviceUuid = "";
    /**
     * Preference file "deviceIDFile"; its "uuid" entry is read in the constructor and written once
     * by handleStartSessionResponse.
     */
    SharedPreferences deviceIdPrefs;
    /**
     * Built once in the constructor and sent again unchanged by updateSession.
     */
    private Map deviceParams;
    private boolean launchedActivity = false;
    private boolean launchedInterstitial = false;
    private boolean requestedActivity = false;
    /**
     * detects whether current device supports orientation change
     */
    private boolean orientationSupported = false;

    /*
     * Flag to indicate whether the ObveFen session is initialized and ready to
     * use or not
     */
    public AtomicBoolean sessionInitialized;

    /**
     * Runnable started on a separate thread when the handler is first created
     */
    Runnable sessionRunnable = new SessionRunnable(this);
    /**
     * Only set on the instance whose constructor found no handler and started the thread.
     */
    private Thread sessionThread;
    /**
     * Handler created on the thread that constructs the first session
     */
    static Handler handler;
    /**
     * Current android process name
     */
    static String processName;
    /**
     * Android Activity Manager
     */
    static ActivityManager activityManager;
    static int sessionCounter = 0;

    /*** Getters and setters for private member variables ***/
    public boolean getLaunchedActivity() {
        return launchedActivity;
    }

    public void setLaunchedActivity(boolean value) {
        launchedActivity = value;
    }

    public boolean getLaunchedInterstitial() {
        return launchedInterstitial;
    }

    public void setLaunchedInterstitial(boolean launchedInterstitial) {
        this.launchedInterstitial = launchedInterstitial;
    }

    public boolean getRequestedActivity() {
        return requestedActivity;
    }

    public void setRequestedActivity(boolean requestedActivity) {
        this.requestedActivity = requestedActivity;
    }

    public Context getCurrentContext() {
        return context;
    }

    public String getCurrentApiKey() {
        return apiKey;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public APIRequester getApiRequester() {
        return apiRequester;
    }

    /**
     * Always returns null.
     */
    public ForecastReceiver getActivePreloader() {
        return null;
    }

    public Actions getActiveActions() {
        return activeActions;
    }

    public void setActiveActions(Actions actions) {
        this.activeActions = actions;
    }

    /*
     * Public interface for getting/setting value of sessionInitialized
     */
    public boolean getSessionInitialized() {
        // Stays null when the constructor returned early on an old API level, so this then reports
        // false.
        if (sessionInitialized != null)
            return sessionInitialized.get();

        return false;
    }

    public boolean getOrientationSupported() {
        return orientationSupported;
    }

    public SensorManager getSensorManager() {
        return sensorManager;
    }

    /**
     * Precondition: context must be an Activity, because it is cast to one to read the display
     * metrics; below FROYO the constructor returns at once and leaves the fields unset.
     */
    public Session(Context context, String key) {
        // disabling SDK for low apis effectively
        // preventing app from starting constructing session object
        if (deviceApiLevel < Build.VERSION_CODES.FROYO)
            return;
        
        if (sessionGlobalData == null)
            sessionGlobalData = new HashMap();
        
        // The static handler doubles as a "thread already started" flag: the first session in the
        // process, or the first after endSession cleared it, creates the handler and starts
        // sessionRunnable on a new thread.
        if (handler == null)
        {
            processName = context.getApplicationInfo().processName;
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                if (runningAppProcessInfo.processName.equalsIgnoreCase(processName)) {
                    break;
                }
            }

            // Binds to the looper of the constructing thread, so the constructor has to run on a
            // thread with a Looper, such as the UI thread.
            handler = new Handler();
            sessionThread = new Thread(sessionRunnable);
            sessionThread.start();
        }
            

        // mark session as uninitialized
        sessionInitialized = new AtomicBoolean(false);

        /*** Setup initial values for class variables ***/
        this.context = context;
        this.apiKey = key;
        cookieStore = new BasicCookieStore();
        ObveFenAndroidConfig config = ObveFenAndroidConfig.getInstance();
        serverUrl = (String) config.getConfigurationByKey("api.server.url");
        appsPath = (String) config.getConfigurationByKey("api.apps.path");
        sessionPath = (String) config.getConfigurationByKey("api.session.path");
        sessionActionPath = (String) config.getConfigurationByKey("api.action.session");
        apiRequester = APIRequester.getInstance();

        /*** Start session and collect device information ***/
        cookieStore.clear();
        apiRequester.setCookieStore(cookieStore);

        // Registered on the application context, so the receivers outlive the activity until
        // unregisterReceivers is called.
        context.getApplicationContext().registerReceiver(
        		screenReceiver, Utils.getScreenIntentFilter());
        
        context.getApplicationContext().registerReceiver(
        		forecastReceiver, new IntentFilter("com.obvefen.sdk.ForecastPreloadBackgroundIntent"));
        
        // end any session that is already running
        if (getCurrentSessionId() != null)
            endSession(context);

        inBackground = false;
        // CookieSyncManager.createInstance must run before getInstance is used here and in the
        // cookie copying methods; all existing web view cookies are dropped so only this session's
        // cookies remain.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        /* start collecting device information */
        deviceParams = new HashMap();
        deviceIdPrefs = context.getSharedPreferences("deviceIDFile", Context.MODE_PRIVATE);
        deviceUuid = deviceIdPrefs.getString("uuid", "");

        try {
            // Reading network info needs READ_PHONE_STATE; when it is denied, the catch block puts
            // placeholder values so every key except device[isocountrycode] is still sent.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceParams.put("device[packagename]", context.getApplicationInfo().packageName);
            
            // The mobile country code comes from the resource configuration, which reports 0 when
            // it is not known.
            deviceParams.put("device[countrycode]", String.valueOf(context.getResources().getConfiguration().mcc));
            deviceParams.put("device[isocountrycode]", manager.getNetworkCountryIso());
            deviceParams.put("device[carriername]", manager.getNetworkOperatorName() == null ? "unknown" : manager.getNetworkOperatorName());
            deviceParams.put("device[networkoperator]", manager.getNetworkOperator() == null ? "unknown" : manager.getNetworkOperator());
        } catch (SecurityException e) {
            Logger.info(Session.class.getSimpleName(),"the permission android.permission.READ_PHONE_STATE has not been defined in the manifest. Skipping network info...");
            // placeholders so that a missing permission does not cause a crash
            deviceParams.put("device[packagename]", "permission_denied");
            deviceParams.put("device[countrycode]", "permission_denied");
            deviceParams.put("device[carriername]", "permission_denied");
            deviceParams.put("device[networkoperator]", "permission_denied");
        }
        
        // Connection type is one of "unknown", "wifi", a mobile subtype name, "connection_type_N"
        // or "permission_denied".
        deviceParams.put("device[connection]", getConnectionType());
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String screen = String.format("", String.valueOf(metrics.widthPixels), String.valueOf(metrics.heightPixels));

        /* create a parameter hash for our device request */
        String sdkVersion = (String) config.getConfigurationByKey("sdk.version");
        // Only a uuid stored by an earlier start-session response is sent as the login; the first
        // run sends none.
        if (deviceUuid.length() > 0)
            deviceParams.put("device[login]", deviceUuid);

        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName(true, TimeZone.LONG);

        deviceParams.put("device[screen]", screen);
        deviceParams.put("device[density]", String.valueOf(context.getResources().getDisplayMetrics().density));
        deviceParams.put("device[brand]", Build.BRAND);
        deviceParams.put("device[platform]", "android");
        deviceParams.put("device[model]", Build.MODEL);
        deviceParams.put("device[version]", Build.VERSION.INCREMENTAL);
        deviceParams.put("device[manufacturer]", Build.MANUFACTURER);
        deviceParams.put("device[buildId]", Build.DISPLAY);
        // a configured orientation overrides the one reported by the device
        String orientationStr = (String) config.getConfigurationByKey("app.bugs.orientation");
        // The configured "app.bugs.orientation" value wins, and the device configuration is used
        // only when it is absent.
        if (orientationStr == null) {
        	switch(context.getResources().getConfiguration().orientation) {
        	case Configuration.ORIENTATION_LANDSCAPE:
        		orientationStr = "landscape";
        		break;
        	case Configuration.ORIENTATION_PORTRAIT:
        		orientationStr = "portrait";
        		break;
        	case Configuration.ORIENTATION_SQUARE:
        		orientationStr = "square";
        		break;
        	case Configuration.ORIENTATION_UNDEFINED:
        		orientationStr = "dynamic";
        		break;
        	default:
        		orientationStr = "unknown";
        		break;
        	}
        }
        deviceParams.put("device[display_orientation]", orientationStr);
        deviceParams.put("device[platform_version]", Build.VERSION.SDK);
        deviceParams.put("device[sdkVersion]", sdkVersion);
        deviceParams.put("device[locale]", Locale.getDefault().toString());
        deviceParams.put("device[timezone]", tzName);

        String[] coordinates = getLastKnownCoordinates();

        // Latitude and longitude are sent only when some provider has a last known location.
        if (coordinates != null && coordinates.length > 1) {
            deviceParams.put("device[latitude]", coordinates[0]);
            deviceParams.put("device[longitude]", coordinates[1]);
        }

        // A copy of deviceParams goes into the request, so the request does not hold the reused
        // map itself.
        HashMap map = new HashMap(deviceParams);
        // With serverUrl S, appsPath A, key K and action path P this gives "S/A/K/P".
        String url = serverUrl + "/" + appsPath + "/" + apiKey + "/" + sessionActionPath;

        // The reply is handled by StartSessionCallback.
        apiRequester.sendRequest(url, "post", map, new StartSessionCallback());

        Utils.checkAppInstalls(this.context);
        
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE); 
        if (sensorManager != null) {
        	 List<Sensor> lstSensor = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        	 // Orientation counts as supported only when at least one TYPE_ORIENTATION sensor is
        	 // listed.
        	 orientationSupported = lstSensor != null && lstSensor.size() > 0;
        }        
    }

	/**
	 * Local state is cleared before the request is sent, so the session is reported uninitialized
	 * even if the delete fails. Clearing the static handler makes the next Session constructor
	 * look up the process again and start a new session thread.
	 */
	public void endSession(Context context) {
        // set the flag that we are no longer in a session
        sessionInitialized.set(false);
        currentSessionId = null;
        String url = serverUrl + "/" + sessionPath;
        
        // clear all registered activities
        ((ObveFenInternal) ObveFen.getInstance()).removeAllActivities();
        
        HashMap<String, String> map = new HashMap<String, String>();
        // The delete goes out as a post carrying a "_method" override set to "delete".
        map.put("_method", "delete");
        handler = null;
        getApiRequester().sendRequest(url, "post", map, new EndSessionCallback(this));
    }

    /*
     * Sends the collected device parameters to the session endpoint.
     */
    public void updateSession() {
        // Requires a constructor that got past the API level check, since deviceParams is only
        // built there.
        HashMap map = new HashMap(deviceParams);

        String url = serverUrl + "/" + sessionPath;
        // Sent as a "put" to the session path, not to the app-specific start URL.
        apiRequester.sendRequest(url, "put", map, new UpdateSessionCallback());
    }

    /**
     * The remote service is not used.
     * 
     * @return always null
     */
    public IObveFenServiceRemote getRemoteService() {
    	return null;
    }

    private String getConnectionType() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // No active network, or one that is neither connected nor connecting, counts as
            // "unknown".
            if (info == null || !info.isConnectedOrConnecting()) {
                return "unknown";
            }
            else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        		// Mobile links report their subtype name as returned by NetworkInfo, such as a
        		// radio technology name.
        		return info.getSubtypeName();
            }
            else {
                // Any other type is reported by its numeric constant, for example type 7 gives
                // "connection_type_7".
                return "connection_type_" + info.getType();
            }
        } catch (SecurityException e) {
            // log the missing permission and continue without network type info
            Logger.info(Session.class.getSimpleName(), "the permission android.permission.ACCESS_NETWORK_STATE has not been defined in the manifest. Skipping network type info...");
            return "permission_denied";
        }
    }

    /**
     * Synchronous access to sessionId after starting session
     * 
     * @return the sessionId
     */
    public String getCurrentSessionId() {
        return currentSessionId;
    }

	/**
	 * Method to refresh user location information, looking for last known location available.
	 *  
	 * @return latitude and longitude as strings, or null if no location is known
	 */
	private String[] getLastKnownCoordinates(){
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = lm.getAllProviders();
	    if (providers == null) {
	        return null;
	    }

        // Providers are tried in the order getAllProviders returns them; the first with a last
        // known location wins, and a provider that throws SecurityException is logged and skipped.
        for (String provider : providers) {
                try {
                        Location location = lm.getLastKnownLocation(provider);
                        if(location == null)
                            continue;
                        
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        
                        return new String[] {String.valueOf(latitude), String.valueOf(longitude)};
                } catch (SecurityException e) {
                        // log that we have a security exception for the given location provider
                        Logger.info(Session.class.getSimpleName(), String.format("location settings for %s are not defined in the manifest...ignoring location", provider));
                }
        }

        return null;
	}

	/**
	 * Handles the response of the start session request: stores the session id,
	 * copies cookies to the web view cookie manager and saves the device uuid.
	 */
	void handleStartSessionResponse(JSONObject response) {
		// A status that does not match is rejected with an exception before any session state or
		// cookies change.
		if (!response.optString("status", "").equalsIgnoreCase("")) {
			throw new SessionInitializationFailureException("Invalid response status");
		}
		try {
			if (response.has("")) {
				currentSessionId = response.getString("");
			}
			if (response.has("portal_orientation_locked")) {
				portalOrientationLocked = response.getBoolean("portal_orientation_locked");
			}
		} catch (JSONException e) {
			// A JSON error here is only printed; the cookie copy and uuid handling below still
			// run.
			e.printStackTrace();
		}
		String url = (String) ObveFenAndroidConfig.getInstance().getConfigurationByKey("api.server.url");
		// Sync is stopped while the cookies are written and restarted by the sync call after the
		// loop.
		CookieSyncManager.getInstance().stopSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookieStore.getCookies()) {
			// Each cookie becomes "name=value;", followed by "domain=X" when it has a non-empty
			// domain, for example "a=b;domain=X"; all of them are set against the configured
			// server URL.
			String cookieString = cookie.getName() + "=" + cookie.getValue() + ";";
			String domain = cookie.getDomain();
			if (domain != null && !domain.equalsIgnoreCase("")) {
				cookieString = cookieString + "domain=" + domain;
			}
			cookieManager.setCookie(url, cookieString);
		}
		CookieSyncManager.getInstance().sync();
		// The uuid is saved only when none is stored yet, so a uuid in later responses is ignored
		// while one is saved.
		if (deviceUuid.length() == 0) {
			deviceUuid = response.optString("uuid", "");
			if (deviceUuid.length() > 0) {
				try {
					SharedPreferences.Editor editor = deviceIdPrefs.edit();
					editor.putString("uuid", deviceUuid);
					// commit writes the preference synchronously; any failure is logged and the
					// uuid stays in memory for this session.
					editor.commit();
				} catch (Exception e) {
					Logger.error(Session.class.getSimpleName(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Copies the cookies of the cookie store to the web view cookie manager.
	 */
	void syncWebViewCookies() {
		// Any exception is logged and not rethrown; cookies set before the failure stay in the
		// CookieManager.
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String url = (String) ObveFenAndroidConfig.getInstance().getConfigurationByKey("api.server.url");
			String cookieDomain = Utils.getCookieDomain(url);
			for (Cookie cookie : cookieStore.getCookies()) {
				String cookieString = cookie.getName() + "=" + cookie.getValue();
				String domain = cookie.getDomain();
				// Unlike handleStartSessionResponse, every non-empty cookie domain is replaced by
				// the domain Utils derives from the server URL, and the result has the form
				// "name=value; domain=D".
				if (domain != null && domain.length() > 0) {
					domain = cookieDomain;
				}
				cookieManager.setCookie(url, cookieString + "; domain=" + domain);
			}
			cookieSyncManager.sync();
		} catch (Exception e) {
			Logger.error(Session.class.getSimpleName(), e.getMessage());
		}
	}

	/**
	 * The receiver objects belong to this instance, so a Session can only unregister the receivers
	 * it registered itself.
	 */
	void unregisterReceivers(Context context) {
		context.unregisterReceiver(forecastReceiver);
		context.unregisterReceiver(screenReceiver);
	}
	
	/**
	 * Field initializers run before the constructor body, so these objects already exist when the
	 * constructor registers them; under FROYO they are created but never registered.
	 */
	BroadcastReceiver screenReceiver = new ScreenReceiver();
	BroadcastReceiver forecastReceiver = new ForecastReceiver();
}
