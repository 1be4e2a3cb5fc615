/*
 * Signs the user in from a username and password form and, once the server accepts, opens a
 * logged-in session. login() checks the fields, then posts them with the stored push token and
 * fixed program values through Retrofit. Because the callback executor is the main executor, the
 * callbacks run on the UI thread and can show toasts and start activities directly. On success the
 * reply handler writes the session keys to the "preferences" store, starts BroadcastService and
 * replaces MainActivity with a fresh instance.
 */
package org.evladex.abacusromania;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Date;

import okhttp3.ResponseBody;

import org.evladex.abacusromania.restAPI.LoginApi;
import org.evladex.abacusromania.restAPI.LoginBody;
import org.evladex.abacusromania.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Logs the user in against ClientLogin; on success the session starts and the main screen is
 * rebuilt for the logged-in user.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(view -> login());
    }

    /**
     * The empty check runs before any network work, so a blank field shows a toast and sends
     * nothing. Only the username is trimmed; the password is used exactly as typed.
     */
    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Utility.showToast(this, "Please enter username and password", Toast.LENGTH_SHORT);
            return;
        }

        String AppUsername = "<APP_USERNAME>";
        String AppPassword = "<APP_PASSWORD>";
        String PrgCode = "AbacusPalestineACP";
        // The token is the stored tokenNew value, which is null when no token has been saved. The
        // arguments must stay in the order of LoginBody's constructor.
        LoginBody loginBody = new LoginBody(username, password, Utility.getMyTokenNew(this), "0", PrgCode, AppUsername, AppPassword);

        // A new client is built on every attempt. Its base URL comes from the rest_url string
        // resource, which must end with '/'.
        LoginApi loginApi = new Retrofit.Builder()
                .baseUrl(Utility.getUrl(this))
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LoginApi.class);
        loginApi.loginUser(loginBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isActionOK needs both HTTP 200 and ActionStatus "OK". Any other reply, including
                // a server error, is shown as bad credentials, and the stored session is left
                // unchanged.
                if (!Utility.isActionOK(response)) {
                    Utility.showToast(LoginActivity.this, "Wrong username or password", Toast.LENGTH_LONG);
                    return;
                }
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // MainActivity sees logIn and userName as soon as it starts. logInTime is the
                // current time in epoch milliseconds.
                getSharedPreferences("preferences", MODE_PRIVATE).edit()
                        .putBoolean("logIn", true)
                        .putString("userName", username)
                        .putLong("logInTime", new Date().getTime())
                        .apply();
                startService(new Intent(LoginActivity.this, BroadcastService.class));
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // With CLEAR_TOP alone, an existing MainActivity in the task and everything above
                // it are finished. A new instance is then created, and it reads the new login
                // state.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing removes the form from the back stack, so Back from the main screen
                // does not return to it.
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This is reached on transport errors such as no connection, not on a rejected
                // login.
                Utility.showToast(LoginActivity.this, "Login failed: " + t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }
}
