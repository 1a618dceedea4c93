/*
 * Fetches the stream link for src with AsyncVideoSibnet, then calls play with that src so that a
 * late link for an older video is dropped.
 */
package com.pelmenix.view;

public class FragmentPlayerSibnet extends FragmentPlayerVideo {
    @Override
    void findLink(final String src) {
        new AsyncVideoSibnet(getActivity()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                play(src, result);
            }
        }.execute(src);
    }
}
