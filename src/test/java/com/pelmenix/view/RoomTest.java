/*
 * Drives a room end to end against the socket.io server. A scripted peer socket and this app's
 * FragmentRoom exchange chat, stickers and join and leave notices, and then the peer kicks this
 * user back to the public screen. Every wait goes through idleUntil, which also runs the main
 * looper so that socket events reach the UI.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomTest extends TestSupport {

    @Test
    public void roomChatsBothWaysUntilThisUserIsKicked() throws Exception {
        String nick = signUp();
        MainActivity activity = startMain();
        String userId = userId(activity);
        // A fresh random id on each run, because the server keeps rooms and their history in
        // static maps for the whole JVM.
        String room = "R" + UUID.randomUUID().toString().substring(0, 5).toUpperCase();

        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        Socket peer = peer("videoroom.example", room, heard);
        // This is sent before the app joins. The server keeps chat messages in the room history,
        // capped at 100, and sends that history to each client as it joins.
        say(peer, "chat", "said before");
        idleUntil(() -> peer.connected(), 10000);

        final FragmentRoom fragment = joinById(activity, room);
        idleUntil(() -> chat(fragment.chatArrayAdapter).contains("said before"), 10000);
        List<String> shown = chat(fragment.chatArrayAdapter);
        assertEquals("Room id: " + room, shown.get(0));
        // The user list must name both the peer, which joined with the PEER object, and this user.
        idleUntil(() -> chat(fragment.chatArrayAdapter).stream().anyMatch(m -> m.startsWith("Users in the session: ")
                && m.contains("peer") && m.contains(nick)), 10000);

        say(peer, "chat", "hello room");
        // The sticker fields f, i and e build the image address: f=cats, i=7 and e=png give
        // .../stickers/cats/7.png.
        say(peer, "sticker", new JSONObject().put("f", "cats").put("i", "7").put("e", "png"));
        idleUntil(() -> chat(fragment.chatArrayAdapter).contains("https://videoroom.example/stickers/cats/7.png"), 10000);
        // The sticker was sent last, so it is the adapter's last item.
        ChatMessage sticker = fragment.chatArrayAdapter.getItem(fragment.chatArrayAdapter.getCount() - 1);
        assertTrue(sticker.isGif);
        assertEquals("peer", sticker.nick);
        assertTrue(chat(fragment.chatArrayAdapter).contains("hello room"));

        fragment.mMessage.setText("hello peer");
        fragment.mSend.performClick();
        // The server relays a send to everyone in the room except its sender, so heard fills only
        // with messages from the app.
        idleUntil(() -> heard.stream().anyMatch(m -> "hello peer".equals(m.optString("message"))), 10000);
        assertEquals("", fragment.mMessage.getText().toString());

        // Only this second participant's join and disconnect matter, and the server announces each
        // of them to the room.
        Socket other = peer("videoroom.example", room, new CopyOnWriteArrayList<>());
        idleUntil(() -> chat(fragment.chatArrayAdapter).contains("<font color=green>joined the room</font>"), 10000);
        other.disconnect();
        idleUntil(() -> chat(fragment.chatArrayAdapter).contains("<font color=red>left the room</font>"), 10000);

        // A copy, so that the activity's own configuration object is left unchanged.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        fragment.onConfigurationChanged(landscape);
        assertEquals(View.GONE, fragment.WrapLi.getVisibility());

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.share_room));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String invitation = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invitation.endsWith("\nhttps://watchparty.example/room/" + room));

        // The kick carries this user's id as it was read from prefs.
        say(peer, "kick", userId);
        idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublic, 10000);
        assertEquals("You were kicked from the room", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithoutARoomAsksForOne() throws Exception {
        MainActivity activity = startMain();
        // No room has been joined, so share_room must start nothing.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.share_room));
        assertEquals("Open a room first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
