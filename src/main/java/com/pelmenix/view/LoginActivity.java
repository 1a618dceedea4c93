/*
 * Builds the login URL from the typed email and password and runs MyTask, which fetches and parses
 * the server's JSON off the main thread. The result is handled back on the main thread: a "false"
 * success shows the message as a toast, and any other value stores the message as the token and
 * replaces this screen with MainActivity.
 */
package com.pelmenix.view;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in by email and password. On success the token is stored in the "IDvalue" prefs and
 * MainActivity opens; a refusal shows the server's message. The sign-up button opens
 * SignUpActivity.
 */
public class LoginActivity extends AppCompatActivity {

    public EditText mEmail, mPassword;
    public Button mLogin, mSignUp;
    /**
     * Hold the values typed before the last login tap.
     */
    String email, password;
    /**
     * Only set once a login succeeds.
     */
    public SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmail = findViewById(R.id.Lemail);
        mPassword = findViewById(R.id.Lpassword);
        mLogin = findViewById(R.id.Llogin);
        mSignUp = findViewById(R.id.Lsignup);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email = mEmail.getText().toString();
                password = mPassword.getText().toString();
                String urlParams;
                try {
                    // Encoding keeps an "&" in a password from splitting the parameters.
                    urlParams = URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch only satisfies the
                    // checked exception.
                    urlParams = email + "&password=" + password;
                }
                String urlAdress = "https://watchparty.example/api/login?email=" + urlParams;

                // A new task is made on each tap, because an AsyncTask can be executed only once.
                new MyTask().execute(urlAdress);
            }
        });

        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Same shape as SignUpActivity.MyTask: {success, message}, where message is the token on
     * success and the reason on refusal.
     */
    class MyTask extends AsyncTask<String, String, Wrapper> {

        /**
         * Runs off the main thread. The defaults stand when the body is not JSON. Because message
         * is read before success, a reply with only message keeps the server's message while
         * success stays "false".
         */
        protected Wrapper doInBackground(String... urlAdress) {
            Wrapper w = new Wrapper();
            HttpRequest request = HttpRequest.get(urlAdress[0]);
            w.message = "Error";
            w.success = "false";
            try {
                JSONObject mainObject = new JSONObject(request.body());
                w.message = mainObject.getString("message");
                w.success = mainObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return w;
        }

        protected void onPostExecute(Wrapper result) {
            super.onPostExecute(result);

            // Only the exact string "false" counts as a refusal; any other success value, such as
            // "true", is treated as a login.
            if (result.success.equals("false")) {
                Toast.makeText(LoginActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                // The token is stored under "token" in "IDvalue", where FragmentProfile reads it.
                mPrefs = getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("token", result.message);
                // commit writes before it returns, so the token is saved before MainActivity
                // starts.
                editor.commit();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                startActivity(intent);
                // Finishing stops Back in MainActivity from returning to this screen.
                finish();
            }
        }
    }
}
