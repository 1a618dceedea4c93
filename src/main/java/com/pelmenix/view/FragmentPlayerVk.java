/*
 * Fetches the stream link for src with AsyncVkVideo, then calls play with that src so that a late
 * link for an older video is dropped.
 */
package com.pelmenix.view;

public class FragmentPlayerVk extends FragmentPlayerVideo {
    @Override
    void findLink(final String src) {
        new AsyncVkVideo(getActivity()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                play(src, result);
            }
        }.execute(src);
    }
}
