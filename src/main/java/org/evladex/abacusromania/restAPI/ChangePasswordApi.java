/*
 * Retrofit endpoint that POSTs a ChangePasswordBody to "ChangePassword" and returns the response
 * body unparsed.
 */
package org.evladex.abacusromania.restAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChangePasswordApi {
    @POST("ChangePassword")
    Call<ResponseBody> changePassword(
            @Body ChangePasswordBody body);

}
