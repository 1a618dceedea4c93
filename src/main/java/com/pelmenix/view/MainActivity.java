/*
 * Hosts the app's drawer navigation and swaps screens as fragments inside content_frame. onCreate
 * reads the saved token and resets the "src" and "type" preferences to "0". It then shows
 * FragmentPublic and starts MyTask to fill the drawer header. If the activity was opened from a
 * link, it also opens that room. Drawer items do one of four things: replace the content with
 * back-stack entries, ask for a room id, log out, or share the current room link. Links and the
 * direct dialog both open rooms through setFragmentRoom, which waits briefly for AsyncCheckBan
 * before it replaces the content.
 */
package com.pelmenix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainActivity extends Activity
        implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    NavigationView navigationView;
    FragmentManager fragmentManager;
    /**
     * Each navigation method reassigns this field and begins a new transaction, because a
     * committed transaction cannot be committed again.
     */
    FragmentTransaction fragmentTransaction;
    FragmentPublic fragmentPublic;
    FragmentProfile fragmentProfile;
    FragmentSearchVideo fragmentSearchVideo;
    FragmentPublicChat fragmentPublicChat;

    /**
     * Always points at the room fragment created most recently. share_room checks that it is
     * visible before building a link.
     */
    public FragmentRoom fragmentRoom;
    public SharedPreferences mPrefs;
    /**
     * Read once in onCreate. Logout clears the stored value but not this field, and then finishes
     * the activity.
     */
    public String token;
    public String userId;
    public TextView mNick;
    public ImageView mAvatar;
    View hView;
    /**
     * Created in onCreate and reused by onPause and onDestroy to reset the same two keys.
     */
    SharedPreferences.Editor editor;

    private AudioManager audio;
    // How long opening a room waits on the UI thread for the ban check.
    static final int BAN_CHECK_SECONDS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // "IDvalue" is the preferences file that MyTask and SignUpActivity also write. A missing
        // key reads as an empty string.
        mPrefs = getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
        token = mPrefs.getString("token", "");
        // Read before MyTask stores the id from the profile reply, so it holds the id saved on an
        // earlier run, or an empty string.
        userId = mPrefs.getString("userId", "");

        this.editor = mPrefs.edit();
        // commit writes synchronously, so "src" and "type" are back at "0" before anything else
        // reads them.
        editor.putString("src", "0");
        editor.putString("type", "0");
        editor.commit();

        this.audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the first menu item to match the FragmentPublic shown below.
        navigationView.getMenu().getItem(0).setChecked(true);

        hView = navigationView.getHeaderView(0);
        mAvatar = hView.findViewById(R.id.avatar);
        mNick = hView.findViewById(R.id.nick);

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentPublic = new FragmentPublic();
        fragmentTransaction.replace(R.id.content_frame, fragmentPublic);
        // The first screen is not added to the back stack, so Back from here leaves the activity.
        fragmentTransaction.commit();

        // MyTask shows a progress dialog on this activity and writes the nick and avatar into the
        // header views when the reply arrives.
        MyTask mt = new MyTask(mAvatar, mNick, this);

        // The token is appended as stored, so after logout an empty token is still sent.
        mt.execute("https://watchparty.example/api/profile?token=" + token);

        //если просто заходим в приложение то ничего не происходит, если переходим по ссылке
        // то заходим в эту приватную комнату, для этого и нужна эта ссылка
        Uri uri;

        try {
            Intent intent = getIntent();
            uri = intent.getData();
            // On a plain launch getData returns null, so this call throws and the empty catch
            // leaves the public screen showing. For a link whose path ends in "abc123", "abc123"
            // becomes the room id.
            if (uri.getLastPathSegment() != null) {
                Bundle arguments = new Bundle();
                // The room id travels under the "id" argument key, the same key directJoin
                // uses. setFragmentRoom checks for a ban first.
                arguments.putString("id", uri.getLastPathSegment());
                setFragmentRoom(arguments, uri.getLastPathSegment());
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the default handling pops the back stack or
        // finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // All four fragments are created on every selection, but only the chosen branch commits
        // one of them.
        fragmentPublic = new FragmentPublic();
        fragmentProfile = new FragmentProfile();
        fragmentSearchVideo = new FragmentSearchVideo();
        fragmentPublicChat = new FragmentPublicChat();

        if (id == R.id.nav_public) {
            fragmentTransaction.replace(R.id.content_frame, fragmentPublic);
            // Every transaction here uses the back-stack name "myStack", so Back returns to the
            // previous screen.
            fragmentTransaction.addToBackStack("myStack").commit();
        } else if (id == R.id.nav_direct) {
            LayoutInflater li = LayoutInflater.from(this);
            // The parent is null because the dialog supplies the container for the inflated view.
            View promptsView = li.inflate(R.layout.direct_connection, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptsView);

            final EditText userInput = promptsView
                    .findViewById(R.id.direct_id);

            userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware Enter arrives with an event, while IME Done arrives with a null
                    // event, and either one joins the room. Returning false lets the editor's
                    // default handling still run.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        directJoin(userInput.getText().toString());
                    }


                    return false;
                }


            });
            // Not cancelable, so only OK or Cancel closes the dialog.
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    directJoin(userInput.getText().toString());

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else if (id == R.id.nav_create) {
            fragmentTransaction.replace(R.id.content_frame, fragmentSearchVideo);
            fragmentTransaction.addToBackStack("myStack").commit();
        } else if (id == R.id.nav_profile) {
            fragmentTransaction.replace(R.id.content_frame, fragmentProfile);
            fragmentTransaction.addToBackStack("myStack").commit();
        } else if (id == R.id.nav_logout) {
            mPrefs = getSharedPreferences("IDvalue", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            // The token is set to an empty string rather than removed. This reads the same as
            // onCreate's default.
            editor.putString("token", "");
            editor.commit();

            Intent intent = new Intent(this, LoginActivity.class);

            startActivity(intent);
            // finish keeps Back on the login screen from returning here.
            finish();
        } else if (id == R.id.share_room) {
            if (fragmentRoom != null && fragmentRoom.isVisible()) {
                // The link uses the static FragmentRoom.roomId, not the arguments this activity
                // passed in.
                String message = getResources().getString(R.string.invation) + "\nhttps://watchparty.example/room/" + FragmentRoom.roomId;
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(Intent.createChooser(share, getResources().getString(R.string.choose_social)));
            } else {
                Toast.makeText(this, getResources().getString(R.string.must_room), Toast.LENGTH_SHORT).show();
                // Returning false leaves the item unchecked. The early return also skips
                // closeDrawer, so the drawer stays open.
                return false;
            }
        } else if (id == R.id.nav_channels) {
            // Both the channels entry and the public chat entry show FragmentPublicChat.
            fragmentTransaction.replace(R.id.content_frame, fragmentPublicChat);
            fragmentTransaction.addToBackStack("myStack").commit();
        } else if (id == R.id.nav_public_chat) {
            fragmentTransaction.replace(R.id.content_frame, fragmentPublicChat);
            fragmentTransaction.addToBackStack("myStack").commit();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Joins the room id typed into the direct dialog through setFragmentRoom, which begins its own
     * transaction, as Enter and then OK may both call it.
     */
    public void directJoin(String roomID) {
        Bundle arguments = new Bundle();
        arguments.putString("id", roomID);
        setFragmentRoom(arguments, roomID);
    }

    /**
     * Opens a room after a ban check for it, in a transaction of its own. roomId is used only for
     * the ban check, and arguments reach the fragment as given.
     */
    public void setFragmentRoom(Bundle arguments, String roomId) {
        // проверка на бан!
        String bUrl = "room=" + roomId + "&token=" + token;
        // AsyncCheckBan receives a query string. Room "abc" with token "t1" gives
        // "room=abc&token=t1".
        AsyncCheckBan CB = new AsyncCheckBan(this);
        CB.execute(bUrl);
        Boolean ban = false;
        try {
            // get() waits up to BAN_CHECK_SECONDS for the ban check, which keeps the UI thread
            // from hanging on a slow network. If it is interrupted, fails or takes longer, ban
            // stays false and the room opens.
            ban = CB.get(BAN_CHECK_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        if (ban) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.you_banned), Toast.LENGTH_SHORT).show();
        } else {
            // A new fragment is created on each call, so each room gets fresh arguments.
            fragmentRoom = new FragmentRoom();
            fragmentRoom.setArguments(arguments);

            fragmentTransaction = fragmentManager.beginTransaction();
            // The "Room" tag lets the fragment manager find this fragment by tag.
            fragmentTransaction.replace(R.id.content_frame, fragmentRoom, "Room");
            fragmentTransaction.addToBackStack("myStack").commit();
        }
    }

    public void setFragmentSearchVideo() {
        fragmentSearchVideo = new FragmentSearchVideo();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragmentSearchVideo);
        fragmentTransaction.addToBackStack("myStack").commit();
    }

    public void setFragmentPublic() {
        fragmentPublic = new FragmentPublic();
        // popBackStack is asynchronous, so the entry count stays fixed during the loop, and one
        // pop is queued per entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // This then pops every entry inclusively, which empties the back stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragmentPublic);
        // As in onCreate, committing without addToBackStack makes the public screen the root.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // The volume keys always adjust the music stream and show the volume UI. Returning true
        // consumes the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is routed through onBackPressed so that an open drawer closes first.
                onBackPressed();
                break;
            default:
                // Any other key reports false without calling super.
                result = false;
                break;
        }

        return result;
    }

    //Yandex Metrica
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to the analytics library, paired with the pause report in onPause.
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destruction repeats the same reset of "src" and "type".
        editor.putString("src", "0");
        editor.putString("type", "0");
        editor.commit();
    }

    @Override
    protected void onPause() {
        // Reports the pause before super and resets the two keys, so leaving the activity clears
        // them.
        YandexMetrica.onPauseActivity(this);
        editor.putString("src", "0");
        editor.putString("type", "0");
        editor.commit();
        super.onPause();
    }
}
