/*
 * Runs one shared video room: a Socket.IO client carries chat and player sync, a ListView shows
 * the chat, and the player container holds whichever player fragment matches the current video
 * type. onCreate turns the stored identity into the user JSON. onCreateView reads the room
 * arguments and wires the chat input, swipe gestures and layout. onResume registers listeners and
 * connects, and onConnect then joins the server and the room. Incoming "chat" events are
 * dispatched by type to the chat list, the kick/ban handler or setVideoRoom. A master instance
 * also emits its player's state and time every second until onPause or onDestroy stops the timer,
 * disconnects and removes every listener.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreateView sets master, masterType, masterSrc and editor before
 * onResume and setVideoRoom read them, and onResume's socket wiring is undone symmetrically in
 * onPause and onDestroy.
 */
public class FragmentRoom extends Fragment {
    /**
     * Static, so all instances share it; set from the "id" argument in onCreateView, used for
     * joinRoom and the vk player path, and set back to null in onDestroy.
     */
    public static String roomId;
    private View FragmentView;
    EmojiconEditText mMessage;
    LinearLayout mSend;
    FrameLayout player;
    ListView listView;
    /**
     * Source and type of the video this client starts with when master is true; both come from the
     * fragment arguments.
     */
    String masterSrc;
    String masterType;
    /**
     * Created from mPrefs in onCreateView; setVideoRoom writes through it, so setVideoRoom depends
     * on onCreateView having run first.
     */
    SharedPreferences.Editor editor;
    Boolean master;
    /**
     * Identity fields read from the "IDvalue" preferences in onCreate; a missing key yields an
     * empty string rather than null.
     */
    public String userId;
    public String token;
    public String nick;
    public String avatar;
    public String userColor;
    /**
     * Cached player fragments; setVideoRoom reuses one only while it is still visible, and onPause
     * pauses whichever of them is visible.
     */
    FragmentPlayerDirect fragmentD;
    FragmentPlayerVk fragmentVK;
    FragmentPlayerRutube fragmentRU;
    FragmentPlayerYoutube fragmentPY;
    FragmentPlayerOk fragmentOK;
    FragmentPlayerFilm fragmentF;
    FragmentPlayerPH fragmentPH;
    FragmentPlayerMyvi fragmentMyvi;
    FragmentPlayerNotSupport fragmentNS;
    FragmentPlayerSound fragmentSC;
    FragmentPlayerSibnet fragmentSibnet;
    FragmentPlayerTwitch fragmentT;
    FragmentManager fragmentManager;
    SharedPreferences mPrefs;
    FragmentTransaction fragmentTransaction;
    ChatArrayAdapter chatArrayAdapter;
    /**
     * Passed as the first argument of every ChatMessage built in sendChatMessage.
     */
    private boolean side = false;
    /**
     * Identity payload built once in onCreate and attached to joinserver, joinRoom and every
     * outgoing "send" event.
     */
    JSONObject user;
    AsyncVideoPH AVPH;
    AsyncVideoDirect AVD;
    AsyncVkVideo AVV;
    AsyncVideoOk AVO;
    /**
     * Created in onResume only for a master and used for the one-second broadcast loop; onPause
     * and onDestroy clear its queue, which ends that loop.
     */
    Handler h;
    /**
     * Chat area wrapper: visible in portrait, gone in landscape, where the player takes the whole
     * screen.
     */
    LinearLayout WrapLi;


    /**
     * Returns true in every case; both send paths call it before building the outgoing payload.
     */
    public boolean sendMessage(String message) {
        message.replace("'", "\\'").replace('"', '"');
        return true;
    }

    /**
     * Static guard so the roster from "usersInRoom" is printed once; onCreateView resets it to
     * false for each new view.
     */
    static Boolean onceUsers = false;

