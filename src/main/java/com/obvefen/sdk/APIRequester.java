/*
 * Turns a parameter map or JSON object into a query string. The caller's thread adds a timestamp
 * and signs it, then one daemon thread performs the HTTP exchanges in the order they were
 * submitted. Each body is parsed as JSON and handed to its callback through a Handler on the main
 * looper. State shared across requests is the lazily created singleton and the cookie store, which
 * is read again for every request. Failed requests are only logged, and their callback is never
 * called.
 */
package com.obvefen.sdk;

import android.os.Handler;
import android.os.Looper;

import com.obvefen.sdk.util.Logger;
import com.obvefen.sdk.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends signed requests to the API servers, one after another on a background
 * thread, and hands each JSON answer to its callback on the main thread.
 */
public class APIRequester {

    /**
     * Receives the JSON answer of a request, on the main thread.
     */
    public interface Callback {
        /**
         * Never called when the request fails or the body is not a JSON object.
         */
        void onResponse(JSONObject response);
    }

    /**
     * Also names the worker thread.
     */
    private static final String TAG = "APIRequester";
    /**
     * Android keeps an old org.apache.http.conn.ssl, which the client's own
     * SSLConnectionSocketFactory cannot load beside: TLS comes from TlsSocketFactory.
     */
    private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", new TlsSocketFactory())
            .build();
    private static APIRequester instance;

    /**
     * A single thread keeps requests strictly in order with no overlap. Daemon status keeps it
     * from holding the JVM open after the host is done.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread created the
     * requester.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Used only on the executor's one thread; cookies come from cookieStore per request. */
    private final CloseableHttpClient client = HttpClients.custom()
            .setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES)).build();
    /**
     * Not final, so setCookieStore can replace it. Each request reads the field when it runs on
     * the worker, so a swap affects every request not yet run.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    /**
     * Synchronized so that racing first calls still create a single instance.
     */
    public static synchronized APIRequester getInstance() {
        if (instance == null)
            instance = new APIRequester();
        return instance;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void sendRequest(String url, String method, HashMap params, Callback callback) {
        send(url, method, Utils.buildNestedQuery(params), callback);
    }

    public void sendRequest(String url, String method, JSONObject params, Callback callback) {
        send(url, method, Utils.buildNestedQuery(params), callback);
    }

    /**
     * The timestamp and signature are made at submission time on the caller's thread. The
     * signature covers the stamped query, and the worker sends exactly that same string.
     */
    private void send(final String url, final String method, String query, final Callback callback) {
        final String stampedQuery = (String) Utils.addTimestamp(query).get("query");
        final String signature = Utils.generateRequestParam(url, method, stampedQuery);
        executor.execute(() -> {
            try {
                // The JSONObject constructor throws on a body that is not a JSON object. The catch
                // below then logs it and skips the callback.
                final JSONObject response = new JSONObject(execute(url, method, stampedQuery, signature));
                // A null callback makes the request fire-and-forget, as Actions uses it.
                if (callback != null)
                    mainHandler.post(() -> callback.onResponse(response));
            } catch (Exception e) {
                Logger.error(TAG, method + " " + url + " failed: " + e);
            }
        });
    }

    /**
     * The method name is matched case-insensitively. GET and DELETE carry the query in the URL;
     * PUT carries it as a form body. Any other method name is sent as a POST with a form body.
     */
    private String execute(String url, String method, String query, String signature) throws IOException {
        HttpRequestBase request;
        if (method.equalsIgnoreCase("get") || method.equalsIgnoreCase("delete")) {
            String target = url + (url.contains("?") ? "&" : "?") + query;
            request = method.equalsIgnoreCase("get") ? new HttpGet(target) : new HttpDelete(target);
        } else {
            HttpEntityEnclosingRequestBase withBody = method.equalsIgnoreCase("put") ? new HttpPut(url) : new HttpPost(url);
            withBody.setEntity(new StringEntity(query, ContentType.APPLICATION_FORM_URLENCODED));
            request = withBody;
        }
        if (signature != null)
            request.setHeader("X-Signature", signature);
        // A fresh context bound to the current store sends the stored cookies and keeps any
        // cookies the answer sets.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        // EntityUtils.toString reads the whole body, and closing the response returns the single
        // connection held by BasicHttpClientConnectionManager. That connection must be free before
        // the next request can lease it.
        try (CloseableHttpResponse response = client.execute(request, context)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    /**
     * Opens TLS sockets with the platform's default SSLSocketFactory, checking the host name.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        /**
         * Left unconnected; connectSocket connects it.
         */
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Reuses the socket the connection manager passes in, or makes a new one when it
            // passes null.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null)
                plain.bind(localAddress);
            // connectTimeout is in milliseconds, and java.net.Socket treats 0 as no limit.
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the TLS layer checks the
            // certificate against the name.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            // Endpoint identification makes the handshake fail when the certificate does not match
            // the target host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // Handshaking here makes certificate errors surface as an IOException while
            // connecting, not at the first read.
            tls.startHandshake();
            return tls;
        }
    }
}
