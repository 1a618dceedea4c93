package com.pelmenix.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the screen tests: brings up the backend stand-in outside Robolectric's sandbox, starts
 * activities as Android does and closes them after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static final List<Socket> peers = new ArrayList<>();

    @Before
    public void bringUpBackend() throws Exception {
        startBackend();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        started.clear();
        for (Socket peer : peers) {
            peer.disconnect();
        }
        peers.clear();
    }

    static void startBackend() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("com.pelmenix.standin.Backend").getMethod("start").invoke(null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Signs a new user up on the stand-in and stores the token as the app does; returns the nick. */
    static String signUp() throws Exception {
        String nick = "user" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject answer = new JSONObject(HttpRequest.get("https://watchparty.example/api/signup?email="
                + nick + "%40mail.example&password=secret&nick=" + nick).body());
        RuntimeEnvironment.getApplication().getSharedPreferences("IDvalue", Context.MODE_PRIVATE).edit()
                .putString("token", answer.getString("message")).commit();
        return nick;
    }

    /** The user's id, once MyTask has loaded the profile into prefs. */
    static String userId(MainActivity activity) throws InterruptedException {
        idleUntil(() -> !activity.mPrefs.getString("userId", "").isEmpty(), 10000);
        return activity.mPrefs.getString("userId", "");
    }

    /** Joins a room the way a user does: nav_direct, the id typed into the dialog, OK. */
    static FragmentRoom joinById(MainActivity activity, String room) throws InterruptedException {
        return joinById(activity, room, false);
    }

    /** As above; with enterFirst, the keyboard's Enter comes before OK, and both join. */
    static FragmentRoom joinById(MainActivity activity, String room, boolean enterFirst) throws InterruptedException {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_direct));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText id = dialog.findViewById(R.id.direct_id);
        id.setText(room);
        if (enterFirst)
            id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentRoom) activity.getFragmentManager().findFragmentByTag("Room");
    }

    /** A second participant on a socket.io host: joins the room and keeps what "chat" brings it. */
    static Socket peer(String host, final String room, final List<JSONObject> heard) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        final Socket socket = IO.socket("https://" + host + ":2053", options);
        socket.on(Socket.EVENT_CONNECT, args -> {
            socket.emit("joinserver", PEER);
            socket.emit("joinRoom", room, PEER);
        });
        socket.on("chat", args -> heard.add((JSONObject) args[0]));
        socket.connect();
        peers.add(socket);
        return socket;
    }

    static final JSONObject PEER = new JSONObject();

    static {
        try {
            PEER.put("nick", "peer").put("avatar", "").put("color", "#00aa00").put("userId", "peer-id");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static void say(Socket peer, String type, Object message) throws JSONException {
        peer.emit("send", new JSONObject().put("type", type).put("message", message).put("user", PEER));
    }

    /** The texts that a chat list shows, in order. */
    static List<String> chat(ChatArrayAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).message);
        }
        return texts;
    }

    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The clock moves too, for delayed posts such as Picasso's batched results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
