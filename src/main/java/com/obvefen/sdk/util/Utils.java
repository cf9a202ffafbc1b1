/*
 * Static helpers for the SDK's networking and install tracking: they convert dp to pixels, load
 * bitmaps from the imgs asset folder, build intent filters, and turn maps, JSON objects and arrays
 * into sorted, encoded query strings. generateRequestParam combines the HTTP verb, configured
 * server URL, request path, sorted parameters, API key and current session id, then passes the
 * formatted text through CommonUtils.parseParams. Pending install reports are kept in the
 * smInstallsFile preferences, and checkAppInstalls sends each one whose package is now present,
 * then registers a preference listener once per process. The opt-out, install and forecast helpers
 * go through the APIRequester and ForecastReceiver singletons.
 */
package com.obvefen.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.APIRequester;
import com.obvefen.sdk.Actions;
import com.obvefen.sdk.JavascriptInterface;
import com.obvefen.sdk.ObveFenAndroidConfig;
import com.obvefen.sdk.ObveFenInternal;
import com.obvefen.sdk.broadcast.ForecastReceiver;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    /**
     * Handed to CommonUtils.parseParams as its second argument when generateRequestParam builds a
     * request parameter.
     */
    public static final char[] EMPTY_CHARS = {};
    /**
     * Process-wide: checkAppInstalls creates it on its first call and registers it on
     * smInstallsFile, so later calls skip registration and the listener keeps the Context from
     * that first call.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener installsListener = null;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Utils() { /* Empty Constructor */
    }

    public static int convertDpToPixels(Context context, int dp) {
        int scale = 0;
        // A null context or a dp of zero or less yields 0 without touching resources.
        if ((context != null) && (dp > 0)) {
            float density = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 +
            // 0.5 = 5.0, so 5 pixels.
            scale = (int) ((dp * density) + 0.5f);
        }

        return scale;
    }

    public static Bitmap getImageBitMap(Context context, String imgFileNm) {
        // Returns null for missing input, a missing asset manager, a missing or unreadable asset,
        // and when BitmapFactory cannot decode the stream.
        if ((context == null) || (imgFileNm == null) || (imgFileNm.length() == 0)) {
            return null;
        }

        AssetManager assetManager = context.getResources().getAssets();
        if (assetManager == null) {
            return null;
        }

        InputStream imgStream = null;
        Bitmap imgData = null;

        try {
            // Names resolve inside the imgs folder of the app's assets, e.g. logo.png opens
            // imgs/logo.png.
            String path = "imgs/" + imgFileNm;
            imgStream = assetManager.open(path);
            imgData = BitmapFactory.decodeStream(imgStream);
        } catch (Exception e) {
            imgData = null;
        } finally {
            // Try to close the image stream.
            try {
                // Closing in finally releases the asset stream on both success and failure; close
                // errors are swallowed so they never replace the decoded bitmap.
                if (imgStream != null) {
                    imgStream.close();
                }
            } catch (Exception e) {
            }
        }

        return imgData;
    }

    public static IntentFilter getLauncherIntentFilter() {
        // Matches intents with action MAIN whose categories are all among LAUNCHER, HOME and
        // DEFAULT, following Android's category matching.
        IntentFilter retIntentFilter = new IntentFilter(Intent.ACTION_MAIN);
        retIntentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        retIntentFilter.addCategory(Intent.CATEGORY_HOME);
        retIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        return retIntentFilter;
    }

    public static IntentFilter getPackageIntentFilter() {
        IntentFilter retIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_INSTALL);
        retIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        retIntentFilter.addAction("com.android.vending.INSTALL_REFERRER");
        retIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // With a data scheme set, only intents whose data URI uses the package scheme match, as
        // the package add and replace broadcasts carry.
        retIntentFilter.addDataScheme("package");

        return retIntentFilter;
    }

    public static IntentFilter getScreenIntentFilter() {
        IntentFilter retIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        retIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // RUN and VIEW are matched alongside screen on and off, so a receiver using this filter
        // gets all four actions.
        retIntentFilter.addAction(Intent.ACTION_RUN);
        retIntentFilter.addAction(Intent.ACTION_VIEW);

        return retIntentFilter;
    }

    public static String generateRequestParam(final String path, final String verb, final String params) {

        // A null encoded path is replaced, so the formatting below never receives null for the
        // path.
        String encodedPath = Uri.parse(path).getEncodedPath() == null ? "" : Uri.parse(path).getEncodedPath();
        // Parameters are sorted with ParameterComparator, so the same parameters given in any
        // order yield the same text.
        String encodedParams = sortParams(params);
        String appKey = ((ObveFenInternal) ObveFen.getInstance()).getApiKey();
        String currentSessionId = "";

        // The session id is included only when a session exists and its sessionInitialized flag is
        // set.
        if ((((ObveFenInternal) ObveFen.getInstance()).getCurrentSession() != null) && ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession().sessionInitialized.get()) {
            currentSessionId = ((ObveFenInternal) ObveFen.getInstance()).getCurrentSession().getCurrentSessionId();
        }
        final String CANONICAL_STRING = "";

        // Format arguments in order: upper-cased verb, configured server URL, encoded path, sorted
        // params, API key, session id; verb must be non-null.
        String parsedParams = String.format(CANONICAL_STRING, verb.toUpperCase(), ObveFenAndroidConfig.getInstance().serverUrl(), encodedPath, encodedParams, appKey,
                currentSessionId);

        try {
            // Either crypto exception is printed and turned into a null return, so callers must
            // handle null.
            parsedParams = CommonUtils.parseParams(parsedParams, EMPTY_CHARS, JavascriptInterface.EMPTY_CHARS);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }

        return parsedParams;
    }

    /**
     * Builds a new map: keys become their toString form and each value's toString is
     * percent-encoded with Uri.encode, e.g. a b becomes a%20b, while null values stay null; the
     * input map is left as it is.
     */
    public static HashMap urlEncodeParams(HashMap unEncodedParams) {
        int index = 0;
        String[] keys = new String[unEncodedParams.size()];
        Iterator setIterator = unEncodedParams.keySet().iterator();

        HashMap encodedData = new HashMap();
        while (setIterator.hasNext()) {
            keys[index] = setIterator.next().toString();
            Object value = unEncodedParams.get(keys[index]);
            encodedData.put(keys[index], value != null ? Uri.encode(value.toString()) : null);
            index++;
        }
        return encodedData;
    }

    public static String buildNestedQuery(Object data) {
        return buildNestedQuery(data, null);
    }

    /**
     * Recursively flattens nested data into bracketed keys: {user:{name:a b}} gives user[name]=a+b
     * and {ids:[1,2]} gives ids[]=1&ids[]=2, with pairs joined by & in the container's iteration
     * order.
     */
    public static String buildNestedQuery(Object data, String prefix) {

        try {
            if (data instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) data;
                String[] result = new String[jsonObj.length()];
                String[] keys = new String[jsonObj.length()];
                int index = 0;
                Iterator setIterator = jsonObj.keys();
                while (setIterator.hasNext()) {
                    String key = setIterator.next().toString();
                    if (prefix != null) {
                        keys[index] = prefix + "[" + URLEncoder.encode(key, "UTF-8") + "]";
                    } else {
                        keys[index] = URLEncoder.encode(key, "UTF-8");
                    }
                    Object object = jsonObj.get(key);
                    // JSONObject.get returns the JSONObject.NULL sentinel for JSON null; mapping
                    // it to null makes the leaf emit the key with an equals sign and no value.
                    if (jsonObj.isNull(key)) {
                        object = null;
                    }
                    result[index] = buildNestedQuery(object, keys[index]);
                    index++;
                }
                return Utils.join("&", result);
            } else if (data instanceof HashMap) {
                HashMap dataMap = (HashMap) data;
                String[] result = new String[dataMap.size()];
                String[] keys = new String[dataMap.size()];
                int index = 0;
                for (Object o : dataMap.keySet()) {
                    String key = o.toString();
                    if (prefix != null) {
                        keys[index] = prefix + "[" + URLEncoder.encode(key, "UTF-8") + "]";
                    } else {
                        keys[index] = URLEncoder.encode(key, "UTF-8");
                    }
                    result[index] = buildNestedQuery(dataMap.get(key), keys[index]);
                    index++;
                }
                return Utils.join("&", result);
            } else if (data instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) data;
                String[] result = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element reuses the parent key plus [], so an array of objects gives
                    // keys like items[][id].
                    result[i] = buildNestedQuery(jsonArray.get(i), prefix + "[]");
                }
                return Utils.join("&", result);
            } else if (data instanceof Object[]) {
                Object[] dataArray = (Object[]) data;
                String[] result = new String[dataArray.length];
                for (int i = 0; i < dataArray.length; i++) {
                    result[i] = buildNestedQuery(dataArray[i], prefix + "[]");
                }
                return Utils.join("&", result);
            } else {
                // just in case data is null we need to handle it
                if (prefix != null) {
                    String value = data != null ? URLEncoder.encode(data.toString(), "UTF-8") : "";
                    return prefix + "=" + value;
                } else {
                    // A scalar with no prefix is returned unencoded, as its toString.
                    return data.toString();
                }
            }
        } catch (Throwable t) {
            // Any failure, including the checked UnsupportedEncodingException from URLEncoder, is
            // rethrown unchecked so callers need no throws clause.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static HashMap addTimestamp(String query) {
        // The clock is read once and that reading is reused wherever the timestamp appears in the
        // result.
        long nowAsPerDeviceTimeZone = System.currentTimeMillis();
        String returnValue = "";
        if (query.equals("")) {
            returnValue = nowAsPerDeviceTimeZone + returnValue;
        } else if (query.indexOf(returnValue) < 0 && !query.startsWith(returnValue)) {
            returnValue = query + returnValue + nowAsPerDeviceTimeZone;
        } else {
            returnValue = query;
        }
        HashMap map = new HashMap();
        // The map holds the resulting query under the query key and the millisecond reading as a
        // decimal string.
        map.put("query", returnValue);
        map.put("", String.valueOf(nowAsPerDeviceTimeZone));
        return map;
    }

    public static boolean sameHost(String path) {
        // Plain string prefix test against the configured server URL; path must be non-null.
        return path.startsWith(ObveFenAndroidConfig.getInstance().serverUrl());
    }

    public static String sortParams(String params) {
        // Splitting on & sorts whole key=value pairs, so a=1&c=3&b=2 is reordered pair by pair,
        // with the order decided by ParameterComparator.
        String[] strSplit = params.split("&");
        Comparator comp = new ParameterComparator();
        Arrays.sort(strSplit, comp);
        return join("&", strSplit);
    }

    public static String join(String glue, String[] strArray) {
        // join("&", {a, b}) gives a&b; a single element is returned alone with no glue.
        if (strArray.length == 0) {
            return "";
        } else {
            StringBuffer theStringBuffer = new StringBuffer();
            theStringBuffer.append(strArray[0]);
            for (int i = 1; i < strArray.length; i++) {
                theStringBuffer.append(glue);
                theStringBuffer.append(strArray[i]);
            }
            return theStringBuffer.toString();
        }
    }

    public static boolean isApplicationInstalled(Context context, String baseGameId) {
        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, so such a
        // package counts as installed too; each name is logged at debug level and the match
        // ignores case.
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        int packageCount = pkgList.size();
        PackageInfo packageInfo;
        for (int i = 0; i < packageCount; i++) {
            packageInfo = pkgList.get(i);
            Logger.debug(Utils.class.getSimpleName(), packageInfo.packageName);

            if (baseGameId.equalsIgnoreCase(packageInfo.packageName)) {
                return true;
            }
        }

        return false;
    }

    public static void checkAppInstalls(Context context) {

        // Entries map a package name to the JSON text of its pending install report.
        SharedPreferences sp = context.getSharedPreferences("smInstallsFile", Context.MODE_PRIVATE);
        Map<String, ?> packagesToCheck = sp.getAll();

        String packageName;
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        int packageCount = pkgList.size();
        PackageInfo packageInfo;
        SharedPreferences.Editor editor = sp.edit();

        // Without pending entries the package scan and commit are skipped, but the listener is
        // still registered below.
        if (packagesToCheck.size() > 0) {
            for (int i = 0; i < packageCount; i++) {
                packageInfo = pkgList.get(i);
                packageName = packageInfo.packageName;
                Logger.debug(Utils.class.getSimpleName(), packageName);
                if (packagesToCheck.containsKey(packageName)) {
                    // Removal is queued before reporting, so an entry whose stored JSON fails to
                    // parse is still dropped and never retried.
                    editor.remove(packageName);
                    try {
                        Utils.reportAppInstall(context, packageName, new JSONObject(packagesToCheck.get(packageName).toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // All queued removals are written in one synchronous commit after the scan.
            editor.commit();
        }

        if (installsListener == null) {
            installsListener = new InstallsPreferenceListener(context);
            sp.registerOnSharedPreferenceChangeListener(installsListener);
        }
    }

    public static void changeUserSubscriptionStatus(Context context, boolean userOptedOut) {
        String optOutPath = (String) ObveFenAndroidConfig.getInstance().getConfigurationByKey("app.optout.path");
        String apiUrl = (String) ObveFenAndroidConfig.getInstance().getConfigurationByKey("api.server.url");
        HashMap<String, String> data = new HashMap<String, String>();
        // Sent as member[opted_out], with 1 for opting out and 0 for opting back in.
        data.put("member[opted_out]", userOptedOut ? "1" : "0");
        // Clear the forecast when the user opts out
        if (userOptedOut && ForecastReceiver.getCurrentForecast() != null) {
            ForecastReceiver.getCurrentForecast().clear();
        }
        // PUT to the api.server.url value joined to app.optout.path by a slash; OptOutCallback
        // receives the response.
        APIRequester.getInstance().sendRequest(apiUrl + "/" + optOutPath, "put", data, new OptOutCallback(context, userOptedOut));
    }

    public static void checkForecastEvent(HashMap data) {
        if (data.containsKey("ad[event]") || data.containsKey("ad[type]")) {
            // ad[event] wins when present and non-null; otherwise ad[type] names the forecast
            // item.
            String itemName = data.get("ad[event]") != null ? (String) data.get("ad[event]") : (String) data.get("ad[type]");
            if (ForecastReceiver.getCurrentForecast().get(itemName) != null) {
                // If decrementCountForItem returns zero or less the item leaves the forecast,
                // otherwise an action is registered for it; e.g. a return of 1 registers, a return
                // of 0 removes.
                if (ForecastReceiver.decrementCountForItem(itemName) <= 0) {
                    ForecastReceiver.getCurrentForecast().remove(itemName);
                } else {
                    Actions actions = new Actions();
                    actions.registerAction(itemName);
                }
            }
        }
    }

    public static void reportAppInstall(Context context, String baseGameId, JSONObject data) {

        String adServerUrl = (String) ObveFenAndroidConfig.getInstance().getConfigurationByKey("ads.server.url");

        // POSTs the report JSON to the configured ads.server.url, and AppInstallCallback gets the
        // package name to act on the response.
        APIRequester.getInstance().sendRequest(adServerUrl, "post", data, new AppInstallCallback(context, baseGameId));
    }

    public static SharedPreferences getSubscrioptionStatusSharedPreference(Context context) {
        return context.getSharedPreferences("smSubscription", Context.MODE_PRIVATE);
    }

    /**
     * Getting appropriate domain name for url
     *
     * @param url
     * @return subDomain. could be used as a domain value for cookie
     */
    public static String getCookieDomain(String url) {
        String host = Uri.parse(url).getHost();
        int dotIndex = host.indexOf('.');
        String subDomain = null;
        if (dotIndex < 0) {
            subDomain = host;
        } else {
            subDomain = host.substring(dotIndex);
        }
        return subDomain;
    }
}
