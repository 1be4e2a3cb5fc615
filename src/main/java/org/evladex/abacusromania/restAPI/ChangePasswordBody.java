/*
 * Request payload for the ChangePassword call, holding the app credentials, program code, user
 * name and both passwords. Unlike the other bodies it has getters and setters, so a caller can
 * build it through the constructor and then change single fields before the call is made. Gson
 * maps each field to the JSON key in its SerializedName annotation.
 */
package org.evladex.abacusromania.restAPI;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordBody {

//    JSON model
//    {
//        "AppUsername" = "<APP_USERNAME>";
//        "AppPassword" = "<APP_PASSWORD>";
//        "ProgramCode" = "<PROGRAM_CODE>";
//        "Username" = "<USERNAME>";
//        "OldPassword" = "<OLD_PASSWORD>";
//        "NewPassword" = "<NEW_PASSWORD>";
//    }

    @Expose
    @SerializedName("ProgramCode")
    private String programCode;

    @Expose
    @SerializedName("Username")
    private String username;

    @Expose
    @SerializedName("OldPassword")
    private String oldPassword;

    @Expose
    @SerializedName("NewPassword")
    private String newPassword;

    @Expose
    @SerializedName("AppUsername")
    private String appUsername;

    @Expose
    @SerializedName("AppPassword")
    private String appPassword;

    public String getProgramCode() {
        return programCode;
    }

    public void setProgramCode(String programCode) {
        this.programCode = programCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getAppUsername() {
        return appUsername;
    }

    public void setAppUsername(String appUsername) {
        this.appUsername = appUsername;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    /**
     * The parameter order (programCode, username, oldPassword, newPassword, appUsername,
     * appPassword) differs from the key order in the JSON model comment above, so callers must
     * follow these parameters, not that comment.
     */
    public ChangePasswordBody(String programCode,
                              String username,
                              String oldPassword,
                              String newPassword,
                              String appUsername,
                              String appPassword) {
        this.programCode = programCode;
        this.username = username;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.appUsername = appUsername;
        this.appPassword = appPassword;
    }

    /**
     * Lists all six fields in declaration order, each value in single quotes; a null field prints
     * as null.
     */
    @Override
    public String toString() {
        return "ChangePasswordBody{" +
                "programCode='" + programCode + '\'' +
                ", username='" + username + '\'' +
                ", oldPassword='" + oldPassword + '\'' +
                ", newPassword='" + newPassword + '\'' +
                ", appUsername='" + appUsername + '\'' +
                ", appPassword='" + appPassword + '\'' +
                '}';
    }
}
