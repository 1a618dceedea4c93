/*
 * Walks the sign-up form through three attempts. Short values are marked and refused with a toast.
 * A unique nick and e-mail then sign up, finish the screen, open MainActivity and store a token. A
 * second sign-up with the same e-mail is refused while the screen stays open.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class SignUpTest extends TestSupport {

    @Test
    public void signUpMarksShortFieldsShowsRefusalAndStoresTheToken() throws Exception {
        SignUpActivity activity = start(SignUpActivity.class, null);
        // This nick and e-mail are expected to be marked as errors, while the padded password is
        // expected to pass.
        activity.mNick.setText("abc");
        activity.mEmail.setText("a@b.cd");
        activity.mPassword.setText("  secret  ");
        activity.mSignUp.performClick();
        assertEquals("Correct the mistakes", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.mNick.getError());
        assertNotNull(activity.mEmail.getError());
        assertNull(activity.mPassword.getError());

        // A random nick keeps the e-mail new to the backend, whose accounts last for the whole
        // run.
        String nick = "new" + UUID.randomUUID().toString().substring(0, 6);
        activity.mNick.setText(nick);
        activity.mEmail.setText(nick + "@mail.example");
        // The password field still holds "  secret  " from the first attempt.
        activity.mSignUp.performClick();
        idleUntil(activity::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("token", "").isEmpty());

        SignUpActivity again = start(SignUpActivity.class, null);
        again.mNick.setText(nick);
        again.mEmail.setText(nick + "@mail.example");
        again.mPassword.setText("other");
        again.mSignUp.performClick();
        idleUntil(() -> "This e-mail is already registered".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(!again.isFinishing());
    }
}
