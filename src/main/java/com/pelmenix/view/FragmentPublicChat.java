/*
 * Runs a public chat screen over a Socket.IO connection: onResume registers listeners for connect,
 * errors, chat and history events and then connects, and onPause or onDestroy disconnects and
 * removes them. The profile read from shared preferences in onCreate becomes a JSON object that is
 * sent when joining and attached to each outgoing message. Typed text is shown locally at once and
 * emitted as a "send" event. Incoming chat, sticker, room-link and history entries all go through
 * sendChatMessage into the list adapter, which scrolls to the last row on every change. A
 * horizontal swipe on the list opens or closes the host activity's drawer.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPublicChat extends Fragment{
    private View FragmentView;
    /**
     * Passed as the first argument of every ChatMessage; nothing here assigns it, so it stays
     * false.
     */
    private boolean side = false;
    LinearLayout mSend,WrapLi;
    EmojiconEditText mMessage;
    SharedPreferences mPrefs;
    ListView listView;
    public String token;
    public String nick;
    public String avatar;
    public String userId;
    public String userColor;
    ChatArrayAdapter chatArrayAdapter;
    SharedPreferences.Editor editor;
    /**
     * Profile payload built once in onCreate; it is sent with joinserver and joinRoom and nested
     * under "user" in every outgoing message, so preference changes are only picked up when
     * onCreate runs again.
     */
    JSONObject user;
    /**
     * Touch-down and touch-up X positions used by the swipe detection in onCreateView.
     */
    private float x1;
    private float x2;
    /**
     * event.getX() is in pixels, so this threshold is 150 raw pixels and is not scaled for screen
     * density.
     */
    static final int MIN_DISTANCE = 150;

    private Socket mSocket;
{
    // Runs for each new instance, so every fragment owns its own socket; a malformed address
    // becomes a RuntimeException that aborts construction.
    try {
        mSocket = IO.socket("https://service.example:2053");
    } catch (URISyntaxException e) {throw new RuntimeException(e);}
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its socket and listeners, across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Missing keys fall back to empty strings, so the user object can carry empty fields
        // rather than failing.
        mPrefs = getActivity().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        token = mPrefs.getString("token", "");
        nick = mPrefs.getString("nick", "");
        avatar = mPrefs.getString("avatar", "");
        userId = mPrefs.getString("userId", "");
        userColor= mPrefs.getString("color","");
        // Each put has its own try, so a failure on one field does not skip the fields after it.
        user = new JSONObject();
        try {user.put("nick", nick);} catch (JSONException e) {e.printStackTrace();}
        try {user.put("avatar", avatar);} catch (JSONException e) {e.printStackTrace();}
        try {user.put("device", "mobile");} catch (JSONException e) {e.printStackTrace();}
        try {user.put("userId", userId);} catch (JSONException e) {e.printStackTrace();}
        try {user.put("color", userColor);} catch (JSONException e) {e.printStackTrace();}
        try {user.put("device", "mobile");} catch (JSONException e) {e.printStackTrace();}
    }

    @Override
    public void onResume() {
        super.onResume();
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Listeners are registered before connect() so events from the new connection reach them;
        // onPause removes the same set, keeping one registration per resume.
        mSocket.on("connect", onConnect);
        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectError);
        mSocket.on("chat", onChat);
        mSocket.on("history", onHistory);
        mSocket.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentView = inflater.inflate(R.layout.fragment_public_chat, container, false);
        setRetainInstance(false);
        WrapLi = FragmentView.findViewById(R.id.wrapli);
        mSend = FragmentView.findViewById(R.id.send);
        mMessage = FragmentView.findViewById(R.id.message);
        listView = FragmentView.findViewById(R.id.lv);
        listView.setClickable(true);
        // Every row is created with the R.layout.right layout; the ChatMessage flags decide how
        // each row is shown.
        chatArrayAdapter = new ChatArrayAdapter(getActivity(), R.layout.right);
        // Makes the list scroll to the bottom whenever new rows arrive, even if the user has
        // scrolled up.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);

        //***********************SWIPE MENU******************************************
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN records the start X and stops the parent from taking over the
                // gesture; ACTION_UP measures the horizontal distance.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        // Without this the parent could intercept the horizontal move before
                        // ACTION_UP reaches the list.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        float deltaX = x2 - x1;
                        // Example: x1 = 100 and x2 = 300 give deltaX 200 > 150 and a rightward
                        // swipe, so showMenu; x1 = 300 and x2 = 100 call hideMenu; deltaX 80 only
                        // hands interception back to the parent.
                        if (Math.abs(deltaX) > MIN_DISTANCE) {
                            if (x2 > x1) {showMenu();} else {hideMenu();}
                        }else{v.getParent().requestDisallowInterceptTouchEvent(false);}break;}
                // Every event is still passed to the list's own handler, so scrolling and item
                // clicks keep working, and returning true marks the event consumed.
                v.onTouchEvent(event);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//listener
                // Adapter items are ChatMessage objects, so the cast exposes the sender nick of
                // the tapped row.
                Log.d("wsssss", ((ChatMessage) parent.getItemAtPosition(position)).nick);
            }
        });
        mPrefs = getActivity().getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        // Local copy used as the avatar of the user's own messages in both send handlers below.
        final String avatar = mPrefs.getString("avatar", "");
        chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Jumps to the last row after every change; sendChatMessage calls
                // notifyDataSetChanged, so this runs on every added message.
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }
        });
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored, so nothing is displayed or emitted.
                if (!mMessage.getText().toString().trim().equals("")) {
                    mMessage.requestFocus();
                    // Newlines become "<br />" for both the local row and the emitted payload;
                    // "\r\n" is tried first, so "a\r\nb" turns into "a<br />b" with no stray "\r".
                    String str = mMessage.getText().toString().replaceAll("(\r\n|\n)", "<br />");
                    sendMessage(str);
                    // Local echo: the message is shown right away with self = true and the nick
                    // "You", before anything is sent.
                    sendChatMessage(str, true, "You", avatar,false);
                    /*************JSON*****************/
                    JSONObject sendData = new JSONObject();
                    try {
                        // Stores a java.util.Date object under "time", not a number or formatted
                        // string.
                        sendData.put("time", Calendar.getInstance().getTime());
                    } catch (JSONException e) {e.printStackTrace();}
                    try {
                        sendData.put("user", user);
                    } catch (JSONException e) {e.printStackTrace();}
                    try {sendData.put("message", str);} catch (JSONException e) {e.printStackTrace();}
                    try {sendData.put("type", "chat");} catch (JSONException e) {e.printStackTrace();}
                    // Payload fields are time, user, message and type "chat", the same type that
                    // onChat renders as plain text.
                    mSocket.emit("send", sendData);
                    mMessage.setText("");
                    mMessage.requestFocus();
                    // Clears the field and reopens the soft keyboard so the user can type the next
                    // message straight away.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //SOFT KEYBOARD
                    imm.showSoftInput(mMessage, 0);
                }
            }
        });

        mMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same flow as the send button, but only for the keyboard's send action with
                // non-blank text.
                if (actionId == EditorInfo.IME_ACTION_SEND && !mMessage.getText().toString().trim().equals("")) {
                    mMessage.requestFocus();
                    String str = mMessage.getText().toString().replaceAll("(\r\n|\n)", "<br />");
                    sendMessage(str);
                    sendChatMessage(str, true, "You", avatar, false);
                /*************JSON*****************/
                    JSONObject sendData = new JSONObject();
                    try {
                        sendData.put("time", Calendar.getInstance().getTime());
                    } catch (JSONException e) {e.printStackTrace();}
                    try {sendData.put("user", user);
                    } catch (JSONException e) {e.printStackTrace();}
                    try {sendData.put("message", str);} catch (JSONException e) {e.printStackTrace();}
                    try {sendData.put("type", "chat");} catch (JSONException e) {e.printStackTrace();}
                    mSocket.emit("send", sendData);
                    mMessage.setText("");
                    mMessage.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //SOFT KEYBOARD
                    imm.showSoftInput(mMessage, 0);
                }
                // Returns true for every action id, so the editor action is consumed even when
                // nothing is sent.
                return true;
            }
        });
        /**************************EMOJI*********************/
        ImageView emojiButton;
        View rootView;
        EmojIconActions emojIcon;
        emojiButton = FragmentView.findViewById(R.id.smile);
        rootView=FragmentView.findViewById(R.id.master);
        // Binds the emoji button to mMessage inside the root view; setUseSystemEmoji uses the
        // device's own emoji glyphs.
        emojIcon=new EmojIconActions(getActivity(),rootView,mMessage,emojiButton);
        emojIcon.setUseSystemEmoji(true);
        emojIcon.ShowEmojIcon();
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {Log.e("Keyboard","open");}
            @Override
            public void onKeyboardClose() {Log.e("Keyboard","close");}
        });
        return FragmentView;
    }
