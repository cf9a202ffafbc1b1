package com.obvefen.sdk.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obvefen.api.ObveFen;
import com.obvefen.sdk.ObveFenAndroidConfig;
import com.obvefen.sdk.ObveFenInternal;
import com.obvefen.sdk.util.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Custom {@link WebView} class that handles various specific functions needed
 * by the ObveFen application.
 */
public class HTML5WebView extends WebView {
    protected static final String TAG = "";

    /**
     * Android {@link Activity} which is to be used.
     */
    protected Activity mActivity;

    /**
     * {@link FrameLayout} used for this {@link WebView}.
     */
    protected FrameLayout mLayout;

    /**
     * Custom {@link WebChromeClient} used for this {@link WebView}.
     */
    protected HTML5WebChromeClient mWebChromeClient;

    /**
     * Custom Javascript interface for handling inline videos.
     */
    protected HTML5InlineVideoJSInterface mInlineVideoInterface;

    /**
     * Constructor which takes the calling {@link Context}.
     *
     * @param context Context to this resource.
     */
    public HTML5WebView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Constructor which takes a reference to the calling {@link Context} and
     * {@link AttributeSet} values.
     *
     * @param context Context for this resource.
     * @param attrs   Set of attributes for this resource.
     */
    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor which takes a reference to the calling {@link Context},
     * {@link AttributeSet} values, and default styling.
     *
     * @param context  Context for this resource.
     * @param attrs    Set of attributes for this resource.
     * @param defStyle Default style to be used if attributes need to be inherited
     *                 from calling {@link Context}.
     */
    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Initialize the {@link HTML5WebView} with the given {@link Context} for
     * this {@link WebView} and prepare it for use.
     *
     * @param context Context to be used for this resource.
     */
    private void initialize(Context context) {
        // Save a reference to the Activity.
        mActivity = (Activity) context;

        // Set up a layout that holds this WebView.
        mLayout = new FrameLayout(context);

        // Attach reference to WebChromeClient.
        mWebChromeClient = new HTML5WebChromeClient(this);
        setWebChromeClient(mWebChromeClient);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Some various basic settings as part of initialization.
        WebSettings settings = getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(false);
        setId(20000);

        // Various other settings.
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(context.getApplicationInfo().dataDir + "/databases/");

        // Set up web storage and caching.
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);
        settings.setAppCacheMaxSize(8388608L);
        settings.setAppCachePath((String) ObveFenAndroidConfig.getInstance().getConfigurationByKey(
                "app.cache.path"));

        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadsImagesAutomatically(true);
        settings.setPluginsEnabled(true);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Disable controls as needed.
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(false);
        requestDisallowInterceptTouchEvent(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);

        // Accept cookies.
        CookieManager.getInstance().setAcceptCookie(true);

        // Request Focus and set touch listener.
        requestFocus(View.FOCUS_DOWN);
        setOnTouchListener(new ConsumeTouchListener());

        // Add our custom Inline Video interface.
        mInlineVideoInterface = new HTML5InlineVideoJSInterface(mActivity, this);
        addJavascriptInterface(mInlineVideoInterface, "AndroidVideo");

        // Switch to a software layer through reflection, as setLayerType is only available on newer APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {
                Logger.info(TAG, e.getStackTrace().toString());
            }
        }

        mLayout.addView(this);
        requestFocus();
    }

    /**
     * Gets the {@link FrameLayout} associated with this {@link WebView}.
     *
     * @return {@link FrameLayout} associated with this {@link WebView}.
     */
    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * Exposes the object to the page from API 17 on only: below it, a page could
     * reach every public method of the object through reflection.
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            super.addJavascriptInterface(object, name);
    }

    /**
     * Notify the host application that this {@link WebView} is to be destroyed.
     */
    @Override
    public void destroy() {
        if (mInlineVideoInterface != null) {
            mInlineVideoInterface.destroy();
            mInlineVideoInterface = null;
        }
        removeOrientationListener();
        super.destroy();
    }

    /**
     * checks to see if the webview is visible before intercepting key events going to the underlying activity
     *
     * @param keyCode Value in event of the key that was pressed.
     * @param event   The key event object.
     * @return <code>true</code> to prevent this event from being propagated
     * further, or <code>false</code> to indicate that you have not
     * handled this event and it should continue to be propagated.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // dont send home on activity view!!!
            case KeyEvent.KEYCODE_BACK:
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                requestFocus();
                if (getVisibility() == View.VISIBLE) {
                    if (manager.isActive(this) && manager.isAcceptingText()) {
                        // Hide the soft keyboard first.
                        manager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    } else {
                        ObveFenInternal instance = (ObveFenInternal) ObveFen.getInstance();
                        ActivityView activityView = instance.getActiveActivityView(getContext());
                        if (activityView != null && activityView.requestStatus != ActivityView.REQUEST_STATUS.NONE) {
                            activityView.processJavascriptCommand(ActivityView.PUBLIC_JS_COMMAND.CLOSE, null);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Notify when {@link WebView} visibility has changed. This also can
     * add the orientation listener when needed.
     *
     * @param changedView {@link View}
     * @param visibility  Visibility of the {@link WebView}.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        boolean visible = visibility == View.VISIBLE;
        if (!visible) {
            removeOrientationListener();
        } else {
            requestLayout();
            requestFocus();
            addOrientationListener();
        }
    }

    /**
     * Runs the given Javascript on the UI thread.
     *
     * @param js The Javascript function to execute.
     */
    public void executeJavascript(String js) {
        mActivity.runOnUiThread(new JavascriptRunnable(this, js));
    }

    /**
     * Remove the orientation listener.
     */
    private void removeOrientationListener() {
        if (mOrientationListener == null) {
            return;
        }
        SensorManager s = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Logger.debug(TAG, "removed orientation listener");
        s.unregisterListener(mOrientationListener);
        mOrientationListener = null;
    }

    public static int lastOrientationDegrees = 0;

    /**
     * {@link SensorEventListener} registered on the orientation sensor.
     */
    protected SensorEventListener mOrientationListener;

    /**
     * Added the orientation listener.
     */
    private void addOrientationListener() {
        if (mOrientationListener != null) {
            return;
        }
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        List< Sensor > list = sm.getSensorList(Sensor.TYPE_ORIENTATION);
        if (list.size() == 0) {
            Logger.debug(TAG, "no orientation sensors");
            return;
        }
        Sensor s = list.get(0);
        mOrientationListener = new OrientationListener(this);
        sm.registerListener(mOrientationListener, s, SensorManager.SENSOR_DELAY_NORMAL);
        Logger.info(TAG, "added orientation listener");
    }
}
