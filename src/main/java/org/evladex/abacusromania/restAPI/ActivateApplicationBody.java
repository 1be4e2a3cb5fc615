/*
 * Request payload for the ActivateApplication call; Gson writes the four fields under the JSON
 * keys named in their SerializedName annotations, not under the Java field names. Fields are set
 * only through the constructor and have no getters, so an instance cannot change once built.
 */
package org.evladex.abacusromania.restAPI;

import com.google.gson.annotations.SerializedName;

public class ActivateApplicationBody {

//    JSON model
//    {
//        "ClientToken" = "<CLIENT_TOKEN>",
//        "ProgramCode" = "<PROGRAM_CODE>",
//        "AppUsername" = "<APP_USERNAME>",
//        "AppPassword" = "<APP_PASSWORD>"
//    }

    @SerializedName("ClientToken")
    private String clientToken;

    @SerializedName("ProgramCode")
    private String programCode;

    @SerializedName("AppUsername")
    private String appUsername;

    @SerializedName("AppPassword")
    private String appPassword;

    /**
     * Arguments are stored as given without checks; a default Gson leaves a null field out of the
     * JSON.
     */
    public ActivateApplicationBody(String clientToken,
                                   String programCode,
                                   String appUsername,
                                   String appPassword) {
        this.clientToken = clientToken;
        this.programCode = programCode;
        this.appUsername = appUsername;
        this.appPassword = appPassword;
    }

    @Override
    public String toString() {
        return "ActivateApplicationBody{" +
                "clientToken='" + clientToken + '\'' +
                ", programCode='" + programCode + '\'' +
                ", appUsername='" + appUsername + '\'' +
                ", appPassword='" + appPassword + '\'' +
                '}';
    }
}
