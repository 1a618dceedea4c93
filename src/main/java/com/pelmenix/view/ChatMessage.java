/*
 * Holds one chat line: its text or sticker URL, the sender's nick and avatar URL, and flags for
 * own message and sticker.
 */
package com.pelmenix.view;

public class ChatMessage {
    public Boolean left;
    public String message;
    public Boolean self;
    public String nick;
    public String avatar;
    public Boolean isGif;

    public ChatMessage(Boolean left, String message, Boolean self, String nick, String avatar, Boolean isGif) {
        super();
        this.left = left;
        this.message = message;
        this.self = self;
        this.nick = nick;
        this.avatar = avatar;
        this.isGif = isGif;
    }
}
