package com.pelmenix.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a stream link in a VideoView; each subclass finds the link with its own AsyncTask.
 */
public abstract class FragmentPlayerVideo extends Fragment implements InterfacePlayer {
    VideoView videoView;
    String src;
    String link;
    int time;
    String state = "2";

    // Runs the AsyncTask that finds the stream link of src and hands it to play(src, link)
    abstract void findLink(String src);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        videoView = new VideoView(getActivity());
        frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setMediaController(new MediaController(getActivity()));
        // initVideo may have come before the view existed
        if (src != null)
            findLink(src);
        return frame;
    }

    @Override
    public void initVideo(String previousSrc, String src, int timeSeconds, String state) {
        boolean load = !src.equals(this.src);
        this.src = src;
        this.time = timeSeconds * 1000;
        this.state = state;
        if (videoView == null)
            return;
        if (load) {
            link = null;
            findLink(src);
        } else if (link != null) {
            sync();
        }
    }

    void play(String forSrc, String link) {
        // a link found for an earlier video comes too late
        if (!forSrc.equals(src))
            return;
        this.link = link;
        videoView.setVideoPath(link);
        sync();
    }

    void sync() {
        if (Math.abs(videoView.getCurrentPosition() - time) > 2000)
            videoView.seekTo(time);
        if (state.equals("1"))
            videoView.start();
        else
            videoView.pause();
    }

    @Override
    public String GetState() {
        return videoView != null && videoView.isPlaying() ? "1" : "2";
    }

    @Override
    public int GetTime() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }
}
