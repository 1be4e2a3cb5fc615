/*
 * Request payload for ClientLogin carrying user credentials, the client token, the first-login
 * flag, the program code and the app credentials. Values come only through the constructor, and
 * Gson writes each one under the key named in its SerializedName annotation.
 */
package org.evladex.abacusromania.restAPI;

import com.google.gson.annotations.SerializedName;

public class LoginBody {

//    JSON model
//    {
//        "Username" = "<USERNAME>";
//        "Password" = "<PASSWORD>";
//        "ClientToken" = "<CLIENT_TOKEN>";
//        "FirstLogin" = 0;
//        "ProgramCode" = "<PROGRAM_CODE>";
//        "AppUsername" = "<APP_USERNAME>";
//        "AppPassword" = "<APP_PASSWORD>";
//    }

    @SerializedName("Username")
    private String username;

    @SerializedName("Password")
    private String password;

    @SerializedName("ClientToken")
    private String clientToken;

    /**
     * FirstLogin is a String, so Gson sends it quoted: passing "0" yields "FirstLogin":"0", not
     * the bare 0 shown in the model comment.
     */
    @SerializedName("FirstLogin")
    private String firstLogin;

    @SerializedName("ProgramCode")
    private String programCode;

    @SerializedName("AppUsername")
    private String appUsername;

    @SerializedName("AppPassword")
    private String appPassword;

    /**
     * Seven String parameters in the same order as the fields; swapping two, such as password and
     * clientToken, still compiles, so callers must match this order.
     */
    public LoginBody(String username,
                     String password,
                     String clientToken,
                     String firstLogin,
                     String programCode,
                     String appUsername,
                     String appPassword) {
        this.username = username;
        this.password = password;
        this.clientToken = clientToken;
        this.firstLogin = firstLogin;
        this.programCode = programCode;
        this.appUsername = appUsername;
        this.appPassword = appPassword;
    }

    @Override
    public String toString() {
        return "LoginBody{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", clientToken='" + clientToken + '\'' +
                ", firstLogin='" + firstLogin + '\'' +
                ", programCode='" + programCode + '\'' +
                ", appUsername='" + appUsername + '\'' +
                ", appPassword='" + appPassword + '\'' +
                '}';
    }
}
