/*
 * Retrofit endpoint that POSTs an ActivateApplicationBody as JSON to "ActivateApplication" and
 * returns the raw, unparsed response body.
 */
package org.evladex.abacusromania.restAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ActivateApplicationApi {

    @POST("ActivateApplication")
    Call<ResponseBody> activateApplication(
            @Body ActivateApplicationBody body);

}
