package com.pelmenix.view;

public interface InterfacePlayer {
    void initVideo(String string,String type,int timecode,String extension);
     String GetState();
    int GetTime();
}
