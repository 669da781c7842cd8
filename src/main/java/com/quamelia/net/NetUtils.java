/*
 * Supplies the server address and a blocking GET that shares one OkHttpClient across calls;
 * callers must run it off the main thread, as BasicActivity does.
 */
package com.quamelia.net;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {
    private static final String TAG = "NetUtils";
    private static final OkHttpClient client = new OkHttpClient();

    // The client's server; the system property memberapp.server points the app at another one
    public static String getServerUrl() {
        return System.getProperty("memberapp.server", "https://apps.memberapp.example");
    }

    // GET on the caller's thread: the body on success, null on any failure
    public static String executeGetRequest(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // Only the host is logged, keeping the path and query out of the log.
                Log.w(TAG, "HTTP " + response.code() + " for " + response.request().url().host());
                return null;
            }
            // The whole body is read into memory; try-with-resources closes the response on every
            // path.
            return response.body().string();
        } catch (Exception e) {
            Log.w(TAG, "Request failed", e);
            return null;
        }
    }
}
