/*
 * JSON payload for the JSON overload of check-notification, writing the token and message id under
 * the keys "token" and "message_id", the same names the form-encoded overload uses.
 */
package org.evladex.abacusromania.restAPI;

import com.google.gson.annotations.SerializedName;

public class MessageBody {

    @SerializedName("token")
    private String token;

    @SerializedName("message_id")
    private String messageId;

    public MessageBody(String token, String messageId) {
        this.token = token;
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return "MessageBody{" +
                "token='" + token + '\'' +
                ", messageId='" + messageId + '\'' +
                '}';
    }
}
