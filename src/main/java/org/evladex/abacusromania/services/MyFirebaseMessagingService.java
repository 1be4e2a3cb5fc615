package org.evladex.abacusromania.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.evladex.abacusromania.MainActivity;
import org.evladex.abacusromania.R;
import org.evladex.abacusromania.restAPI.ActivateApplicationApi;
import org.evladex.abacusromania.restAPI.ActivateApplicationBody;
import org.evladex.abacusromania.restAPI.RefreshTokenApi;
import org.evladex.abacusromania.restAPI.RefreshTokenBody;
import org.evladex.abacusromania.utils.Utility;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each message stands alone: title, body and message_id are cleared before a message is read.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PRT: MyFirebaseMsgSer";
    private Context mContext;
    private String body;
    private String title;
    private String urlStart;
    private String configMessage;
    private String clickAction;
    private String tokenNew;
    private String tokenOld;
    /**
     * Counts retries after a failed refresh. With the max of 3 there are up to 4 calls per
     * rotation, and the count resets on success or when the retries run out.
     */
    private int countFailTokenRefreshService = 0;
    private int maxcountFailTokenRefreshService = 3;
    private boolean isInServiceRefreshToken;
    /**
     * Set by the Retrofit callbacks and polled by checkTokenRefreshService.
     */
    private boolean isServiceRefreshTokenOK;
    private String message_id;

    /**
     * Handler() binds to the looper of the thread that constructs the service, and the polling
     * runnable runs on that looper.
     */
    private Handler handler = new Handler();
    private boolean debug = true;

    /**
     * Default color. It changes only when a message carries a parseable colorNotification, and the
     * new color then stays for later messages.
     */
    private int colorNotifInt = 12766499;

    /* Check if TokenRefresh service has finished */
    private Runnable checkTokenRefreshService = new Runnable() {

        // How long we should wait until we declare token refresh failed
        // 500 millisec * 125 = about 62 seconds total time
        int i = 1;

        // Polls every 500 ms. When a call finishes, the runnable stops on success or starts
        // another attempt while retries remain. While a call is still running, it keeps waiting up
        // to the limit.
        @Override
        public void run() {
            if (!isInServiceRefreshToken) {
                Log.i(TAG, "checkTokenRefreshService: Service TokenRefresh ended");
                i = 1; //reset counter

                if (isServiceRefreshTokenOK) {
                    countFailTokenRefreshService = 0; //reset fail counter
                    Log.i(TAG, "checkTokenRefreshService: OK");
                    // We are done, stop repeating:
                    handler.removeCallbacks(checkTokenRefreshService);
                } else {
                    Log.i(TAG, "checkTokenRefreshService again, countfail = :" + countFailTokenRefreshService);
                    if (countFailTokenRefreshService < maxcountFailTokenRefreshService) {
                        countFailTokenRefreshService++;
                        refreshTokenService(tokenOld, tokenNew); // try to refresh again
                        // refreshTokenService sets isInServiceRefreshToken synchronously, so the
                        // next tick waits for this new attempt.
                        handler.postDelayed(this, 500); // repeat this runnable
                    } else { //stop repeating
                        countFailTokenRefreshService = 0; // a later rotation gets its own retries
                        handler.removeCallbacks(this);
                    }
                }

            } else { //if (isInServiceRefreshToken)
                i++;
                Log.i(TAG, "in Service TokenRefresh i = " + i);
                // i runs from 1 to 125, giving 124 posts of 500 ms, about 62 s. i restarts at 1
                // whenever a call ends, so each retry gets its own window.
                if (i < 125) {
                    // keep waiting before reporting fail of Token Refresh:
                    handler.postDelayed(this, 500); // repeat this runnable
                } else {
                    // We're done with the runnable:
                    handler.removeCallbacks(checkTokenRefreshService); // stop repeating runnable
                    // Stopping here only ends the polling. The pending call can still finish and
                    // set the flags, but nothing retries it.
                    i = 1; //reset counter
                }
            }
        }
    }; // end of checkTokenRefreshService


    /**
     * Notifications are posted only for messages with a data payload. A message with only a
     * notification payload just stores its title and body.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        mContext = this;
        title = body = message_id = null;
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // DEBUG log the data
        Log.d(TAG, "remoteMessage: " + remoteMessage.getData());

        if (remoteMessage.getNotification() != null) { // Check if message contains notification payload.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.e("tarikul-2", remoteMessage.getNotification().getTitle() + " @ " + remoteMessage.getNotification().getBody() + " @ " + remoteMessage.getNotification().getLink());

        }

        // Check if message contains data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();

            // Checked before the defaults below. A notification carrying only a title keeps it and
            // gets "default body".
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
                title = data.get("title");
                body = data.get("body");
            }

            urlStart = data.get("dataLink");

            //PRT: used to send configuration messages, e.g. logout
            configMessage = data.get("configMessage");

            String refreshToken = data.get("refresh");
            String colorNotification = data.get("colorNotification");

            message_id = data.get("message_id");

            if (TextUtils.isEmpty(title)) {
                title = "default title";
            }

            if (TextUtils.isEmpty(body)) {
                body = "default body";
            }

            if (!TextUtils.isEmpty(colorNotification)) {
                try {
                    // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal; for
                    // example "#FF0000" gives 16711680. A bad value leaves the previous color in
                    // place.
                    colorNotifInt = Integer.decode(colorNotification);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.d(TAG, "NumberFormatException: " + e);
                }
            }

            if (TextUtils.isEmpty(urlStart)) {
                urlStart = "AboutUs";
            }

            // PRT: if we have configMessage, this should trigger something different
            // e.g. logout
            if (!TextUtils.isEmpty(configMessage)) {
                // Only the exact string "logout" suppresses the notification and clears logIn. Any
                // other configMessage still posts the notification.
                if (configMessage.equals("logout")) {
                    Log.i(TAG, "configMessage: " + configMessage);
                    // Send LogOut flag
                    Utility.putBoolean(this, "logIn", false);
                } else {
                    // Send Normal notification:
                    sendNotification(body, title);
                }
            } else {
                // Send Normal notification:
                sendNotification(body, title);
            }

            // Matched by substring, so one value can trigger several actions. For example,
            // "local,setRequestForTokenRefreshTrue" runs the local refresh and sets the flag. If
            // both True and False appear, True wins because it is applied last.
            if (!TextUtils.isEmpty(refreshToken)) {

                // The background path passes the stored tokens as they are, with no rotation.
                if (refreshToken.contains("background")) {
                    // start Service that will do Token refresh in background
                    TokenRefreshIntentService.startTokenRefreshService(mContext,
                            Utility.getMyTokenOld(mContext),
                            Utility.getMyTokenNew(mContext));
                }

                // Runs refreshTokenService in this process, with the same retry polling used by
                // onNewToken.
                if (refreshToken.contains("local")) {
                    startLocalRefreshService();
                }

                if (refreshToken.contains("setRequestForTokenRefreshFalse")) {
                    Utility.setRequestForTokenRefresh(mContext, false);
                }

                if (refreshToken.contains("setRequestForTokenRefreshTrue")) {
                    Utility.setRequestForTokenRefresh(mContext, true);
                }
            }
        }
    }


    /**
     * Nothing is stored or sent when the token is unchanged. The first token is stored as tokenNew
     * and activates the application; a later one rotates the pair and is refreshed on the server.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token received");
        mContext = this;

        tokenNew = Utility.getMyTokenNew(this);
        tokenOld = Utility.getMyTokenOld(this);
        Log.d(TAG, "onNewToken tokenOld set: " + (tokenOld != null) + " tokenNew set: " + (tokenNew != null));

        // Meet the following criteria:
        // - refreshToken is not equal tokenNew
        // - tokenNew is not null
        if (!refreshedToken.equals(tokenNew)) {
            // The previous tokenNew becomes tokenOld, so the server receives the pair old then
            // new.
            if (tokenNew != null) {

                // save the old tokenNew to this place
                // we consider it as Old Token from now on
                Utility.saveTokenOldInSharedPreferences(this, tokenNew);
                // save the refreshedFirebaseToken to this place
                // we consider it as New Token
                Utility.saveTokenNewInSharedPreferences(this, refreshedToken);

                tokenNew = Utility.getMyTokenNew(this); // should be the same as refreshedToken now
                tokenOld = Utility.getMyTokenOld(this); // should be the previous tokenNew
                Log.d(TAG, "onNewToken tokenOld set: " + (tokenOld != null) + " tokenNew set: " + (tokenNew != null));

                // Set before the call; only a successful refresh resets it to false.
                Utility.setRequestForTokenRefresh(this, true);

                refreshTokenService(tokenOld, tokenNew);
                // Posted after refreshTokenService has set isInServiceRefreshToken, so the first
                // check waits for the call.
                handler.post(checkTokenRefreshService); // start checking if Service has finished

            } else {
                Utility.saveTokenNewInSharedPreferences(this, refreshedToken);
                activateApplication(refreshedToken);
            }
        }
    }

    private void activateApplication(String clientToken) {
        String AppUsername = "<APP_USERNAME>";
        String AppPassword = "<APP_PASSWORD>";
        String PrgCode = "AbacusPalestineACP";

        ActivateApplicationApi activateApplicationApi = new Retrofit.Builder()
                .baseUrl(Utility.getUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ActivateApplicationApi.class);
        activateApplicationApi.activateApplication(new ActivateApplicationBody(clientToken, PrgCode, AppUsername, AppPassword))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.i(TAG, "activateApplication OK: " + Utility.isActionOK(response));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i(TAG, "activateApplication onFailure: " + t.getMessage());
                    }
                });
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Builds a notification that opens MainActivity with dataLink and, if present, message_id. The
     * id is always 99, so each new notification replaces the one already shown; FLAG_CANCEL_CURRENT
     * drops the earlier one's intent, so it cannot open with that message's extras.
     */
    private void sendNotification(String messageBody, String messageTitle) {

        Intent intent = new Intent(this, MainActivity.class);
        Bundle b = new Bundle();
        b.putString("dataLink", urlStart);
        if (!TextUtils.isEmpty(message_id)) {
            b.putString("message_id", message_id);
        }
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        // Apps targeting Android 12 (S) must state whether a PendingIntent is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Log.e("VERSION.SDK_INT : ", String.valueOf(Build.VERSION.SDK_INT));
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        Log.i(TAG, "sendNotification: colorNotifInt: " + colorNotifInt);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setColor(colorNotifInt)
                        // to make text visible:
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id keeps its importance; only the name and
            // description can change.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(99 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Sets isInServiceRefreshToken before enqueueing. Every callback path clears it, which is what
     * ends the polling wait. A new OkHttpClient and Retrofit are built on each call.
     */
    private void refreshTokenService(String tokenOld, String tokenNew) {

        Log.i(TAG, "Start refreshTokenService tokenOld set: " + (tokenOld != null));
        Log.i(TAG, "Start refreshTokenService tokenNew set: " + (tokenNew != null));
        isInServiceRefreshToken = true;
        isServiceRefreshTokenOK = false;

        String AppUsername = "<APP_USERNAME>";
        String AppPassword = "<APP_PASSWORD>";
        String PrgCode = "AbacusPalestineACP";

        // Connect, write and read each allow up to one minute.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .build();

        RefreshTokenBody refreshTokenBody = new RefreshTokenBody(tokenOld, tokenNew, PrgCode, AppUsername, AppPassword);

        // serializeNulls sends a missing token as JSON null instead of omitting the key.
        Gson gson = new GsonBuilder().serializeNulls().create();

        // The base URL is read from Utility on each call, and Retrofit requires it to end with
        // '/'.
        RefreshTokenApi refreshTokenApi = new Retrofit.Builder()
                .client(client)
                .baseUrl(Utility.getUrl(mContext))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(RefreshTokenApi.class);


        Call<ResponseBody> call = refreshTokenApi.refreshToken(refreshTokenBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // request successful (status code 2xx)
                    Log.i(TAG, "onResponse is successful refreshTokenService");


                    // Preuzimanje HTTP status kodova
                    int statusCode = response.code();
                    // Stays null when the body is null, which skips all parsing below.
                    String responseString = null;

                    String jsonActionStatus = null;
                    String jsonStatusCode = null;

                    Boolean porukaOK = false;

                    // result object
                    ResponseBody responseBody = response.body();

                    // konvertovano iz result objekta u String zbog JSON formata
                    if (responseBody != null) {
                        try {
                            responseString = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                            responseString = "";
                        }
                    }
                    Log.i(TAG, "refreshTokenService: " + "responseBody.string()" + responseString);

                    // Starts empty, so unparsable JSON makes getString throw and leaves both
                    // parsed values null. ActionStatus decides success; StatusCode is only logged.
                    JSONObject obj = new JSONObject();
                    if (!TextUtils.isEmpty(responseString)) {
                        try {
                            obj = new JSONObject(responseString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            jsonActionStatus = obj.getString("ActionStatus");
                            jsonStatusCode = obj.getString("StatusCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "stringActionStatus: " + jsonActionStatus + " stringStatusCode: " + jsonStatusCode);

                        // Success needs the parsed ActionStatus to be exactly "OK", e.g.
                        // {"ActionStatus":"OK"}.
                        if ("OK".equals(jsonActionStatus)) {
                            porukaOK = true;
                            // OK
                        }
                    }

                    // Even in the 2xx branch, only exactly 200 counts, so 201 or 204 is treated as
                    // failure.
                    if ((statusCode == 200)
                            && porukaOK) {
                        // sve je u redu

                        Log.i(TAG, "refreshTokenService: " + "porukaOK: " + responseString);

                        isServiceRefreshTokenOK = true;

                        // The refresh request flag stays true until a refresh succeeds here.
                        Utility.setTokenHasRefreshed(mContext, true);
                        Utility.setRequestForTokenRefresh(mContext, false); // reset

                    } else {

                        Utility.setTokenHasRefreshed(mContext, false);

                        isServiceRefreshTokenOK = false;
                        Log.i(TAG, "refreshTokenService: " + "response.notSuccessfull" + responseString);

                    }


                } else {
                    // Non-2xx responses get the same failure flags as a body without OK, so the
                    // poller retries them the same way.
                    Utility.setTokenHasRefreshed(mContext, false);

                    isServiceRefreshTokenOK = false;
                    Log.i(TAG, "refreshTokenService: " + "response.notSuccessfull");

                    // result object
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        // Log raw response
                        Log.i(TAG, errorBody.toString());

                    }

                    switch (response.code()) {
                        case 400:
                            Log.i(TAG, "refreshTokenService: " + "Bad request ");
                            break;
                        case 404:
                            Log.i(TAG, "refreshTokenService: " + "Not found ");
                            break;
                        case 500:
                            Log.i(TAG, "refreshTokenService: " + "Server broken ");
                            break;
                        default:
                            Log.i(TAG, "refreshTokenService: " + "Unknown error");
                            break;
                    }

                }

                // Stop the service signalisation
                isInServiceRefreshToken = false;

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Network errors and timeouts arrive here, and the poller retries them like error
                // responses.
                Utility.setTokenHasRefreshed(mContext, false);

                Log.i(TAG, "refreshTokenService: onFailure");
                // Stop signalisation
                isInServiceRefreshToken = false;
                isServiceRefreshTokenOK = false;

                Log.i(TAG, "onFailure");
                Log.i(TAG, String.valueOf(t.getMessage()));

                Log.i(TAG, String.valueOf(t.getCause()));

            } // onFailure

        }); // call.enqueue

    }

    /**
     * Resends the stored pair without rotating it first.
     */
    private void startLocalRefreshService() {

        tokenOld = Utility.getMyTokenOld(mContext);
        tokenNew = Utility.getMyTokenNew(mContext);

        refreshTokenService(tokenOld, tokenNew);

        handler.post(checkTokenRefreshService); // start checking if Service has finished
    }

}
