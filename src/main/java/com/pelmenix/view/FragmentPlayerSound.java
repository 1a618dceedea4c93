/*
 * Gives each fragment a WebView that loads the bundled player.html page, with the type, start
 * time, start state and encoded video id in its query, and exposes JsInterface to the page. A new
 * source reloads the page, while the same source only calls the page's sync function. The state
 * and time fields are static, so all instances share them, and load resets them before each page
 * load. FragmentPlayerYoutube and FragmentPlayerRutube change only type.
 */
package com.pelmenix.view;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Plays sound (and, through its subclasses, youtube and rutube) in a WebView showing assets/player.html;
 * the page reports its state and time through JsInterface into the static fields.
 */
public class FragmentPlayerSound extends Fragment implements InterfacePlayer {
    /**
     * Static and shared by all instances, so a new player reports whatever the last page left
     * until load resets it.
     */
    public static String state = "2";
    public static int time = 0;
    WebView webView;
    String type = "sound";
    String src;
    int startTime;
    String startState;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // From API 17 on, the page may start playback without a tap; older versions lack this
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The page reaches JsInterface as its global Android object.
        webView.addJavascriptInterface(new JsInterface(getActivity()), "Android");
        // initVideo may have come before the view existed
        if (src != null)
            load();
        return webView;
    }

    @Override
    public void initVideo(String previousSrc, String src, int timeSeconds, String state) {
        // On the first call this.src is null, so equals is false and the page loads.
        boolean load = !src.equals(this.src);
        this.src = src;
        // Kept in seconds, because it goes straight into the page's t parameter and its sync call.
        startTime = timeSeconds;
        // only "1" or "2" goes into the page's script
        startState = state.equals("1") ? "1" : "2";
        if (webView == null)
            return;
        // For the same source there is no reload: the page's sync function gets the time and
        // state, so time 42 with state "1" sends javascript:sync(42,'1').
        if (load)
            load();
        else
            webView.loadUrl("javascript:sync(" + startTime + ",'" + startState + "')");
    }

    void load() {
        // Reset before loading, so that GetState and GetTime give "2" and 0 until the new page
        // reports.
        state = "2";
        time = 0;
        // Uri.encode escapes the source, so an "&" or "=" inside it can't split the query.
        webView.loadUrl("file:///android_asset/player.html?type=" + type + "&t=" + startTime
                + "&s=" + startState + "&id=" + Uri.encode(src));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the pause on to the WebView so that it pauses its own processing as well.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public String GetState() {
        return state;
    }

    @Override
    public int GetTime() {
        return time;
    }
}
