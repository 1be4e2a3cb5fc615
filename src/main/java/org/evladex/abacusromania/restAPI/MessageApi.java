/*
 * Two overloads post to the same "check-notification" path: one sends a MessageBody as JSON, the
 * other sends token and message_id as form-encoded fields.
 */
package org.evladex.abacusromania.restAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MessageApi {

    @POST("check-notification")
    Call<ResponseBody> sendNotifClickOfUser(
            @Body MessageBody body
    );

    @FormUrlEncoded
    @POST("check-notification")
    Call<ResponseBody> sendNotifClickOfUser(
            @Field("token") String token,
            @Field("message_id") String message_id
    );

}