    /**
     * Only builds the socket client; no connection is made until onResume calls connect. IO.socket
     * rejects a malformed URI with URISyntaxException, which is rethrown unchecked so construction
     * fails instead of leaving mSocket null.
     */
    public FragmentRoom() {
        try {
            mSocket = IO.socket("https://videoroom.example:2053");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the stored identity and copies it into the user JSON sent with every room event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mPrefs = getActivity().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        token = mPrefs.getString("token", "");
        nick = mPrefs.getString("nick", "");
        avatar = mPrefs.getString("avatar", "");
        userId = mPrefs.getString("userId", "");
        userColor = mPrefs.getString("color", "");
        // Each put has its own try, so a failure on one key does not stop the later keys from
        // being added.
        user = new JSONObject();
        try {
            user.put("nick", nick);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            user.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            user.put("device", "mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            user.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            user.put("color", userColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Listeners are attached before connect() so the connect event itself reaches onConnect
        // and triggers the room join.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.on("chat", onChat);
        mSocket.on("userConnected", onConnected);
        mSocket.on("userDisconnected", onDisconnected);
        mSocket.on("usersInRoom", onusersInRoom);
        mSocket.on("history", onHistory);
        mSocket.connect();
        if (master) {
            String succesSource = masterSrc;

            // For "direct" the stored source is Base64; the local player gets the decoded form,
            // while the outgoing src below keeps the encoded one.
            if (masterType.equals("direct"))
                succesSource = Pelmenix.decodeBase64(masterSrc);
            // The master loads its own video first, at time 0 with state "1", before broadcasting
            // anything.
            setVideoRoom(masterType, succesSource, 0, "1");

            // Both objects are built once and captured by the runnable; each tick overwrites
            // state, time and message in place rather than building new objects.
            final JSONObject message = new JSONObject();
            final JSONObject sendMV = new JSONObject();
            try {
                sendMV.put("time", Calendar.getInstance().getTime());
                sendMV.put("user", user);
                sendMV.put("type", "setMasterVideo");
                message.put("type", masterType);
                // The vk videoId is the encoded source followed by "&vkroomid"; receivers split on
                // '&' and decode the first part, which reverses this (see onChat).
                if (masterType.equals("vk")) {
                    message.put("videoId", Pelmenix.encodeBase64(masterSrc) + "&vkroomid");
                    String srcForD = "/player/vk.php?id=" +
                            Pelmenix.encodeBase64(masterSrc) +
                            "&vkroomid=" +
                            roomId;
                    message.put("src", srcForD);
                } else if (masterType.equals("direct")) {
                    message.put("videoId", Pelmenix.decodeBase64(masterSrc));
                    String srcForD = "/player/direct.php?id=" + masterSrc;
                    message.put("src", srcForD);
                } else {
                    message.put("videoId", masterSrc);
                    message.put("src", masterSrc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The no-argument Handler binds to the calling thread's looper, here the main thread,
            // so the broadcast runs where player fragments can be queried.
            h = new Handler();

            // Broadcast the master player's state and position every second
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        // State and time are read from whatever fragment is currently in the
                        // player container, so a swapped player is picked up on the next tick.
                        message.put("state", RoomMasterState());
                        // Integer division truncates: a reading of 65432 becomes 65.
                        message.put("time", RoomMasterTime() / 1000);
                        sendMV.put("message", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("send", sendMV);
                    // Reposting itself keeps the loop running about once per second until
                    // removeCallbacksAndMessages clears it.
                    h.postDelayed(this, 1000);
                }
            }, 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentView = inflater.inflate(R.layout.fragment_room, container, false);
        setRetainInstance(false);
        player = FragmentView.findViewById(R.id.player);
        WrapLi = FragmentView.findViewById(R.id.wrapli);
        mSend = FragmentView.findViewById(R.id.send);
        mMessage = FragmentView.findViewById(R.id.message);
        Bundle arguments = this.getArguments();
        // Arguments must be set by the caller; the room id, master flag, source and type all come
        // from them.
        roomId = arguments.getString("id");
        master = arguments.getBoolean("master");
        masterSrc = arguments.getString("src");
        masterType = arguments.getString("type");

        editor = mPrefs.edit();
        // This put is not committed here; it stays pending in the editor until the next commit,
        // which setVideoRoom performs.
        editor.putString("src", "youtube");
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Re-arms the one-time roster message for this view.
        onceUsers = false;
        listView = FragmentView.findViewById(R.id.lv);
        chatArrayAdapter = new ChatArrayAdapter(getActivity(), R.layout.right);
        // Keeps the list pinned to the newest message as items are added.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);
        // Horizontal swipe detection on the chat list: the x at press and release decide whether
        // the side drawer opens or closes.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        // On press the parent is told not to intercept, so the whole gesture
                        // reaches the list and can be measured here.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        float deltaX = x2 - x1;
                        // Distances are in pixels. Down at 100 and up at 300 gives 200 > 150 and
                        // moves right, so the menu opens; 300 to 100 closes it; 100 to 200 gives
                        // only 100, so the parent may intercept again.
                        if (Math.abs(deltaX) > MIN_DISTANCE) {
                            if (x2 > x1)
                                showMenu();
                            else
                                hideMenu();
                        } else
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // The event is still passed to the list's own handler so scrolling and taps keep
                // working; returning true marks it consumed.
                v.onTouchEvent(event);
                return true;
            }
        });

        mPrefs = getActivity().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        // Own avatar for the local echo; final so the click and editor listeners below can capture
        // it.
        final String avatar = mPrefs.getString("avatar", "");


        // Every notifyDataSetChanged from sendChatMessage lands here and jumps the list to the
        // last item.
        chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }

        });
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty or whitespace-only input sends nothing.
                if (!mMessage.getText().toString().trim().equals("")) {
                    mMessage.requestFocus();
                    // Line breaks become HTML breaks for both the local echo and the server copy:
                    // "a\r\nb" and "a\nb" both become "a<br />b", because the alternation tries
                    // \r\n first.
                    String str = mMessage.getText().toString().replaceAll("(\r\n|\n)", "<br />");
                    sendMessage(str);
                    // The message is shown locally as self, labelled "You", without waiting for
                    // the server to echo it.
                    sendChatMessage(str, true, "You", avatar, false);
                    // Outgoing chat payload: time, user, message text and type "chat", emitted as
                    // a "send" event.
                    JSONObject sendData = new JSONObject();
                    try {
                        sendData.put("time", Calendar.getInstance().getTime());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("user", user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("message", str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("type", "chat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("send", sendData);
                    mMessage.setText("");
                    mMessage.requestFocus();

                    // Keeps the soft keyboard up so the next message can be typed at once.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mMessage, 0);
                }
            }
        });
        // Same send path as the button, triggered by the keyboard's send action.
        mMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND && !mMessage.getText().toString().trim().equals("")) {
                    mMessage.requestFocus();
                    String str = mMessage.getText().toString().replaceAll("(\r\n|\n)", "<br />");
                    sendMessage(str);
                    sendChatMessage(str, true, "You", avatar, false);
                    JSONObject sendData = new JSONObject();
                    try {
                        sendData.put("time", Calendar.getInstance().getTime());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("user", user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("message", str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sendData.put("type", "chat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("send", sendData);
                    mMessage.setText("");
                    mMessage.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mMessage, 0);
                }
                // Returns true for every action, so the IME action is consumed even when it is not
                // SEND or the text is blank.
                return true;
            }
        });


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Portrait sizes the player to 16:9 from the width; a 1080-pixel width gives
        // Math.round(607.5) = 608 pixels of height, with the chat shown below it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            player.getLayoutParams().height = Math.round(width * 0.5625f);
            player.getLayoutParams().width = width;
            player.requestLayout();
            WrapLi.setVisibility(View.VISIBLE);
        } else {
            // Landscape gives the player the full display size, enables fullscreen and hides the
            // chat.
            player.getLayoutParams().height = height;
            player.getLayoutParams().width = width;
            player.requestLayout();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WrapLi.setVisibility(View.GONE);
        }
        ImageView emojiButton = FragmentView.findViewById(R.id.smile);

