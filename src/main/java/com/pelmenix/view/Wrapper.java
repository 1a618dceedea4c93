/*
 * Carries results from background tasks to onPostExecute. Each task fills its own subset, and the
 * others stay null.
 */
package com.pelmenix.view;

import android.graphics.Bitmap;

public class Wrapper {
    public String success, color, nick, message, room, type, url;
    public String result, userDescription, socilLink, birthday;
    public String videoSrc, videoType, myviVideo, myviUuid, urlAvatar;
    public Bitmap avatar;
    public Integer sex;
}