/*******************************************SOCKET IO****************************************************/
    private  Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Socket callbacks arrive off the UI thread, so every handler hops to it before
            // touching views, toasts or the adapter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        // Runs on each (re)connect: announces the user to the server, then joins
                        // the fixed room "e2", both with the same profile object.
                        mSocket.emit("joinserver",user);
                        mSocket.emit("joinRoom","e2",user);
                }
            });
        }
    };
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shared by connect_error and connect_timeout, so both show the same long
                    // toast.
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_sync_connection),Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    private Emitter.Listener onChat = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first event argument is expected to be a JSONObject.
                    JSONObject data = (JSONObject) args[0];
                    String type = null;
                    String message = null;
                    String uNick = null;
                    String uAvatar = null;
                    JSONObject str = null;
                    try {type = data.getString("type");} catch (JSONException e) {e.printStackTrace(); }
                    try {data.getString("msTime");} catch (JSONException e) {e.printStackTrace(); }
                    try {
                        JSONObject user = data.getJSONObject("user");
                        uNick = user.getString("nick");
                        user.getString("color");
                        uAvatar = user.getString("avatar");
                    } catch (JSONException e) {e.printStackTrace(); }
                    // Only the types "chat", "sticker" and "myroom" are rendered; any other type
                    // adds nothing to the list.
                    if(type.equals("chat")){
                        try {message = data.getString("message");} catch (JSONException e) {e.printStackTrace();}
                        // Live messages keep the raw nick, unlike history entries, whose nicks are
                        // wrapped in a colored font tag.
                        sendChatMessage(message, false,  uNick,  uAvatar,false);
                    }
                    if(type.equals("sticker")){
                        try {str = data.getJSONObject("message");} catch (JSONException e) {e.printStackTrace();}
                        String f = null;
                        String i = null;
                        String e = null;
                            try {f = str.getString("f");} catch (JSONException e1) {e1.printStackTrace();}
                            try {i = str.getString("i");} catch (JSONException e1) {e1.printStackTrace();}
                            try {e = str.getString("e");} catch (JSONException e1) {e1.printStackTrace();}
                        // Builds the sticker address from the f, i and e fields as
                        // folder/name.extension; f = "pack", i = "3", e = "png" gives a path
                        // ending in "/pack/3.png", shown with isGif true.
                        String finalStr = "https://service.example/stickers/"+f+"/"+i+"."+e;
                        sendChatMessage(finalStr, false,  uNick,  uAvatar,true);
                    }
                    if(type.equals("myroom")){
                        try {message = data.getString("message");} catch (JSONException e) {e.printStackTrace();}
                        // The message value is HTML-escaped into the href, so the row shows the
                        // localized R.string.myroom text as the link label instead of the raw
                        // value.
                        String temp = "<a color=green href=\""+TextUtils.htmlEncode(String.valueOf(message))+"\">"+getResources().getString(R.string.myroom)+"</a>";
                        sendChatMessage(temp, false,  uNick,  uAvatar,false);
                    }
                }
            });
        }
    };
    private Emitter.Listener onHistory = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The history payload is a JSONArray of message objects shaped like live chat
                    // events.
                    JSONArray data = (JSONArray) args[0];
                    for(int a=0;a<data.length();a++) {
                        // The try sits inside the loop, so a malformed entry skips only that
                        // entry.
                        try {
                            JSONObject oneString = data.getJSONObject(a);
                            JSONObject hUserObj = oneString.getJSONObject("user");
                            String hType = oneString.getString("type");
                            String hMessage = oneString.getString("message");
                            String hNick = hUserObj.getString("nick");
                            String hAvatar = hUserObj.getString("avatar");
                            String hColor = hUserObj.getString("color");
                            Boolean hSelf=false;
                            // Only "chat" entries are replayed; stickers and room links in history
                            // are not shown.
                            if (hType.equals("chat")) {
                                // History has no own-message flag, so an entry counts as the
                                // user's own when its nick equals the nick from preferences.
                                if (hNick.equals(nick)){hSelf=true;}
                                // Both the color and the nick are HTML-escaped before being
                                // wrapped in a font tag for the row.
                                hNick=  "<font color=\""+TextUtils.htmlEncode(hColor)+"\">"+TextUtils.htmlEncode(hNick)+"</font>";
                                sendChatMessage(hMessage, hSelf, hNick, hAvatar, false);
                            }
                       }catch (JSONException e) {}
                    }
                }
            });
        }
    };


    public boolean sendMessage(String message) {
        message.replace("'","\\'").replace('"', '"');
        return true;
    }


    /**
     * Only adds a row to the local list and notifies the adapter, which triggers the scroll
     * observer; it emits nothing, must run on the UI thread, and always returns true.
     */
    public boolean sendChatMessage(String chat , boolean self , String nick,String avatar,Boolean isGif) {
        chatArrayAdapter.add(new ChatMessage(side, chat, self,nick,avatar,isGif));
        chatArrayAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Requires the host activity to be MainActivity, since it opens that activity's drawer from
     * the left edge.
     */
    public void showMenu(){
         ((MainActivity)getActivity()).drawer.openDrawer(Gravity.LEFT);
    }
    public void hideMenu(){
        ((MainActivity)getActivity()).drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the onPause teardown; when onPause has already run, these calls run a second
        // time.
        mSocket.disconnect();
        mSocket.off("connect", onConnect);
        mSocket.off("connect_error", onConnectError);
        mSocket.off("connect_timeout", onConnectError);
        mSocket.off("chat", onChat);
        mSocket.off("history", onHistory);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Disconnects and removes every listener added in onResume, so the next onResume registers
        // a fresh set rather than duplicates.
        mSocket.disconnect();
        mSocket.off("connect", onConnect);
        mSocket.off("connect_error", onConnectError);
        mSocket.off("connect_timeout", onConnectError);
        mSocket.off("chat", onChat);
        mSocket.off("history", onHistory);
    }
}