        View rootView = FragmentView.findViewById(R.id.master);

        // Attaches the emoji popup to the root view and the message field, switched to the system
        // emoji set.
        EmojIconActions emojIcon = new EmojIconActions(getActivity(), rootView, mMessage, emojiButton);
        emojIcon.setUseSystemEmoji(true);
        emojIcon.ShowEmojIcon();
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                Log.e("Keyboard", "open");
            }

            @Override
            public void onKeyboardClose() {
                Log.e("Keyboard", "close");
            }
        });
        // First line in the chat is a system message naming the room id.
        String thisSession = getResources().getString(R.string.roomid) + ": " + roomId;

        sendChatMessage(thisSession, false, getResources().getString(R.string.system), "https://videoroom.example/assets/img/bllogo.png", false);
        return FragmentView;
    }


    /**
     * Loads a video into the player container by type. The previously stored source is read before
     * anything is written and passed to initVideo as its first argument, so the player can compare
     * the old source with the new one. A new player fragment replaces the container only when the
     * cached one is null or not visible; otherwise the existing instance gets initVideo directly.
     */
    public void setVideoRoom(String type, String src, int time, String state) {
        String ssType = mPrefs.getString("type", "");
        String sSrc = mPrefs.getString("src", "");
        fragmentManager = getActivity().getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        if (type.equals("youtube")) {
            if (fragmentPY == null || !fragmentPY.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentPY = new FragmentPlayerYoutube();
                fragmentTransaction.replace(R.id.player, fragmentPY, "YouTube");
                fragmentTransaction.commit();
            }
            fragmentPY.initVideo(sSrc, src, time, state);
        } else if (type.equals("rutube")) {
            if (fragmentRU == null || !fragmentRU.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentRU = new FragmentPlayerRutube();
                fragmentTransaction.replace(R.id.player, fragmentRU, "RuTube");
                fragmentTransaction.commit();
            }
            fragmentRU.initVideo(sSrc, src, time, state);
        } else if (type.equals("vk")) {
            if (fragmentVK == null || !fragmentVK.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentVK = new FragmentPlayerVk();
                fragmentTransaction.replace(R.id.player, fragmentVK, "VK");
                fragmentTransaction.commit();
            }
            fragmentVK.initVideo(sSrc, src, time, state);
        } else if (type.equals("ok")) {
            if (fragmentOK == null || !fragmentOK.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentOK = new FragmentPlayerOk();
                fragmentTransaction.replace(R.id.player, fragmentOK, "OK");
                fragmentTransaction.commit();
            }
            fragmentOK.initVideo(sSrc, src, time, state);
        } else if (type.equals("sibnet")) {
            if (fragmentSibnet == null || !fragmentSibnet.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentSibnet = new FragmentPlayerSibnet();
                fragmentTransaction.replace(R.id.player, fragmentSibnet, "Sibnet");
                fragmentTransaction.commit();
            }
            fragmentSibnet.initVideo(sSrc, src, time, state);
        } else if (type.equals("pornhub")) {
            if (fragmentPH == null || !fragmentPH.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentPH = new FragmentPlayerPH();
                fragmentTransaction.replace(R.id.player, fragmentPH, "PH");
                fragmentTransaction.commit();
            }
            fragmentPH.initVideo(sSrc, src, time, state);
        } else if (type.equals("direct")) {
            if (fragmentD == null || !fragmentD.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentD = new FragmentPlayerDirect();
                fragmentTransaction.replace(R.id.player, fragmentD, "Direct");
                fragmentTransaction.commit();
            }
            fragmentD.initVideo(sSrc, src, time, state);
        } else if (type.equals("sound")) {
            if (fragmentSC == null || !fragmentSC.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentSC = new FragmentPlayerSound();
                fragmentTransaction.replace(R.id.player, fragmentSC, "SC");
                fragmentTransaction.commit();
            }
            fragmentSC.initVideo(sSrc, src, time, state);
        } else {
            if (fragmentNS == null || !fragmentNS.isVisible()) {
                editor.putString("src", src);
                editor.commit();
                fragmentNS = new FragmentPlayerNotSupport();
                fragmentTransaction.replace(R.id.player, fragmentNS, "NS");
                fragmentTransaction.commit();
            }

        }
        // Whatever the branch, the new src and type are committed, so the next call reads this src
        // as the previous one.
        editor.putString("src", src);
        editor.putString("type", type);
        editor.commit();
    }

    /**
     * Socket callbacks arrive off the main thread, so each listener here posts its work to the UI
     * thread. On connect the client announces itself and joins the room under the upper-cased id,
     * so "ab12" joins "AB12".
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mSocket.emit("joinserver", user);
                    mSocket.emit("joinRoom", roomId.toUpperCase(), user);

                }
            });
        }
    };

    /**
     * Connect errors and connect timeouts share this listener, which only shows a long toast.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_sync_connection), Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    /**
     * Central dispatcher for room events. The type, msTime and sender fields are read first; a
     * missing field is logged and left null. The independent ifs below then handle chat text,
     * stickers, kick/ban and video changes.
     */
    private Emitter.Listener onChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String type = null;
                    try {
                        type = data.getString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String msTime = null;
                    try {
                        msTime = data.getString("msTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject user = new JSONObject();
                    String uNick = null;
                    String nColor = null;
                    String uAvatar = null;
                    try {
                        user = data.getJSONObject("user");
                        uNick = user.getString("nick");
                        nColor = user.getString("color");
                        uAvatar = user.getString("avatar");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (type.equals("chat")) {
                        String message = null;
                        try {
                            message = data.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        sendChatMessage(message, false, uNick, uAvatar, false);
                    }
                    if (type.equals("sticker")) {
                        JSONObject message = null;
                        try {
                            message = data.getJSONObject("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String f = null;
                        String i = null;
                        String e = null;
                        try {
                            f = message.getString("f");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            i = message.getString("i");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            e = message.getString("e");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Stickers are addressed by folder f, name i and extension e: f "cats", i
                        // "3", e "png" gives a path ending "/cats/3.png", shown as an image item
                        // because isGif is true.
                        String stickerUrl = "https://videoroom.example/stickers/" + f + "/" + i + '.' + e;

                        sendChatMessage(stickerUrl, false, uNick, uAvatar, true);
                    }
                    // For kick or ban, message holds the target's user id; only the matching
                    // client shows the notice and is moved to the public fragment, and other
                    // clients ignore the event.
                    if (type.equals("ban") || (type.equals("kick"))) {
                        String userId = null;
                        try {
                            userId = data.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String text = getResources().getString(R.string.you_kicked);
                        if (type.equals("ban"))
                            text = getResources().getString(R.string.you_banned);
                        if (userId.equals(FragmentRoom.this.userId)) {
                            Toast.makeText(getActivity(), text,
                                    Toast.LENGTH_LONG).show();
                            ((MainActivity) getActivity()).setFragmentPublic();
                        }
                    }
                    // Both event types take the same path, so the master's once-per-second
                    // broadcast reaches setVideoRoom on each receiver every second.
                    if (type.equals("setMasterVideo") || type.equals("setVideo")) {
                        JSONObject message = null;
                        try {
                            message = data.getJSONObject("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String videoType = null;
                        String src = null;
                        String state = null;
                        Integer currentTime = 0;
                        try {
                            videoType = message.getString("type");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            // If time is missing, currentTime keeps its initial 0.
                            currentTime = message.getInt("time");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            state = message.getString("state");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            src = message.getString("videoId");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Reverses the master's vk encoding: the part before the first '&' is
                        // Base64-decoded; if decoding fails, the still-encoded string is kept.
                        if (videoType.equals("vk")) {
                            String[] src2 = src.split("&");
                            src = src2[0];
                            try {
                                src = Pelmenix.decodeBase64(src);
                            } catch (Exception e1) {

                            }

                        }

                        // A missing state falls back to "2", the same default RoomMasterState
                        // uses.
                        if (state == null)
                            state = "2";
                        try {
                            setVideoRoom(videoType, src, currentTime, state);
                        } catch (ClassCastException e1) {

                        }
                    }
                }
            });
        }
    };
    /**
     * Join notice: the joining user's nick and avatar, with a green HTML-formatted "joined" text.
     */
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String nick = null;
                    String avatar = null;
                    String uSysMsg;
                    try {
                        nick = data.getString("nick");
                        avatar = data.getString("avatar");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    uSysMsg = "<font color=green>" + getResources().getString(R.string.joined) + "</font>";

                    sendChatMessage(uSysMsg, false, nick, avatar, false);
                }
            });
        }
    };
    /**
     * Leave notice, built like the join notice but in red.
     */
    private Emitter.Listener onDisconnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String nick = null;
                    String avatar = null;
                    String uSysMsg;
                    try {
                        nick = data.getString("nick");
                        avatar = data.getString("avatar");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    uSysMsg = "<font color=red>" + getResources().getString(R.string.disconnected) + "</font>";
                    sendChatMessage(uSysMsg, false, nick, avatar, false);
                }
            });
        }
    };
    /**
     * Builds one system line listing everyone in the room. Only values that are JSON objects
     * contribute a nick, each followed by " ,". Trimming the last two characters turns "a ,b ,"
     * into "a ,b". With no nicks, the trim removes the ": " after the prefix instead.
     */
    private Emitter.Listener onusersInRoom = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!onceUsers) {
                        String allNick = getResources().getString(R.string.user_in_session) + ": ";
                        JSONObject data = (JSONObject) args[0];
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String incomNick = null;
                            try {
                                if (data.get(key) instanceof JSONObject) {
                                    JSONObject dataInside = new JSONObject(data.get(key).toString());
                                    incomNick = dataInside.getString("nick");
                                    allNick += incomNick + " ,";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        allNick = allNick.substring(0, allNick.length() - 2);

                        sendChatMessage(allNick, false, getResources().getString(R.string.system), "https://videoroom.example/assets/img/bllogo.png", false);
                        // After the first roster the flag is set and the listener is removed, so
                        // later updates are ignored until onResume registers it again.
                        onceUsers = true;
                        mSocket.off("usersInRoom", onusersInRoom);
                    }
                }
            });
        }
    };
    /**
     * Replays past messages from the server when joining. Only entries of type "chat" are shown.
     * An entry counts as own when its nick equals the stored nick. The sender's nick is wrapped in
     * a font tag with HTML-escaped color and nick text, so neither can inject markup. Any entry
     * missing a field is skipped by the empty catch, and the rest of the array still loads.
     */
    private Emitter.Listener onHistory = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray data = (JSONArray) args[0];

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject oneString = null;
                        try {
                            oneString = data.getJSONObject(i);


                            JSONObject hUserObj = oneString.getJSONObject("user");
                            String hType = oneString.getString("type");
                            String hMessage = oneString.getString("message");
                            String hNick = hUserObj.getString("nick");
                            String hAvatar = hUserObj.getString("avatar");
                            String hColor = hUserObj.getString("color");
                            Boolean self = false;

                            if (hType.equals("chat")) {
                                if (hNick.equals(nick))
                                    self = true;
                                hNick = "<font color=\"" + TextUtils.htmlEncode(hColor) + "\">" + TextUtils.htmlEncode(hNick) + "</font>";
                                sendChatMessage(hMessage, self, hNick, hAvatar, false);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    Log.d("sssss", String.valueOf(data));
                }
            });
        }
    };

    /**
     * Minimum horizontal travel, in touch-event pixels, for a swipe to toggle the drawer.
     */
    static final int MIN_DISTANCE = 150;
    private float x1, x2;

    /**
     * Appends one chat row and notifies the adapter, which fires the scroll-to-bottom observer.
     * Returns true in every case. Every caller in this class runs on the UI thread, either from
     * view listeners or from socket listeners posted through runOnUiThread.
     */
    public boolean sendChatMessage(String chat, boolean self, String nick, String avatar, Boolean isGif) {

        chatArrayAdapter.add(new ChatMessage(side, chat, self, nick, avatar, isGif));
        chatArrayAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Assumes the host activity is MainActivity and opens its drawer from the left.
     */
    public void showMenu() {
        ((MainActivity) getActivity()).drawer.openDrawer(Gravity.LEFT);
    }

    public void hideMenu() {
        ((MainActivity) getActivity()).drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * Applies the same sizing rules as onCreateView when orientation changes: full display and
     * fullscreen in landscape, 16:9 with visible chat otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            player.getLayoutParams().height = height;
            player.getLayoutParams().width = width;
            player.requestLayout();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WrapLi.setVisibility(View.GONE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            player.getLayoutParams().height = Math.round(width * 0.5625f);
            player.getLayoutParams().width = width;
            player.requestLayout();
            WrapLi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the position from the fragment in the player container through InterfacePlayer; a
     * fragment that does not implement it causes a ClassCastException, which is logged and leaves
     * the result at 0.
     */
    public int RoomMasterTime() {
        Fragment visibleFragment = getCurrentFragment();
        int time = 0;
        try {
            time = ((InterfacePlayer) visibleFragment).GetTime();
        } catch (ClassCastException e) {
            Log.d("RoomMaster", String.valueOf(e));
        }
        return time;
    }

    /**
     * Same lookup as RoomMasterTime, falling back to "2" when the current fragment is not an
     * InterfacePlayer.
     */
    public String RoomMasterState() {
        Fragment visibleFragment = getCurrentFragment();
        String state = "2";
        try {
            state = ((InterfacePlayer) visibleFragment).GetState();
        } catch (ClassCastException e) {
            Log.d("RoomMaster", String.valueOf(e));
        }
        return state;
    }

    /**
     * Looks up whatever fragment currently occupies the player container, so it follows every
     * replace made by setVideoRoom.
     */
    Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.player);
    }

    /**
     * Stops the master loop, clears the shared room id, disconnects, and removes the same
     * listeners onResume added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        roomId = null;
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off("chat", onChat);
        mSocket.off("userConnected", onConnected);
        mSocket.off("userDisconnected", onDisconnected);
        mSocket.off("usersInRoom", onusersInRoom);
        mSocket.off("history", onHistory);
    }

    /**
     * Stops the broadcast, disconnects and detaches listeners, then pauses the visible player
     * directly. Because onResume re-registers and reconnects, each pause/resume cycle rejoins the
     * room through onConnect. A master also reloads its video at time 0 and restarts the
     * broadcast.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off("chat", onChat);
        mSocket.off("userConnected", onConnected);
        mSocket.off("userDisconnected", onDisconnected);
        mSocket.off("usersInRoom", onusersInRoom);
        mSocket.off("history", onHistory);

        if (fragmentPY != null && fragmentPY.isVisible())
            fragmentPY.onPause();
        if (fragmentRU != null && fragmentRU.isVisible())
            fragmentRU.onPause();
        if (fragmentVK != null && fragmentVK.isVisible())
            fragmentVK.onPause();
        if (fragmentOK != null && fragmentOK.isVisible())
            fragmentOK.onPause();
        if (fragmentPH != null && fragmentPH.isVisible())
            fragmentPH.onPause();
        if (fragmentD != null && fragmentD.isVisible())
            fragmentD.onPause();
        if (fragmentF != null && fragmentF.isVisible())
            fragmentF.onPause();
        if (fragmentSC != null && fragmentSC.isVisible())
            fragmentSC.onPause();
        if (fragmentT != null && fragmentT.isVisible())
            fragmentT.onPause();
        if (fragmentMyvi != null && fragmentMyvi.isVisible())
            fragmentMyvi.onPause();
        if (fragmentNS != null && fragmentNS.isVisible())
            fragmentNS.onPause();
    }

    /**
     * Assigned in the constructor, so it exists before any lifecycle method uses it.
     */
    private Socket mSocket;


}
