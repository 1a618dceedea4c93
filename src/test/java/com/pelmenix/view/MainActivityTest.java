/*
 * Robolectric tests of MainActivity. They use TestSupport's helpers to sign up, start the
 * activity, and bring in a peer socket that joins a room and sends events. The tests cover the
 * drawer and its profile header, joining by id against a ban, opening a room from a link, logging
 * out, and the volume and Back keys.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.UUID;

public class MainActivityTest extends TestSupport {

    @Test
    public void startShowsDrawerWithProfileHeaderAndPublicScreen() throws Exception {
        final String nick = signUp();
        final MainActivity activity = startMain();

        Menu menu = activity.navigationView.getMenu();
        // The drawer menu has 8 items, and the first, the public screen, is checked and shown at
        // start.
        assertEquals(8, menu.size());
        assertEquals(R.id.nav_public, menu.getItem(0).getItemId());
        assertTrue(menu.getItem(0).isChecked());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublic);

        final ImageView avatar = activity.hView.findViewById(R.id.avatar);
        // The header fills in later, so the test waits for both the signed-up nick and a loaded
        // avatar drawable.
        idleUntil(() -> nick.equals(((TextView) activity.hView.findViewById(R.id.nick)).getText().toString())
                && avatar.getDrawable() != null, 10000);
    }

    @Test
    public void joinByIdOpensTheRoomUnlessThisUserIsBannedThere() throws Exception {
        signUp();
        MainActivity activity = startMain();
        String userId = userId(activity);
        // Each run gets a fresh upper-case id, "B" plus five characters of a random UUID, so runs
        // never share a room or its bans.
        String room = "B" + UUID.randomUUID().toString().substring(0, 5).toUpperCase();

        Socket peer = peer("videoroom.example", room, new ArrayList<>());
        // The peer sends "ban" with this user's id.
        say(peer, "ban", userId);
        String other = room + "X";
        idleUntil(() -> peer.connected(), 10000);

        // The id is typed in lower case, yet the ban still applies and no room opens, so the check
        // does not depend on the typed letter case.
        assertNull(joinById(activity, room.toLowerCase()));
        assertEquals("You are banned in this room", ShadowToast.getTextOfLatestToast());

        // A different id in the same run opens normally, and the typed id becomes its "id"
        // argument.
        FragmentRoom fragment = joinById(activity, other);
        assertEquals(other, fragment.getArguments().getString("id"));

        // Enter in the dialog joins, and OK after it joins again.
        assertEquals(room + "Y", joinById(activity, room + "Y", true).getArguments().getString("id"));
    }

    @Test
    public void roomLinkOpensTheRoom() throws Exception {
        signUp();
        // An ACTION_VIEW intent with a /room/ link opens that room at once, taking the last path
        // segment as its id.
        MainActivity activity = start(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://watchparty.example/room/LINK42")));
        Fragment room = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(room instanceof FragmentRoom);
        assertEquals("LINK42", FragmentRoom.roomId);

        // Back pops the room for the public screen, which is not on the back stack, so Back there
        // leaves the app. Robolectric's Activity.onBackPressed only finishes, so the pops are made
        // as the framework's onBackPressed makes them.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublic);
        assertFalse(activity.getFragmentManager().popBackStackImmediate());
        // Let the public screen's channel fetch end within this test.
        idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.fishPriceList)).getAdapter() != null, 10000);
    }

    @Test
    public void logOutClearsTheTokenAndOpensLogIn() throws Exception {
        signUp();
        MainActivity activity = startMain();
        // Calls the drawer's handler directly, as a tap on log out would.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_logout));
        // The token is overwritten with "" rather than removed; if the key were gone, the null
        // default would come back instead.
        assertEquals("", activity.mPrefs.getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysSetMusicVolumeAndBackClosesTheDrawerFirst() throws Exception {
        MainActivity activity = startMain();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 3, a single volume-up press has to raise the music stream to exactly 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, Back has to close the drawer while the activity and its public
        // screen stay in place.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> {
            // computeScroll steps the drawer's closing animation on each check.
            activity.drawer.computeScroll();
            return !activity.drawer.isDrawerOpen(GravityCompat.START);
        }, 5000);
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublic);
    }
}
