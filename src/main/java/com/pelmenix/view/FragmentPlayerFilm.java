/*
 * A player for this type that only shows FragmentPlayerNotSupport's message.
 */
package com.pelmenix.view;

public class FragmentPlayerFilm extends FragmentPlayerNotSupport {
}
