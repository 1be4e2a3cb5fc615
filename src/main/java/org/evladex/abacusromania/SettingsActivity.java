/*
 * Stores the page language and, for a logged-in user, changes the password on the server. The
 * language radio group reads and writes the "language" preference ("_EN" or "_AR", default "_AR").
 * The tests show that value sent as LanguageID in the pages MainActivity loads. The password
 * section is shown only while logIn is true. Its button posts the stored userName with the old and
 * new passwords and reports the outcome in a toast.
 */
package org.evladex.abacusromania;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import okhttp3.ResponseBody;

import org.evladex.abacusromania.restAPI.ChangePasswordApi;
import org.evladex.abacusromania.restAPI.ChangePasswordBody;
import org.evladex.abacusromania.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The page language, sent as LanguageID, and for a logged-in user the password change.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * This is shared by the language listener and changePassword(), so both read and write the
     * same "preferences" file as the rest of the app.
     */
    private SharedPreferences preferences;
    private EditText etOldPassword;
    private EditText etNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        RadioGroup rgLanguage = findViewById(R.id.rgLanguage);
        // Any stored value other than "_EN", including the default "_AR", selects Arabic.
        rgLanguage.check("_EN".equals(preferences.getString("language", "_AR")) ? R.id.rbEnglish : R.id.rbArabic);
        // Each change is saved at once with apply(); there is no separate save step.
        rgLanguage.setOnCheckedChangeListener((group, checkedId) ->
                preferences.edit().putString("language", checkedId == R.id.rbEnglish ? "_EN" : "_AR").apply());

        // Visibility is decided once in onCreate, so a change in login state shows only after the
        // activity is recreated.
        findViewById(R.id.layoutPassword).setVisibility(Utility.isUserLogged(this) ? View.VISIBLE : View.GONE);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        findViewById(R.id.btnChangePassword).setOnClickListener(view -> changePassword());
    }

    /**
     * Both fields are required, and neither is trimmed, so a password of spaces is accepted.
     */
    private void changePassword() {
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            Utility.showToast(this, "Please enter the old and the new password", Toast.LENGTH_SHORT);
            return;
        }

        String AppUsername = "<APP_USERNAME>";
        String AppPassword = "<APP_PASSWORD>";
        String PrgCode = "AbacusPalestineACP";
        // The userName falls back to "" if none was stored. The argument order must match
        // ChangePasswordBody's constructor.
        ChangePasswordBody changePasswordBody = new ChangePasswordBody(PrgCode, preferences.getString("userName", ""),
                oldPassword, newPassword, AppUsername, AppPassword);

        // The main executor delivers onResponse and onFailure on the UI thread, where the toasts
        // are shown.
        ChangePasswordApi changePasswordApi = new Retrofit.Builder()
                .baseUrl(Utility.getUrl(this))
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ChangePasswordApi.class);
        changePasswordApi.changePassword(changePasswordBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The entered fields are not cleared and nothing is stored locally, whether the
                // server accepts the change or not.
                Utility.showToast(SettingsActivity.this, Utility.isActionOK(response)
                        ? "Password changed" : "Password not changed", Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This handles transport failures. The exception message is appended to the toast
                // as it is.
                Utility.showToast(SettingsActivity.this, "Password not changed: " + t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }
}
