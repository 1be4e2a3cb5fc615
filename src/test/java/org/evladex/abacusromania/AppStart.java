package org.evladex.abacusromania;

import static org.evladex.abacusromania.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.BindException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (not one of the tests): the stub server, then
 * MainActivity from the manifest's launcher intent, printing what the screen shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try {
            server();
        } catch (BindException alreadyRunning) {
            System.out.println("stub server: already running on port 8089");
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("WebView loaded: " + loadedUrl(activity));
        activity.findViewById(R.id.fabClick).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("menu items: " + menuTitles(activity));
    }
}
