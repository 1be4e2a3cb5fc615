/*
 * Drives the messaging service's onMessageReceived and onNewToken under Robolectric and checks
 * three kinds of effect: the notification posted under id 99, the "preferences" SharedPreferences,
 * and what the stub RestServer recorded. setUp builds a fresh service and, through server(),
 * clears the shared server's calls, tokens and clicks, so each test starts with an empty record.
 * Token work reaches the server asynchronously, so those tests call await, which steps the main
 * looper until the server or the preferences show the answer.
 */
package org.evladex.abacusromania.services;

import static org.evladex.abacusromania.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private RestServer server;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        server = server();
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2)
            bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Gives the latest notification posted with id 99, or null if none was posted.
     */
    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(99);
    }

    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachMessagePostsItsOwnNotification() {
        service.onMessageReceived(message("title", "Loan approved", "body", "Your loan is approved",
                "dataLink", "MyLoans", "colorNotification", "#FF0000", "message_id", "7"));
        Notification first = lastNotification();
        assertEquals("Loan approved", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your loan is approved", first.extras.getString(Notification.EXTRA_TEXT));
        // "#FF0000" has no alpha, so the expected colour is fully opaque: 0xFF alpha then FF0000.
        assertEquals(0xFFFF0000, first.color);
        assertEquals(service.getString(org.evladex.abacusromania.R.string.default_notification_channel_id), first.getChannelId());
        assertEquals("MyLoans", opened(first).getStringExtra("dataLink"));
        assertEquals("7", opened(first).getStringExtra("message_id"));

        service.onMessageReceived(message("title", "Welcome", "body", "Hello", "dataLink", "AboutUs"));
        Notification second = lastNotification();
        assertEquals("Welcome", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", second.extras.getString(Notification.EXTRA_TEXT));
        // The second message carries no message_id, so the tapped intent has no such extra.
        assertNull(opened(second).getStringExtra("message_id"));
    }

    @Test
    public void theLogoutConfigMessageLogsOutWithoutANotification() {
        // logIn is first set to true, and the check reads it with default true, so only a stored
        // false passes.
        preferences().edit().putBoolean("logIn", true).commit();
        service.onMessageReceived(message("title", "x", "configMessage", "logout"));
        assertFalse(preferences().getBoolean("logIn", true));
        assertNull(lastNotification());
    }

    @Test
    public void theFirstTokenActivatesTheAppAndANewOneReplacesIt() throws Exception {
        service.onNewToken("token-1");
        await(() -> server.tokens.contains("token-1"));
        // The server's ActivateApplication call added token-1, and the same token is kept as
        // tokenNew.
        assertEquals("token-1", preferences().getString("tokenNew", null));

        service.onNewToken("token-2");
        // The callback sets tokenHasRefreshed, then clears requestForTokenRefresh: wait for the last.
        await(() -> !preferences().getBoolean("requestForTokenRefresh", true));
        assertTrue(preferences().getBoolean("tokenHasRefreshed", false));
        // RefreshToken removed the old token-1 and added token-2, which only works if token-1 was
        // sent as the old token.
        assertEquals(Collections.singleton("token-2"), server.tokens);
        assertEquals("token-1", preferences().getString("tokenOld", null));
    }

    @Test
    public void aRefusedRefreshIsTriedThreeTimesMore() throws Exception {
        // The server does not know "unknown-token", so every RefreshToken call that sends it as
        // the old token is refused.
        preferences().edit().putString("tokenNew", "unknown-token").commit();
        service.onNewToken("token-3");
        // Four calls are the first attempt plus three retries.
        await(() -> server.calls.size() == 4);
        assertEquals(Collections.nCopies(4, "RefreshToken"), server.calls);
        // The defaults are the opposite of the expected values, so both keys must have been
        // written.
        assertFalse(preferences().getBoolean("tokenHasRefreshed", true));
        assertTrue(preferences().getBoolean("requestForTokenRefresh", false));
    }

    @Test
    public void theRefreshDataValuesRefreshInBackgroundOrInProcessAndSetTheFlag() throws Exception {
        server.tokens.add("token-1");
        preferences().edit().putString("tokenOld", "token-1").putString("tokenNew", "token-2").commit();
        service.onMessageReceived(message("refresh", "background,setRequestForTokenRefreshTrue"));
        assertTrue(preferences().getBoolean("requestForTokenRefresh", false));
        // Robolectric only records a started service, so the test runs TokenRefreshIntentService's
        // onHandleIntent itself.
        Intent background = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TokenRefreshIntentService.class.getName(), background.getComponent().getClassName());
        Robolectric.buildService(TokenRefreshIntentService.class).create().get().onHandleIntent(background);
        assertEquals(Collections.singleton("token-2"), server.tokens);
        assertTrue(preferences().getBoolean("tokenHasRefreshed", false));
        assertFalse(preferences().getBoolean("requestForTokenRefresh", true));

        // token-1 is added again so that the server knows the old token for the second refresh.
        server.tokens.add("token-1");
        service.onMessageReceived(message("refresh", "local"));
        // Call 1 was the background refresh run above; the "local" refresh makes call 2.
        await(() -> server.calls.size() == 2);
        assertEquals("RefreshToken", server.calls.get(1));
    }
}
