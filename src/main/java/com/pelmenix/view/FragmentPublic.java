/*
 * Shows public streaming rooms in two lists: a channel list fetched once by an HTTP GET when the
 * view is created, and a room list that a socket.io server pushes while the fragment is resumed.
 * Both paths turn JSON into DataFish entries and bind them to a RecyclerView through AdapterFish,
 * and the socket path and the HTTP room path share RoomList and one staggered grid manager. The
 * socket connects in onResume, and onPause and onDestroy tear it down. Socket callbacks arrive off
 * the UI thread, so each one posts its work to the activity's UI thread before it touches views or
 * toasts. onCreateView must run before any room list arrives, because the handler reads
 * FragmentView and the grid manager that it creates.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPublic extends Fragment {
    private View FragmentView;
    private Button findMagicBtn;
    /**
     * One socket is built per fragment instance and reused across every resume and pause cycle; a
     * bad URI becomes a RuntimeException, so the fragment cannot be constructed.
     */
    private Socket mSocket;
    {
        try {
            mSocket = IO.socket("https://streamhub.example:2053");
        } catch (URISyntaxException e) {throw new RuntimeException(e);}
    }
    public SharedPreferences mPrefs;
    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on each resume and removed on each pause, so they never stack up; a
        // connect timeout reuses the error handler.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.on("listofroomsmobile", onlistofroomsmobile);
        mSocket.connect();
    }
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The e2 room joined here is also the one that the room list handler leaves
                    // out.
                    mSocket.emit("joinserver", "");
                    mSocket.emit("joinRoom", "e2", "");
                    mSocket.emit("getroomsmobile", "");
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
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.error_sync_connection), Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    private Emitter.Listener onlistofroomsmobile = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog pdLoading = new ProgressDialog(getActivity());
                    pdLoading.setMessage(getResources().getString(R.string.loading));

                    pdLoading.show();
                    // A fresh list on every push means a new event replaces the shown rooms
                    // instead of appending to them.
                    someData = new ArrayList<>();

                    // Only rooms whose video type is one of these names are shown.
                    String[] AllowPlayers = {"youtube","vk","ok","sound","direct","rutube","sibnet"};

                    // The first event argument must be a JSONArray of room objects.
                    JSONArray data = (JSONArray) args[0];
                    int nRep = data.length();
                    for(int i = 0; i < nRep; i++){
                        DataFish entry = new DataFish();
                        // These defaults stay when the matching key is missing: placeholder image,
                        // "Title", and a count of 1.
                        entry.image = "https://streamhub.example/assets/img/noimageroom/13.jpg";
                        entry.title = "Title";
                        entry.count = 1;
                        // An entry that is not an object reads as an empty one, so it has no name
                        // and is dropped below.
                        JSONObject room = new JSONObject();
                        try {
                            room = data.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String roomId = null;
                        try {
                            // A room without a readable name leaves roomId null and is skipped by
                            // the check below.
                            roomId = room.getString("name");
                            entry.subtitle = room.getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(roomId != null && !roomId.equals("e2")){
                            JSONObject roomVideo = new JSONObject();
                            try {
                                roomVideo = room.getJSONObject("video");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // This default is not in AllowPlayers, so a room with no video object
                            // or no type is dropped.
                            String typeRV = "kek";
                            try {
                                typeRV = roomVideo.getString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(Arrays.asList(AllowPlayers).contains(typeRV)){
                                String isChannel = null;
                                try {
                                    isChannel = roomVideo.getString("isroom");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String isPublic = null;
                                try {
                                    isPublic = roomVideo.getString("public");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A room is hidden only when isroom is "channel" and public is
                                // "false" together; for example, "channel" with "true", or "room"
                                // with "false", is shown, and a missing isroom is always shown.
                                if(!typeCh.equals(isChannel) || !"false".equals(isPublic)){
                                    try {
                                        entry.image = roomVideo.getString("image");
                                        // When Pelmenix.isBase64 accepts the image, it is replaced
                                        // by the Pelmenix.decodeBase64 result; any exception there
                                        // keeps the raw value.
                                        if (Pelmenix.isBase64(entry.image)){
                                            try {
                                                entry.image = Pelmenix.decodeBase64(entry.image);
                                            }catch(Exception uVE){/*its ok*/}
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        entry.title = roomVideo.getString("title");
                                        // An encoded title is first passed through
                                        // Pelmenix.decodeBase64 and then URL-decoded as UTF-8; if
                                        // either step throws, the raw title stays.
                                        if (Pelmenix.isBase64(entry.title)){
                                            try {
                                                entry.title = URLDecoder.decode(Pelmenix.decodeBase64(entry.title), "UTF-8" );
                                            }catch(Exception uVE){/*its ok*/}
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        JSONObject usersJ = room.getJSONObject("users");
                                        // The viewer count is the number of keys in the users
                                        // object, not a number field.
                                        entry.count = usersJ.length();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    someData.add(entry);
                                }
                            }
                        }
                    }
                    // A new adapter is bound on each push, using the same RoomList and grid
                    // manager as the HTTP room path.
                    mRVList = FragmentView.findViewById(R.id.RoomList);
                    mAdapter = new AdapterFish(getActivity(), someData, typeRoom);
                    mRVList.setAdapter(mAdapter);
                    mRVList.setLayoutManager(staggeredGridLayoutManagerVertical);
                    mRVList.setNestedScrollingEnabled(false);
                    pdLoading.dismiss();
                }
            });
        }
    };
    /**
     * Timeouts are in milliseconds: 15 s to read and 10 s to connect.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Entries built by AsyncFetch; someData holds those from the socket.
     */
    List<DataFish> data;
    List<DataFish> someData;
    /**
     * Also sent as the AsyncFetch parameter and compared with the Wrapper type to choose keys,
     * view and layout.
     */
    private String typeCh = "channel";
    private String typeRoom = "room";
    private RecyclerView mRVList;
    private AdapterFish mAdapter;
    private StaggeredGridLayoutManager staggeredGridLayoutManagerVertical;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Two columns, vertical; created first because both the socket handler and AsyncFetch bind
        // it later.
        staggeredGridLayoutManagerVertical = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);

        FragmentView = inflater.inflate(R.layout.fragment_public, container, false);

        findMagicBtn = FragmentView.findViewById(R.id.magic_btn);
        findMagicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel: the alpha is animated toward the matching end value over one
                // second while the visibility changes at once.
                LinearLayout findMagicLl = FragmentView.findViewById(R.id.magic_layout);
                if (findMagicLl.getVisibility() == View.VISIBLE) {
                    findMagicLl
                            .animate()
                            .alpha(0.0f)
                            .setDuration(1000);
                    findMagicLl.setVisibility(View.GONE);

                } else {
                    findMagicLl
                            .animate()
                            .alpha(1.0f)
                            .setDuration(1000);
                    findMagicLl.setVisibility(View.VISIBLE);
                }
            }
        });

        Button mButtonAdd = FragmentView.findViewById(R.id.test_btn);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The channel list fills the magic panel, or hides it with its button when empty.
        new AsyncFetch(getActivity()).execute(typeCh);
        return FragmentView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same teardown as onPause, so the socket is disconnected and unhooked however the
        // fragment ends.
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off("listofroomsmobile", onlistofroomsmobile);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting and removing every listener keeps callbacks from reaching a paused
        // fragment; onResume re-adds each one once.
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.off("listofroomsmobile", onlistofroomsmobile);
    }

    /**
     * Fetches one list type over HTTP; the Wrapper carries the type back with the body so
     * onPostExecute knows how to read it.
     */
    private class AsyncFetch extends AsyncTask<String, String, Wrapper> {
        /**
         * The dialog is built when the task is constructed, so the task must be created while the
         * fragment is attached to an activity.
         */
        ProgressDialog pdLoading = new ProgressDialog(getActivity());
        HttpURLConnection conn;
        URL url = null;
        Context mContex;
        public AsyncFetch (Context context){
            mContex = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage(getResources().getString(R.string.loading));

            pdLoading.show();
        }
        @Override
        protected Wrapper doInBackground(String... params) {

            Wrapper w = new Wrapper();
            // The type is set before any early return, so every result, even an error, still
            // carries it.
            w.type = params[0];

            try {
                // The type is appended directly to the path; for example, "channel" requests
                // /api/publicchannel.
                url = new URL("https://streamhub.example/api/public" + params[0]);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                w.result = e.toString();
                return w;
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
            }catch (IOException e1) {
                e1.printStackTrace();
                w.result = e1.toString();
                return w;
            }

            try {
                // Only HTTP 200 reads the body; any other code returns the marker "unsuccessful".
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line, which JSON
                    // parsing tolerates.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);

                    }

                    w.result = result.toString();
                    return w;
                }else{
                    w.result = "unsuccessful";
                    return w;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O failure the exception text becomes the result, and parsing later fails
                // on it.
                w.result = e.toString();
                return w;

            } finally {
                // Runs after each return in the try above, so the connection is released on
                // success, on non-200 responses and on errors.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(Wrapper result) {
            pdLoading.dismiss();
            data=new ArrayList<>();
            pdLoading.dismiss();
            try {
                // Error text such as "unsuccessful" is not a JSON array, so it throws here and
                // shows up in the toast in the catch below.
                JSONArray jArray = new JSONArray(result.result);

                // isNull(0) is true for an empty array as well as for a null first element; in
                // either case the channel panel and its toggle button are hidden.
                if(jArray.isNull(0) && result.type.equals(typeCh)) {
                    FragmentView.findViewById(R.id.magic_layout).setVisibility(View.GONE);
                    findMagicBtn.setVisibility(View.GONE);
                }

                for(int i=0;i<jArray.length();i++){

                    // Every key read below is required; one missing or wrong-typed field throws,
                    // skips the rest, and no list is bound.
                    JSONObject json_data = jArray.getJSONObject(i);
                    DataFish entry = new DataFish();
                        // Channels read avatar, description and count; any other type reads image,
                        // room and count_user.
                        if(result.type.equals(typeCh)){
                            entry.image = json_data.getString("avatar");
                            entry.title = json_data.getString("title");
                            entry.subtitle = json_data.getString("description");
                            entry.count = json_data.getInt("count");
                        }else{
                            entry.image = json_data.getString("image");
                            entry.title = json_data.getString("title");
                            entry.subtitle = json_data.getString("room");
                            entry.count = json_data.getInt("count_user");
                        }
                    data.add(entry);
                }
                // Channels go into fishPriceList inside the toggled panel; other types go into
                // RoomList, which the socket handler also fills.
                if(result.type.equals(typeCh)){
                    mRVList = FragmentView.findViewById(R.id.fishPriceList);
                }else{
                    mRVList = FragmentView.findViewById(R.id.RoomList);
                }

                mAdapter = new AdapterFish(mContex, data, result.type);
                mRVList.setAdapter(mAdapter);
                // Channels are laid out as a single vertical list; rooms use the shared two-column
                // grid.
                if(result.type.equals(typeCh)){
                    mRVList.setLayoutManager(new LinearLayoutManager(mContex));
                }else{
                    mRVList.setLayoutManager(staggeredGridLayoutManagerVertical);
                }

                mRVList.setNestedScrollingEnabled(false);

            } catch (JSONException e) {
                // The toast shows the raw exception text, so a failed request or a malformed entry
                // is reported here.
                Toast.makeText(mContex, e.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }
}
