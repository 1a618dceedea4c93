package com.pelmenix.view;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class PlayerTest extends TestSupport {
    static final String USER = "{nick:'other',avatar:'',color:'000'}";
    final List<Object> got = new CopyOnWriteArrayList<>();
    Socket other;
    MainActivity a;

    /** Another client joins the room and collects what reaches it; then the app opens the room. */
    void openRoom(String room, String type, String src, boolean master) throws Exception {
        IO.Options o = new IO.Options();
        o.forceNew = true;
        other = IO.socket("https://videoroom.example:2053", o);
        CountDownLatch joined = new CountDownLatch(1);
        other.on("usersInRoom", x -> joined.countDown());
        other.on("userConnected", x -> got.add(x[0]));
        other.on("chat", x -> got.add(x[0]));
        JSONObject user = new JSONObject(USER);
        other.on(Socket.EVENT_CONNECT, x -> other.emit("joinRoom", room, user));
        other.connect();
        assertTrue(joined.await(10, SECONDS));
        a = startMain();
        Bundle b = new Bundle();
        b.putString("id", room);
        b.putString("type", type);
        b.putString("src", src);
        b.putBoolean("master", master);
        a.setFragmentRoom(b, room);
        idleUntil(() -> !got.isEmpty(), 10000);
    }

    @After
    public void leave() {
        if (other != null)
            other.disconnect();
    }

    Fragment player() {
        return a.getFragmentManager().findFragmentById(R.id.player);
    }

    ShadowVideoView video(Class<?> type) throws Exception {
        idleUntil(() -> type.isInstance(player()) && ((FragmentPlayerVideo) player()).link != null, 10000);
        return shadowOf(((FragmentPlayerVideo) player()).videoView);
    }

    /** Whether a setMasterVideo with this state and time in seconds reached the other client. */
    boolean broadcast(String state, int time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Object o : got) {
            JSONObject m = ((JSONObject) o).optJSONObject("message");
            if (m != null && m.optString("state").equals(state) && m.optInt("time", -1) == time)
                return true;
        }
        return false;
    }

    void setVideo(String type, String id) throws Exception {
        other.emit("send", new JSONObject().put("type", "setVideo").put("user", new JSONObject(USER))
                .put("message", new JSONObject().put("type", type).put("videoId", id).put("state", "1").put("time", 3)));
    }

    @Test
    public void masterPlaysDirectLinkAndBroadcastsItsPlayer() throws Exception {
        openRoom("PLAYDIRECT", "direct", Pelmenix.encodeBase64("https://files.example/clip"), true);
        ShadowVideoView v = video(FragmentPlayerDirect.class);
        assertEquals("https://videohub.example/media/direct/clip.mp4", v.getVideoPath());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        idleUntil(() -> broadcast("1", 0), 10000);

        ((FragmentPlayerVideo) player()).videoView.seekTo(7000);
        ((FragmentPlayerVideo) player()).videoView.pause();
        idleUntil(() -> broadcast("2", 7), 10000);
    }

    @Test
    public void setVideoOfTypeOkSwitchesToOkPlayer() throws Exception {
        openRoom("PLAYOK", "youtube", "ytCats00001", false);
        setVideo("ok", "12345");
        ShadowVideoView v = video(FragmentPlayerOk.class);
        assertEquals("https://videohub.example/media/ok/12345/720.mp4", v.getVideoPath());
        assertEquals(3000, ((FragmentPlayerVideo) player()).GetTime());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void unknownTypeShowsNotSupported() throws Exception {
        openRoom("PLAYNONE", "youtube", "ytCats00001", false);
        setVideo("twitch", "abc");
        idleUntil(() -> player() instanceof FragmentPlayerNotSupport, 10000);
        assertEquals(a.getString(R.string.player_not_supported), ((TextView) player().getView()).getText().toString());
    }
}
