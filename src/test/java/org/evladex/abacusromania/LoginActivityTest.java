/*
 * Robolectric tests of the login screen against the RestServer returned by TestSupport's server().
 * logIn() fills the fields and taps the button. The tests then wait for the asynchronous reply and
 * check the stored session keys, the started service and activity, and the URL the next
 * MainActivity loads.
 */
package org.evladex.abacusromania;

import static org.evladex.abacusromania.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private RestServer server;

    @Before
    public void setUp() throws Exception {
        // A server is set up before each test, so server.calls holds only that test's requests.
        server = server();
    }

    /**
     * Each call builds a fresh activity. The tap only enqueues the request, so callers must wait
     * for its result.
     */
    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsStartTheSessionAndTheMainScreenCarriesTheUser() throws Exception {
        // commit() writes synchronously, so the token is stored before login() reads it for
        // LoginBody.
        preferences().edit().putString("tokenNew", "token-1").commit();
        LoginActivity activity = logIn("demo", "demo123");
        // finish() is the last step of a successful reply, so once isFinishing() is true the
        // preferences and the started intents are all in place.
        await(activity::isFinishing);

        assertTrue(preferences().getBoolean("logIn", false));
        assertEquals("demo", preferences().getString("userName", null));
        assertTrue(preferences().getLong("logInTime", 0) > 0);
        assertEquals(BroadcastService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The Username comes from the userName the login stored, and LanguageID shows the default
        // "_AR".
        assertEquals("http://127.0.0.1:8089/AboutUs?Username=demo&ProgramCode=AbacusPalestineACP&LanguageID=_AR", loadedUrl(mainActivity));
    }

    @Test
    public void anEmptyFieldOrBadCredentialsAreRefused() throws Exception {
        logIn("demo", "");
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
        // The empty password stopped the attempt before any request reached the server.
        assertTrue(server.calls.isEmpty());

        LoginActivity activity = logIn("demo", "wrong");
        // The rejection arrives asynchronously, so the test waits for the toast instead of reading
        // it at once.
        await(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferences().getBoolean("logIn", false));
        assertFalse(activity.isFinishing());
    }
}
