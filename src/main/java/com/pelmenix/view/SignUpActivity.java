/*
 * Registration screen. It checks the lengths of nick, email and password on the device, then sends
 * them as query parameters of a GET request through its inner MyTask. On success it saves the
 * returned token in "IDvalue" and moves to MainActivity. The server's "message" carries either an
 * error text or the token, and "success" says which.
 */
package com.pelmenix.view;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    public EditText mNick, mEmail, mPassword;
    public Button mSignUp;
    public String token;
    String nick, email, password;
    public SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        ScrollView sv = findViewById(R.id.sv);

        // The scroll view's background fades from black to white over 1000 ms.
        final ColorDrawable[] color = {new ColorDrawable(Color.BLACK), new ColorDrawable(Color.WHITE)};
        final TransitionDrawable trans = new TransitionDrawable(color);

        sv.setBackground(trans);
        trans.startTransition(1000);

        mNick = findViewById(R.id.Snick);
        mEmail = findViewById(R.id.Semail);
        mPassword = findViewById(R.id.Spassword);
        mSignUp = findViewById(R.id.Ssignup);

        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nick = mNick.getText().toString();
                email = mEmail.getText().toString();
                password = mPassword.getText().toString();
                int ErrorSingUp = 0;

                if (nick.trim().length() < 4) {
                    ErrorSingUp++;
                    mNick.setError(getResources().getString(R.string.too_short));
                }

                if (password.trim().length() < 4) {
                    ErrorSingUp++;
                    mPassword.setError(getResources().getString(R.string.too_short));
                }

                if (email.trim().length() < 7) {
                    ErrorSingUp++;
                    mEmail.setError(getResources().getString(R.string.too_short));
                }

                if (ErrorSingUp > 0) {
                    Toast.makeText(SignUpActivity.this, getResources().getString(R.string.correct_the_mistakes), Toast.LENGTH_LONG).show();
                } else {
                    String urlParams;
                    try {
                        urlParams = URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                                + "&nick=" + URLEncoder.encode(nick, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // If encoding throws, the raw values are joined without encoding.
                        urlParams = email + "&password=" + password + "&nick=" + nick;
                    }
                    String urlAdress = "https://watchparty.example/api/signup?email=" + urlParams;

                    // A new task is created on each tap, because an AsyncTask instance executes
                    // only once.
                    new MyTask().execute(urlAdress);
                }
            }
        });
    }

    /**
     * This inner class is separate from com.pelmenix.view.MyTask and shadows it inside this
     * activity.
     */
    class MyTask extends AsyncTask<String, String, Wrapper> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Wrapper doInBackground(String... urlAdress) {
            Wrapper w = new Wrapper();
            HttpRequest request = HttpRequest.get(urlAdress[0]);

            // These defaults mean a body that is not JSON, or lacks the keys, ends as "false" with
            // the toast text "Error".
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

            if (result.success.equals("false")) {
                Toast.makeText(SignUpActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                // работать с токеном нужно в главном активити, тут только получить его и записать в преф
                mPrefs = getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                // When "success" is anything but "false", "message" holds the token, stored under
                // the key MainActivity reads.
                editor.putString("token", result.message);
                editor.commit();

                Intent intent = new Intent(SignUpActivity.this, MainActivity.class);

                startActivity(intent);
                // finish removes the sign-up screen, so Back from MainActivity does not return to
                // it.
                finish();

            }

        }
    }
}
