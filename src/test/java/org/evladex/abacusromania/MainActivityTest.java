/*
 * Robolectric tests of MainActivity's visible behavior. They cover the first page and its query,
 * the circular menu and its login-dependent items, link and download handling in the WebView,
 * Back, logout, the session timeout, and reporting an opened notification. Pages are expected on
 * the server's base URL with Username, ProgramCode and LanguageID appended. Preferences are
 * written with commit() before an activity is built, so it sees them from its first lifecycle
 * step. Idling the main looper moves animations and posted work forward before anything is
 * checked.
 */
package org.evladex.abacusromania;

import static org.evladex.abacusromania.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import org.evladex.abacusromania.restAPI.MessageApi;
import org.evladex.abacusromania.restAPI.MessageBody;
import org.evladex.abacusromania.utils.Utility;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the query for a logged-out user: an empty Username and the default language "_AR".
     */
    private static final String QUERY = "Username=&ProgramCode=AbacusPalestineACP&LanguageID=_AR";

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idle() runs the work queued on the main looper during setup before the test reads the
        // loaded URL.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent withExtra(String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(key, value);
    }

    /**
     * The one-second idle lets the menu's opening animation finish, so the items exist when the
     * titles are read.
     */
    private void openMenu(MainActivity activity) {
        activity.findViewById(R.id.fabClick).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startLoadsAboutUsOrTheDataLinkPageWithTheQuery() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent from the manifest carries no extras and leads to AboutUs.
        assertEquals("http://127.0.0.1:8089/AboutUs?" + QUERY, loadedUrl(start(launcher)));
        // A dataLink extra replaces the first page. Because "Page?id=7" already has a '?', the
        // query is joined with '&'.
        assertEquals("http://127.0.0.1:8089/Page?id=7&" + QUERY, loadedUrl(start(withExtra("dataLink", "Page?id=7"))));
    }

    @Test
    public void menuOpensOverTheBlurredPageWithTheItemsOfTheLoginStateAndLoadsPages() {
        // A null intent lets Robolectric supply a default intent with no extras.
        MainActivity activity = start(null);
        openMenu(activity);
        // While the menu is open, the background view is shown and the WebView is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(Arrays.asList("About us", "Our services", "My data", "My loans", "Notifications", "Contact us", "Login", "Settings"),
                menuTitles(activity));

        // Tapping a page item loads that page and shows the WebView again.
        tapMenuItem(activity, "Contact us");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://127.0.0.1:8089/ContactUs?" + QUERY, loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());

        openMenu(activity);
        tapMenuItem(activity, "Login");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Login state is written before a new activity is built, so its menu offers Logout instead
        // of Login.
        preferences().edit().putBoolean("logIn", true).putString("userName", "demo").commit();
        MainActivity loggedIn = start(null);
        openMenu(loggedIn);
        assertTrue(menuTitles(loggedIn).contains("Logout"));
        assertFalse(menuTitles(loggedIn).contains("Login"));
        tapMenuItem(loggedIn, "My loans");
        // The stored userName "demo" appears as Username in the query.
        assertEquals("http://127.0.0.1:8089/MyLoans?Username=demo&ProgramCode=AbacusPalestineACP&LanguageID=_AR", loadedUrl(loggedIn));
    }

    @Test
    public void linksFollowTheirRulesAndDownloadsCarryTheCookie() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A tel: link opens the dialer through ACTION_DIAL, and a mailto: link opens
        // ACTION_SENDTO; the override returns true for both.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+970591234567"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // The maps link is consumed without starting an activity or changing the loaded page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.google.com/maps?q=Ramallah"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8089/AboutUs?" + QUERY, loadedUrl(activity));

        // A link to another host loads unchanged. A link to the app's server gets the query
        // appended with '&' because it already has "?x=1".
        client.shouldOverrideUrlLoading(webView, "https://example.org/page");
        assertEquals("https://example.org/page", loadedUrl(activity));
        client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8089/MyData?x=1");
        assertEquals("http://127.0.0.1:8089/MyData?x=1&" + QUERY, loadedUrl(activity));

        String file = "http://127.0.0.1:8089/files/report.pdf";
        // The cookie set for the file URL must reach the DownloadManager request as a "cookie"
        // header.
        CookieManager.getInstance().setCookie(file, "session=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloadManager).getRequest(0)).getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
    }

    @Test
    public void backClosesTheMenuThenStepsBackInHistory() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webView);
        openMenu(activity);
        // With the menu open, the first Back closes it and does not step back in history, so
        // goBack is never called.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(true);
        // With the menu closed and history available, Back calls goBack exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void logoutEndsTheSessionOnTheLogoutPage() {
        preferences().edit().putBoolean("logIn", true).putString("userName", "demo").commit();
        MainActivity activity = start(null);
        openMenu(activity);
        // Logout should clear logIn, stop BroadcastService, finish the activity and start a new
        // one that loads the Logout page.
        tapMenuItem(activity, "Logout");

        assertFalse(preferences().getBoolean("logIn", true));
        assertEquals(BroadcastService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MainActivity relaunched = start(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8089/Logout?" + QUERY, loadedUrl(relaunched));
    }

    @Test
    public void theCountdownEndsTheSessionWithTheTimeoutDialog() {
        preferences().edit().putBoolean("logIn", true).putString("userName", "demo").commit();
        MainActivity activity = start(null);
        // Creating BroadcastService and idling twenty minutes lets its countdown run out. After
        // that the session should be ended and a dialog shown.
        Robolectric.buildService(BroadcastService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));

        assertFalse(preferences().getBoolean("logIn", true));
        assertTrue(activity.isFinishing());
        MainActivity relaunched = start(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8089/Logout?" + QUERY, loadedUrl(relaunched));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void resumingTwentyMinutesAfterTheLastActivityLogsOut() {
        // This checks the boundary. At 19 minutes 59 seconds after logInTime a pause and resume
        // keep the session. At exactly 20 minutes they log out and relaunch with dataLink
        // "Logout".
        preferences().edit().putBoolean("logIn", true).putString("userName", "demo")
                .putLong("logInTime", System.currentTimeMillis() - 19 * 60_000 - 59_000).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        assertTrue(preferences().getBoolean("logIn", false));
        assertFalse(controller.get().isFinishing());

        preferences().edit().putLong("logInTime", System.currentTimeMillis() - 20 * 60_000).commit();
        controller.pause().resume();
        assertFalse(preferences().getBoolean("logIn", true));
        assertEquals("Logout", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("dataLink"));
    }

    @Test
    public void openingANotificationReportsItsMessageId() throws Exception {
        // Adding token-1 to server.tokens lets the server record clicks reported with that token.
        RestServer server = server();
        server.tokens.add("token-1");
        preferences().edit().putString("tokenNew", "token-1").commit();
        MainActivity activity = start(withExtra("message_id", "42"));
        assertEquals("http://127.0.0.1:8089/Notifications?" + QUERY, loadedUrl(activity));
        // The click is sent asynchronously and recorded as "token-1 42", so the test waits for it.
        await(() -> server.clicks.contains("token-1 42"));

        // A second client with a Gson converter sends the MessageBody form of the call. Its click
        // must be recorded in the same list.
        MessageApi json = new Retrofit.Builder().baseUrl(Utility.getUrl(activity))
                .addConverterFactory(GsonConverterFactory.create()).build().create(MessageApi.class);
        assertEquals(200, json.sendNotifClickOfUser(new MessageBody("token-1", "43")).execute().code());
        assertTrue(server.clicks.contains("token-1 43"));
    }
}
