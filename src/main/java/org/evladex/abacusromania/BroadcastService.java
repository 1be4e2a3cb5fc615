/*
 * Runs a fixed twenty-minute countdown for as long as the service exists. On each one-second tick
 * it writes the current wall-clock time to the "preferences" store under "logInTime" and puts the
 * remaining milliseconds on a shared intent. When the countdown ends it stores "logIn" as false
 * through Utility and broadcasts that intent; destroying the service first cancels the timer.
 */
package org.evladex.abacusromania;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

import org.evladex.abacusromania.utils.Utility;

public class BroadcastService extends Service {

    SharedPreferences sharedPreferences;
    private String TAG = "BroadcastService";
    public final static String COUNTDOWN_BR = "com.example.backgoundtimercount";
    /**
     * One intent is reused for the whole countdown: every tick overwrites its "countdown" extra,
     * and receivers see the extra only when onFinish broadcasts it.
     */
    Intent intent = new Intent(COUNTDOWN_BR);
    CountDownTimer countDownTimer = null;


    @Override
    public void onCreate() {

        super.onCreate();
        Log.e(TAG, "Starting timer...");
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        long timeSeconds = sharedPreferences.getLong("time", 3000L) ;
        timeSeconds = timeSeconds/1000;

        // fixed 20 minute countdown, 1000 = 1 second interval
        countDownTimer = new CountDownTimer(1200000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e(TAG, "Countdown seconds remaining:" + millisUntilFinished / 1000);
                Date now = new Date();
                Log.e(TAG, "Countdown seconds remaining:" + now.getTime());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The timestamp is rewritten about once a second, so it tracks the latest tick
                // while the countdown runs.
                editor.putLong("logInTime", now.getTime());
                editor.apply();

                intent.putExtra("countdown", millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Utility.putBoolean(BroadcastService.this, "logIn", false);
                sendBroadcast(intent);
                Log.e(TAG, "Countdown seconds remaining: 0 ");


            }
        };

        countDownTimer.start();

    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks and keeps onFinish from clearing "logIn" after the
        // service is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
