/*
 * Checks the main screens against the backend: the channel list and its toggle button, a newly
 * signed-up user's profile form, and a login that is refused before it succeeds. Each test that
 * needs MainActivity waits in main() for the room list to arrive, so that no part of that load is
 * still pending when the test acts.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends TestSupport {

    /** Binds row i of the list as the RecyclerView would and returns its view holder. */
    static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        // Builds a new holder of view type 0 and binds position i directly, so the test can read a
        // row whether or not the RecyclerView has laid it out.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, i);
        return h;
    }

    /** MainActivity once the public screen's room list has arrived (no event is left in flight). */
    static MainActivity main() throws Exception {
        MainActivity a = startMain();
        // The adapter appearing on RoomList is the sign that the room list has arrived.
        idleUntil(() -> ((RecyclerView) a.findViewById(R.id.RoomList)).getAdapter() != null, 20000);
        return a;
    }

    static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void channelListFillsFromStandIn() throws Exception {
        MainActivity a = main();
        RecyclerView list = a.findViewById(R.id.fishPriceList);
        // Two rows, one for each entry of the backend's CHANNELS. Row 1 carries the second entry's
        // title and description.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);
        RecyclerView.ViewHolder h = row(list, 1);
        assertEquals("Cinema", text(h, R.id.textFishName));
        assertEquals("Films to watch together", text(h, R.id.textType));
        assertEquals("0", text(h, R.id.textPrice));
        assertTrue(a.findViewById(R.id.magic_btn).isShown());
        // magic_btn toggles magic_layout: the first click shows it and the second hides it again.
        a.findViewById(R.id.magic_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.magic_layout).getVisibility());
        a.findViewById(R.id.magic_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.magic_layout).getVisibility());
    }

    @Test
    public void profileFormShowsStandInValues() throws Exception {
        String nick = signUp();
        MainActivity a = main();
        a.onNavigationItemSelected(a.navigationView.getMenu().findItem(R.id.nav_profile));
        idleUntil(() -> a.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentProfile, 5000);
        FragmentProfile p = (FragmentProfile) a.getFragmentManager().findFragmentById(R.id.content_frame);
        // The profile fills in after the screen opens, so the test waits for the nick and checks
        // the other fields only once it shows.
        idleUntil(() -> nick.equals(p.mNick.getText().toString()), 10000);
        assertEquals("01.01.2000", p.pDate.getText().toString());
        // Any six upper-case hex digits are accepted, so the test does not depend on which colour
        // is given.
        assertTrue(p.mNickColor.getText().toString().matches("#[0-9A-F]{6}"));
        assertTrue(((RadioButton) p.pRG.getChildAt(0)).isChecked());
        assertEquals("", p.mSocialLink.getText().toString());
    }

    @Test
    public void logInIsRefusedThenSucceeds() throws Exception {
        String nick = signUp();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        // Kept so the test can prove that the successful login writes a new token.
        String old = prefs.getString("token", "");
        LoginActivity a = start(LoginActivity.class, null);
        a.mSignUp.performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.mEmail.setText(nick + "@mail.example");
        // signUp() registered this e-mail with the password "secret", so this attempt must fail
        // and leave the screen open.
        a.mPassword.setText("wrong");
        a.mLogin.performClick();
        idleUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(a.isFinishing());

        a.mPassword.setText("secret");
        a.mLogin.performClick();
        idleUntil(a::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The token from the login must differ from the one signUp() stored and must not be empty.
        assertNotEquals(old, prefs.getString("token", ""));
        assertFalse(prefs.getString("token", "").isEmpty());
    }
}
