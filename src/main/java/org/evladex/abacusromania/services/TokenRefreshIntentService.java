/*
 * Reports a change of push token to the server on the IntentService worker thread and records the
 * outcome in preferences. startTokenRefreshService puts the old and new tokens into extras, and
 * onHandleIntent reads them back and makes a blocking call. The result sets tokenHasRefreshed.
 * requestForTokenRefresh is cleared only on success, so a failed attempt stays marked as
 * requested.
 */
package org.evladex.abacusromania.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;

import java.io.IOException;

import org.evladex.abacusromania.restAPI.RefreshTokenApi;
import org.evladex.abacusromania.restAPI.RefreshTokenBody;
import org.evladex.abacusromania.utils.Utility;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Posts RefreshToken once, off the main thread, and sets the same flags as the in-process refresh.
 */
public class TokenRefreshIntentService extends IntentService {

    public TokenRefreshIntentService() {
        super("TokenRefreshIntentService");
    }

    /**
     * Either token may be null; getStringExtra then returns null for it in onHandleIntent.
     */
    public static void startTokenRefreshService(Context context, String tokenOld, String tokenNew) {
        Intent intent = new Intent(context, TokenRefreshIntentService.class);
        intent.putExtra("tokenOld", tokenOld);
        intent.putExtra("tokenNew", tokenNew);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String AppUsername = "<APP_USERNAME>";
        String AppPassword = "<APP_PASSWORD>";
        String PrgCode = "AbacusPalestineACP";
        RefreshTokenBody refreshTokenBody = new RefreshTokenBody(intent.getStringExtra("tokenOld"),
                intent.getStringExtra("tokenNew"), PrgCode, AppUsername, AppPassword);

        RefreshTokenApi refreshTokenApi = new Retrofit.Builder()
                .baseUrl(Utility.getUrl(this))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                .build()
                .create(RefreshTokenApi.class);

        boolean isOK;
        try {
            // execute() blocks, which is acceptable here because onHandleIntent runs off the main
            // thread. A non-200 reply, a non-"OK" ActionStatus or an IOException all count as
            // failure.
            isOK = Utility.isActionOK(refreshTokenApi.refreshToken(refreshTokenBody).execute());
        } catch (IOException e) {
            isOK = false;
        }
        Utility.setTokenHasRefreshed(this, isOK);
        // A failure leaves requestForTokenRefresh as it was.
        if (isOK)
            Utility.setRequestForTokenRefresh(this, false);
    }
}
