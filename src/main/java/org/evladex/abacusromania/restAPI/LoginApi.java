/*
 * Retrofit endpoint that POSTs a LoginBody to "ClientLogin"; the caller reads the raw response
 * body itself.
 */
package org.evladex.abacusromania.restAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginApi {

    @POST("ClientLogin")
    Call<ResponseBody> loginUser(
            @Body LoginBody body);

}
