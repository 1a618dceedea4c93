/*
 * Player contract: load a source at a start time and state, and report the current state and time.
 */
package com.pelmenix.view;

public interface InterfacePlayer {
    void initVideo(String previousSrc,String src,int timeSeconds,String state);
     String GetState();
    int GetTime();
}
