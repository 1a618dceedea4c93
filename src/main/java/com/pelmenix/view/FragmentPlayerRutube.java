/*
 * Plays through FragmentPlayerSound's page, sending type "rutube" in its query.
 */
package com.pelmenix.view;

public class FragmentPlayerRutube extends FragmentPlayerSound {
    public FragmentPlayerRutube() {
        type = "rutube";
    }
}
