/*
 * Declares the server's device registration as a form-encoded POST for Retrofit, sending the push
 * token, package name, version and device ID; the answer arrives later through the callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {

    @FormUrlEncoded
    @POST("/app/register.cfm")
    void registerDevice(@Field("token") String token, @Field("package") String packageName,
                        @Field("version") String version, @Field("deviceID") String deviceId,
                        Callback<Response> callback);
}
