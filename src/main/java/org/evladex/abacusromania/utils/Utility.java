/*
 * Static helpers shared by the activities and services. They give typed access to the
 * "preferences" SharedPreferences (login flag, the two push tokens, refresh flags) and the two
 * base URLs from string resources. They also judge the server's ActionStatus reply and provide
 * small UI helpers: toasts, dp conversion, text direction, activity liveness and view snapshots.
 * afterGettingMessageId reports an opened notification asynchronously and only logs the outcome.
 */
package org.evladex.abacusromania.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.text.BidiFormatter;

import okhttp3.ResponseBody;

import org.evladex.abacusromania.R;
import org.evladex.abacusromania.restAPI.MessageApi;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Shared helpers. Every value is kept in the "preferences" SharedPreferences.
 */
public class Utility {
    private static final String TAG = "PRT: Utility";

    /**
     * The file name matches the one the activities open directly, so values written here and there
     * are shared.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() makes the value visible to readers at once and writes it to disk in the
        // background.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isUserLogged(Context context) {
        return getPreferences(context).getBoolean("logIn", false);
    }

    /** Base of the app's web pages; a page name is appended to it. */
    public static String getAppUrl(Context context) {
        return context.getString(R.string.app_url);
    }

    /** Base URL of the REST server; it ends with '/', as Retrofit requires. */
    public static String getUrl(Context context) {
        return context.getString(R.string.rest_url);
    }

    public static String getMyTokenOld(Context context) {
        // Both token getters return null when the key has never been stored.
        return getPreferences(context).getString("tokenOld", null);
    }

    public static String getMyTokenNew(Context context) {
        return getPreferences(context).getString("tokenNew", null);
    }

    public static void saveTokenOldInSharedPreferences(Context context, String token) {
        getPreferences(context).edit().putString("tokenOld", token).apply();
    }

    public static void saveTokenNewInSharedPreferences(Context context, String token) {
        getPreferences(context).edit().putString("tokenNew", token).apply();
    }

    public static void setRequestForTokenRefresh(Context context, boolean value) {
        putBoolean(context, "requestForTokenRefresh", value);
    }

    public static void setTokenHasRefreshed(Context context, boolean value) {
        putBoolean(context, "tokenHasRefreshed", value);
    }

    /** The server accepted the call: status 200 and ActionStatus "OK" in its JSON body. */
    public static boolean isActionOK(Response<ResponseBody> response) {
        try {
            // body().string() consumes the stream, so a response can be checked only once. A 200
            // with an empty or non-JSON body throws JSONException and returns false, and a missing
            // ActionStatus gives "" from optString. The comparison is case-sensitive:
            // {"ActionStatus":"OK"} returns true, but "ok" returns false.
            return response.code() == 200 && response.body() != null
                    && "OK".equals(new JSONObject(response.body().string()).optString("ActionStatus"));
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static int dpToPx(int dp) {
        // This uses the system display density, not a context's. For example, 16 dp at density
        // 2.625 gives 42.0, which rounds to 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean checkRtl(String text) {
        // The result is true when BidiFormatter estimates the text's direction as right-to-left,
        // as with Arabic text.
        return BidiFormatter.getInstance().isRtl(text);
    }

    public static boolean isActivityActive(Activity activity) {
        // The activity counts as active only when it is neither finishing nor destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Draws the view as it is now into a new bitmap of its size (at least one pixel). */
    public static Bitmap getViewBitmap(View view) {
        // A view that has not been laid out has zero width or height, and createBitmap throws for
        // a zero size; the max(1, …) guard avoids that.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Reports to the server that the notification with the bundle's message_id was opened, with
     * this device's push token.
     */
    public static void afterGettingMessageId(Context context, Bundle bundle) {
        // No converter factory is added, so the call's parameters and result must be types
        // Retrofit handles itself, such as ResponseBody.
        MessageApi messageApi = new Retrofit.Builder()
                .baseUrl(getUrl(context))
                .build()
                .create(MessageApi.class);
        // message_id is null if the bundle lacks it. The outcome is only logged; the call is not
        // repeated.
        messageApi.sendNotifClickOfUser(getMyTokenNew(context), bundle.getString("message_id"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.i(TAG, "check-notification: " + response.code());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i(TAG, "check-notification onFailure: " + t.getMessage());
                    }
                });
    }
}
