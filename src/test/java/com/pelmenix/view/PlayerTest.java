/*
 * Robolectric tests of the room's video players. A peer socket joins the room, records what it
 * hears into heard, and sends setVideo events. The tests wait for the fragment in R.id.player to
 * be the expected player type with its stream link found. They check the resolved link, the seek
 * position and play state, a master's setMasterVideo broadcast, the fallback link and the
 * not-supported player.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerTest extends TestSupport {
    /**
     * Copy-on-write, so the test can stream over the list while messages are being added to it.
     */
    final List<JSONObject> heard = new CopyOnWriteArrayList<>();
    MainActivity a;

    Fragment player() {
        return a.getFragmentManager().findFragmentById(R.id.player);
    }

    /** The VideoView of the shown player of this type, once its stream link is found. */
    VideoView video(Class<?> type) throws Exception {
        // link is set only in play, after the link task ends, so the test waits for both the
        // player type and the link.
        idleUntil(() -> type.isInstance(player()) && ((FragmentPlayerVideo) player()).link != null, 10000);
        return ((FragmentPlayerVideo) player()).videoView;
    }

    /** Whether a setMasterVideo with this state and time (seconds) reached the peer. */
    boolean broadcast(String state, int time) {
        // time is in whole seconds: a seek to 7000 ms is heard as 7.
        return heard.stream().anyMatch(m -> m.optString("type").equals("setMasterVideo")
                && m.optJSONObject("message").optString("state").equals(state)
                && m.optJSONObject("message").optInt("time") == time);
    }

    /** A peer in the room, then this user joining it by id; returns the peer. */
    Socket joined(String room) throws Exception {
        Socket peer = peer("videoroom.example", room, heard);
        idleUntil(peer::connected, 10000);
        a = startMain();
        FragmentRoom f = joinById(a, room);
        // The join is complete once the chat shows a Users line that names the peer.
        idleUntil(() -> chat(f.chatArrayAdapter).stream().anyMatch(m -> m.startsWith("Users") && m.contains("peer")), 10000);
        return peer;
    }

    void setVideo(Socket peer, String type, String id) throws Exception {
        // In FragmentPlayerVideo, state "1" and time 3 become a start at 3000 ms. From position 0
        // the 3000 ms gap is over 2000, so sync seeks.
        say(peer, "setVideo", new JSONObject().put("type", type).put("videoId", id).put("state", "1").put("time", 3));
    }

    @Test
    public void masterPlaysDirectLinkAndBroadcastsItsPlayer() throws Exception {
        peer("videoroom.example", "PLAYDIRECT", heard);
        a = startMain();
        Bundle b = new Bundle();
        b.putString("id", "PLAYDIRECT");
        b.putString("type", "direct");
        // Sources travel Base64-encoded, in the form Pelmenix.encodeBase64 produces.
        b.putString("src", Pelmenix.encodeBase64("https://files.example/clip"));
        b.putBoolean("master", true);
        // Opened as master, so this user's player state goes out to the room.
        a.setFragmentRoom(b, "PLAYDIRECT");
        VideoView v = video(FragmentPlayerDirect.class);
        // The direct source resolves to a different media URL, which the link task finds.
        assertEquals("https://videohub.example/media/direct/clip.mp4", shadowOf(v).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        // Playing from the start is announced with state "1" and time 0.
        idleUntil(() -> broadcast("1", 0), 10000);

        v.seekTo(7000);
        v.pause();
        // After a seek to 7000 ms and a pause, the broadcast carries state "2" and time 7.
        idleUntil(() -> broadcast("2", 7), 10000);
    }

    @Test
    public void directLinkWithoutRedirectOrNotALinkPlaysTheFallback() throws Exception {
        Socket peer = joined("PLAYPLAIN");
        setVideo(peer, "direct", Pelmenix.encodeBase64("https://videohub.example/media/direct/plain.mp4"));
        // A direct link that doesn't redirect falls back to the small clip.
        assertEquals("https://videohub.example/trash/small.mp4", shadowOf(video(FragmentPlayerDirect.class)).getVideoPath());

        // A source that is not Base64 at all, because it contains a space, also ends on the
        // fallback.
        setVideo(peer, "direct", "no link");
        // initVideo clears link for a new source, so waiting for this src with a link set sees the
        // new result rather than the old one.
        idleUntil(() -> "no link".equals(((FragmentPlayerVideo) player()).src) && ((FragmentPlayerVideo) player()).link != null, 10000);
        assertEquals("https://videohub.example/trash/small.mp4", ((FragmentPlayerVideo) player()).link);
    }

    @Test
    public void setVideoOfTypeOkSwitchesToOkPlayer() throws Exception {
        setVideo(joined("PLAYOK"), "ok", "12345");
        VideoView v = video(FragmentPlayerOk.class);
        assertEquals("https://videohub.example/media/ok/12345/720.mp4", shadowOf(v).getVideoPath());
        // The peer's time of 3 seconds becomes a VideoView position of 3000.
        assertEquals(3000, v.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
    }

    @Test
    public void unknownTypeShowsNotSupported() throws Exception {
        // A twitch video gets a FragmentPlayerNotSupport, whose view is its TextView.
        setVideo(joined("PLAYNONE"), "twitch", "abc");
        idleUntil(() -> player() instanceof FragmentPlayerNotSupport, 10000);
        assertEquals(a.getString(R.string.player_not_supported), ((TextView) player().getView()).getText().toString());
    }
}
