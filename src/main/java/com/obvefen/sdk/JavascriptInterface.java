package com.obvefen.sdk;

import android.app.Activity;
import android.content.Context;

import com.obvefen.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between JavaScript and Android code. Subclasses decide how each
 * handler sent from JavaScript is processed.
 */
public abstract class JavascriptInterface {
    private String tag;

    public Context context;

    public JavascriptInterface(Context context) {
        this.context = context;
        tag = this.getClass().getName();
    }

    public void runOnUiThread(Runnable r) {
        ((Activity) context).runOnUiThread(r);
    }

    @android.webkit.JavascriptInterface
    public void bridgeAction(String params) {
        try {
            JSONObject paramsHash = new JSONObject(params);
            String handler = paramsHash.getString("handler");

            processHandler(paramsHash, handler);
        } catch (JSONException e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Method to be implemented by object inheriting this class. Process the
     * handler key to decide which method to call on the class.
     * 
     * @param params the parsed bridge action
     * @param handler value of the "handler" key
     */
    abstract protected void processHandler(JSONObject params, String handler);

    public static final char[] EMPTY_CHARS = {};
}
