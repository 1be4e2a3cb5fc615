/*
 * Retrofit endpoint that POSTs a RefreshTokenBody to "RefreshToken" and returns the raw response
 * body.
 */
package org.evladex.abacusromania.restAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RefreshTokenApi {

    @POST("RefreshToken")
    Call<ResponseBody> refreshToken(
            @Body RefreshTokenBody body);

}
