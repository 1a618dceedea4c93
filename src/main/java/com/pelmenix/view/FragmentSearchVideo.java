/*
 * Provides a video search screen: the user picks a source from a dialog, types a query, and either
 * the search button or the keyboard's send action starts AsyncSearchVideo. The query and source
 * key are passed to it along with the fragment's view and RecyclerView to fill. The chosen key is
 * kept only as the text of the typeVideo button, which searchFunc reads back. A hint line next to
 * the input names the source for most choices.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentSearchVideo extends Fragment {
    private View FragmentView;
    public RecyclerView mRecyclerView;
    private LinearLayout mSearch;
    private EditText mSearchText;
    private Button typeVideo;
    private TextView hintSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentView = inflater.inflate(R.layout.fragment_video_search, container, false);
        typeVideo = FragmentView.findViewById(R.id.type_video);
        hintSearch = FragmentView.findViewById(R.id.hintSearch);
        mSearch = FragmentView.findViewById(R.id.search_bt);
        mSearchText = FragmentView.findViewById(R.id.search_input);
        mRecyclerView = FragmentView.findViewById(R.id.videos_found);
        typeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seven display labels; the index of the tapped label is mapped to a short source
                // key below.
                final CharSequence[] sources = {"YouTube", "Cloud or direct link", "Vkontakte (vk.com)", "odnocklassniki (ok.ru)","Rutube","SounClound","Sibnet"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.videoFrom));
                builder.setItems(sources, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stays "" if the index matches none of the seven cases.
                        String type = "";
                        if(which == 0){type = "youtube";}
                        if(which == 1){type = "direct";}
                        if(which == 2){type = "vk";}
                        if(which == 3){type = "ok";}
                        if(which == 4){type = "rutube";}
                        if(which == 5){type = "sound";}
                        if(which == 6){type = "sibnet";}
                        // The button text doubles as the stored key, so before any choice
                        // searchFunc sends whatever text the layout gives the button.
                        typeVideo.setText(type);
                        // The hint is cleared for the keys chosen at indexes 0 and 4; any other
                        // key gets the localized hint plus the key, e.g. "vk" gives the hint
                        // followed by " vk".
                        if (type.equals("youtube")||type.equals("rutube")) {
                            hintSearch.setText("");
                        } else {
                            hintSearch.setText(getResources().getString(R.string.hintSearch) + " " + type);
                        }
                    }
                });
                builder.show();
            }
        });
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               searchFunc();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    searchFunc();
                }
            // Returns true for every action, so the editor action is consumed even when no search
            // starts.
            return true;}
        });
        return FragmentView;
    }

    public void searchFunc(){
        // Blank or whitespace-only queries only show a toast; no search task starts.
        if (mSearchText.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.cant_empty), Toast.LENGTH_LONG).show();
        } else {
            // Passes the untrimmed query and the button's current text as the source key; a new
            // task is created on each call.
            new AsyncSearchVideo(getActivity(), FragmentView, mRecyclerView).execute(mSearchText.getText().toString(), typeVideo.getText().toString());
        }
    }
}
