/*
 * Each call builds a new Retrofit adapter and service aimed at the current server address, using
 * Retrofit's default HTTP client.
 */
package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    // The server's API on Retrofit's own HTTP client
    public static ApiService getInstanceWithoutClient() {
        return new RestAdapter.Builder()
                .setEndpoint(NetUtils.getServerUrl())
                .build()
                .create(ApiService.class);
    }
}
