/*
 * Robolectric tests of SettingsActivity. They check that a language choice reaches the query
 * MainActivity builds, and that the password change works for a logged-in user against the
 * RestServer from TestSupport.
 */
package org.evladex.abacusromania;

import static org.evladex.abacusromania.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theChosenLanguageIsSentAsLanguageId() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The user is logged out here, so the password section is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.layoutPassword).getVisibility());
        ((RadioButton) settings.findViewById(R.id.rbEnglish)).setChecked(true);

        // Checking English saved "_EN" at once, so the next MainActivity sends LanguageID=_EN.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://127.0.0.1:8089/AboutUs?Username=&ProgramCode=AbacusPalestineACP&LanguageID=_EN", loadedUrl(activity));
    }

    @Test
    public void aLoggedInUserChangesThePassword() throws Exception {
        RestServer server = server();
        // The server accepts the change only when the old password matches the one stored for
        // "ahmad".
        server.users.put("ahmad", "ahmad123");
        preferences().edit().putBoolean("logIn", true).putString("userName", "ahmad").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The empty old password is rejected locally with a toast, before any request is made.
        change(settings, "", "new-secret");
        assertEquals("Please enter the old and the new password", ShadowToast.getTextOfLatestToast());
        change(settings, "wrong", "new-secret");
        await(() -> "Password not changed".equals(ShadowToast.getTextOfLatestToast()));
        change(settings, "ahmad123", "new-secret");
        await(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new-secret", server.users.get("ahmad"));
        // Only the wrong-password and correct-password attempts reached the server, which gives
        // two calls.
        assertEquals(2, server.calls.size());
    }

    /**
     * The same activity is reused each time; the fields are overwritten and the button tapped
     * again.
     */
    private void change(SettingsActivity settings, String oldPassword, String newPassword) {
        ((EditText) settings.findViewById(R.id.etOldPassword)).setText(oldPassword);
        ((EditText) settings.findViewById(R.id.etNewPassword)).setText(newPassword);
        settings.findViewById(R.id.btnChangePassword).performClick();
    }
}
