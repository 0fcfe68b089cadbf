/*
 * Sends GET and form POST requests through one shared Volley queue and reports each result to an
 * ApiResponseListener. deliver parses a successful body into a JSONObject and wraps bodies that
 * are not objects instead of failing. fail turns every Volley error into a message string.
 * getInstance keeps one instance per application context, and isNetworkAvailable checks
 * connectivity through that context.
 */
package com.example.registration.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the back office through Volley; answers reach the listener on the main thread.
 */
public class NetworkUtils {
    private static NetworkUtils instance;

    private final Context context;
    private final RequestQueue requestQueue;

    public interface ApiResponseListener {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    private NetworkUtils(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Any other application context replaces the instance along with its queue, while callers
        // with the same context share one queue.
        if (instance == null || instance.context != appContext) {
            instance = new NetworkUtils(appContext);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public void makeGetRequest(String url, ApiResponseListener listener) {
        requestQueue.add(new StringRequest(Request.Method.GET, url,
                response -> deliver(response, listener),
                error -> fail(error, listener)));
    }

    public void makePostRequest(String url, Map<String, String> params, ApiResponseListener listener) {
        requestQueue.add(new StringRequest(Request.Method.POST, url,
                response -> deliver(response, listener),
                error -> fail(error, listener)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these pairs as the form body of the POST.
                return params;
            }
        });
    }

    /** A body that is not a JSON object reaches the listener as {"raw_response": body}. */
    private static void deliver(String body, ApiResponseListener listener) {
        JSONObject response;
        try {
            response = new JSONObject(body);
        } catch (JSONException e) {
            response = new JSONObject(Collections.singletonMap("raw_response", body));
        }
        listener.onSuccess(response);
    }

    private static void fail(VolleyError error, ApiResponseListener listener) {
        // An error without a message is named by its class, so a timeout that has no message
        // reaches the listener as TimeoutError.
        listener.onError(error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
    }
}
