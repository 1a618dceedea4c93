/*
 * Plays through FragmentPlayerSound's page, sending type "youtube" in its query.
 */
package com.pelmenix.view;

public class FragmentPlayerYoutube extends FragmentPlayerSound {
    public FragmentPlayerYoutube() {
        type = "youtube";
    }
}
