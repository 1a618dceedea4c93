/*
 * Bridge called from WebView JavaScript that copies a reported playback state and time into static
 * fields of FragmentPlayerSound.
 */
package com.pelmenix.view;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JsInterface {
    Context mContext;

    JsInterface(Context c) {
        mContext = c;
    }
    @JavascriptInterface
    public void InputStateTime(String gstate, int gtime) {
        FragmentPlayerSound.state = gstate;
        FragmentPlayerSound.time = gtime;
    }
}
