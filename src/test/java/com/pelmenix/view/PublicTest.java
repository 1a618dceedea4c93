/*
 * Robolectric tests of the public screens: the room grid built from room-list events, the public
 * chat in room e2, and the search screen that creates a session. createSession makes a session
 * through the HTTP API for a given player type and title and returns its room id. Peer sockets act
 * as the other users in a room, sending events and recording what reaches them.
 */
package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublicTest extends TestSupport {

    static String createSession(String type, String title) throws Exception {
        // The title is URL-encoded so the "&" in "Наш фильм & co" stays part of it; the image URL
        // is already written in encoded form.
        return new JSONObject(HttpRequest.get("https://videohub.example/api/createsessionmobile?type=" + type
                + "&title=" + URLEncoder.encode(title, "UTF-8") + "&source=abc&image=https%3A%2F%2Fvideohub.example%2Fimg%2Fa.png&deviceId=d").body()).getString("room");
    }

    @Test
    public void roomGridLeavesOutPublicChatAndUnknownPlayersCountsUsersAndOpensTappedRoom() throws Exception {
        // One session uses a player type the grid shows; the twitch one must be left out.
        String shown = createSession("youtube", "Наш фильм & co");
        String unknown = createSession("twitch", "Film");
        // The peer in the first room makes that room's user count 1.
        Socket peer = peer("videoroom.example", shown, new CopyOnWriteArrayList<>());
        idleUntil(() -> peer.connected(), 10000);

        MainActivity activity = startMain();
        RecyclerView grid = activity.findViewById(R.id.RoomList);
        // The grid gets its adapter only once the room list arrives.
        idleUntil(() -> grid.getAdapter() != null, 20000);
        Map<String, Integer> counts = new HashMap<>();
        List<DataFish> rooms = ((AdapterFish) grid.getAdapter()).data;
        int at = -1;
        for (int i = 0; i < rooms.size(); i++) {
            // Counts are keyed by subtitle, which holds the room id.
            counts.put(rooms.get(i).subtitle, rooms.get(i).count);
            if (rooms.get(i).subtitle.equals(shown)) at = i;
        }
        assertEquals(Integer.valueOf(1), counts.get(shown));
        assertFalse(counts.containsKey(unknown));
        // "e2" is the public chat's room, and the grid leaves it out as well.
        assertFalse(counts.containsKey("e2"));

        RecyclerView.ViewHolder h = ScreensTest.row(grid, at);
        // The title arrives intact, Cyrillic letters and "&" included.
        assertEquals("Наш фильм & co", ScreensTest.text(h, R.id.textFishName));
        // Clicking the row opens the room whose id is in the row's subtitle.
        h.itemView.performClick();
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("Room") != null, 10000);
        Fragment room = activity.getFragmentManager().findFragmentByTag("Room");
        assertTrue(room instanceof FragmentRoom);
        assertEquals(shown, room.getArguments().getString("id"));
        // The room joined (its users notice shown); let its history event land before teardown.
        idleUntil(() -> ((FragmentRoom) room).chatArrayAdapter.getCount() > 0, 10000);
        long t = System.currentTimeMillis();
        idleUntil(() -> System.currentTimeMillis() > t + 500, 2000);
    }

    @Test
    public void roomListDropsEntriesWithoutNameOrVideoAndListsRoomsWithoutFlags() throws Exception {
        MainActivity activity = startMain();
        RecyclerView grid = activity.findViewById(R.id.RoomList);
        idleUntil(() -> grid.getAdapter() != null, 20000);
        // The listener is a private field, so it is reached by reflection and called directly with
        // a crafted list.
        Field listener = FragmentPublic.class.getDeclaredField("onlistofroomsmobile");
        listener.setAccessible(true);
        ((Emitter.Listener) listener.get(activity.getFragmentManager().findFragmentById(R.id.content_frame))).call(new JSONArray(
                "[\"junk\", {\"video\": {\"type\": \"youtube\"}}, {\"name\": \"NOVIDEO\"}, {\"name\": \"NOFLAGS\", \"video\": {\"type\": \"youtube\"}}]"));
        // The adapter is read straight after the call with no wait, so the listener replaced it
        // during the call.
        List<DataFish> rooms = ((AdapterFish) grid.getAdapter()).data;
        // A non-object, an entry without a name and an entry without a video are all dropped; the
        // entry with both, though it has no flags, stays.
        assertEquals(1, rooms.size());
        assertEquals("NOFLAGS", rooms.get(0).subtitle);
    }

    @Test
    public void publicChatShowsHistoryChatStickersAndRoomLinksAndSends() throws Exception {
        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        Socket peer = peer("service.example", "e2", heard);
        // Sent before the user opens the chat, so it has to come back as history.
        say(peer, "chat", "public before");
        idleUntil(() -> peer.connected(), 10000);

        MainActivity activity = startMain();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_public_chat));
        idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublicChat, 5000);
        FragmentPublicChat chat = (FragmentPublicChat) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        idleUntil(() -> chat(chat.chatArrayAdapter).contains("public before"), 10000);

        // A sticker's f, i and e become the image URL stickers/dogs/2.gif.
        say(peer, "sticker", new JSONObject().put("f", "dogs").put("i", "2").put("e", "gif"));
        // A myroom link shows up as a green "My room" anchor.
        say(peer, "myroom", "https://watchparty.example/room/MINE1");
        idleUntil(() -> chat(chat.chatArrayAdapter).contains(
                "<a color=green href=\"https://watchparty.example/room/MINE1\">My room</a>"), 10000);
        assertTrue(chat(chat.chatArrayAdapter).contains("https://service.example/stickers/dogs/2.gif"));

        // Blank text sends nothing: only the next two messages reach the peer, in order.
        chat.mMessage.setText("   ");
        chat.mSend.performClick();
        chat.mMessage.setText("by button");
        chat.mSend.performClick();
        chat.mMessage.setText("by keyboard");
        // The keyboard action is the field's own IME action, so pressing Enter sends just as the
        // button does.
        chat.mMessage.onEditorAction(chat.mMessage.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idleUntil(() -> heard.size() == 2, 10000);
        assertEquals("by button", heard.get(0).getString("message"));
        assertEquals("by keyboard", heard.get(1).getString("message"));

        ListView list = chat.listView;
        long now = SystemClock.uptimeMillis();
        // A rightward drag across the list, from x 10 to 400, has to open the drawer.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 100, 0));
        idleUntil(() -> {
            activity.drawer.computeScroll();
            return activity.drawer.isDrawerOpen(GravityCompat.START);
        }, 5000);
    }

    @Test
    public void searchCreatesASessionAndOpensItsRoomAsMaster() throws Exception {
        MainActivity activity = startMain();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_create));
        idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentSearchVideo, 5000);
        FragmentSearchVideo search = (FragmentSearchVideo) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        EditText text = activity.findViewById(R.id.search_input);

        // Searching with an empty field only shows a toast.
        activity.findViewById(R.id.search_bt).performClick();
        assertEquals("The search text can't be empty", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.type_video).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) types).getListView();
        // Item 4 in the type dialog is rutube, and the button then shows that text.
        items.performItemClick(items.getChildAt(4), 4, 4);
        assertEquals("rutube", ((Button) activity.findViewById(R.id.type_video)).getText().toString());

        text.setText("football");
        // The keyboard action starts the search.
        text.onEditorAction(text.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idleUntil(() -> search.mRecyclerView.getAdapter() != null, 10000);
        // The first result row is created and bound by hand, which attaches its click listener
        // without a layout pass.
        RecyclerView.ViewHolder row = search.mRecyclerView.getAdapter().createViewHolder(search.mRecyclerView, 0);
        search.mRecyclerView.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();

        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("Room") != null, 10000);
        FragmentRoom room = (FragmentRoom) activity.getFragmentManager().findFragmentByTag("Room");
        // A session made from a search opens as master, with the chosen type and the result's
        // source.
        assertTrue(room.getArguments().getBoolean("master"));
        assertEquals("rutube", room.getArguments().getString("type"));
        assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f9", room.getArguments().getString("src"));
        // The room id contains no lower-case letters.
        assertEquals(room.getArguments().getString("id").toUpperCase(), room.getArguments().getString("id"));
    }
}
