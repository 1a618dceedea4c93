/*
 * A player that only shows the player_not_supported text centred and ignores every video it is
 * given, always reporting a stopped state at time zero.
 */
package com.pelmenix.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentPlayerNotSupport extends Fragment implements InterfacePlayer {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.player_not_supported);
        return text;
    }

    @Override
    public void initVideo(String previousSrc, String src, int timeSeconds, String state) {
    }

    @Override
    public String GetState() {
        // "2" is the not-playing state, the same value FragmentPlayerVideo.GetState gives when its
        // VideoView is not playing.
        return "2";
    }

    @Override
    public int GetTime() {
        return 0;
    }
}
