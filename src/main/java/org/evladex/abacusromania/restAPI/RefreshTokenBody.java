/*
 * Request payload for RefreshToken that pairs the previous client token with its replacement, plus
 * the program code and app credentials. The messaging service builds it from the stored old and
 * new tokens and sends it through a Gson set to serializeNulls, so a missing token goes out as
 * null rather than being dropped.
 */
package org.evladex.abacusromania.restAPI;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenBody {

//    JSON model
//    {
//        "ClientTokenOld" = "<CLIENT_TOKEN_OLD>",
//        "ClientTokenNew" = "<CLIENT_TOKEN_NEW>",
//        "ProgramCode" = "<PROGRAM_CODE>",
//        "AppUsername" = "<APP_USERNAME>",
//        "AppPassword" = "<APP_PASSWORD>"
//    }

    @SerializedName("ClientTokenOld")
    private String clientTokenOld;

    @SerializedName("ClientTokenNew")
    private String clientTokenNew;

    @SerializedName("ProgramCode")
    private String programCode;

    @SerializedName("AppUsername")
    private String appUsername;

    @SerializedName("AppPassword")
    private String appPassword;

    /**
     * The old token comes first, then the new one; on a token rotation the service passes the
     * previous tokenNew as old and the fresh Firebase token as new.
     */
    public RefreshTokenBody(String clientTokenOld,
                            String clientTokenNew,
                            String programCode,
                            String appUsername,
                            String appPassword) {
        this.clientTokenOld = clientTokenOld;
        this.clientTokenNew = clientTokenNew;
        this.programCode = programCode;
        this.appUsername = appUsername;
        this.appPassword = appPassword;
    }

    @Override
    public String toString() {
        return "RefreshTokenBody{" +
                "clientTokenOld='" + clientTokenOld + '\'' +
                ", clientTokenNew='" + clientTokenNew + '\'' +
                ", programCode='" + programCode + '\'' +
                ", appUsername='" + appUsername + '\'' +
                ", appPassword='" + appPassword + '\'' +
                '}';
    }
}
