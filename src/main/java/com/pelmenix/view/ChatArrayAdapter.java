/*
 * Renders chat messages for a list view, inflating a fresh row on every call. Messages are kept in
 * chatMessageList, which add fills alongside the base adapter's own list, and getCount and getItem
 * read only chatMessageList. getView picks right for the user's own messages, left_gif for others'
 * stickers and left for others' text. Text and nicks pass through renderHtml before display.
 * Missing avatars and nicks are replaced in the message object itself before nick and avatar are
 * shown.
 */
package com.pelmenix.view;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

import java.util.ArrayList;
import java.util.List;

class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * These view fields are overwritten on every getView and hold only the most recently built
     * row's views.
     */
    private TextView chatText;
    private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
    private Context context;
    private TextView nickText;
    public ImageView avatarImage;
    private ImageView Sticker;

    @Override
    public void add(ChatMessage object) {
        // Only add feeds chatMessageList. Items placed in the base list by other ArrayAdapter
        // methods are not counted by getCount.
        chatMessageList.add(object);
        super.add(object);
    }

    public ChatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public int getCount() {
        return this.chatMessageList.size();
    }

    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    /**
     * Jsoup.clean with Whitelist.basic removes tags and attributes outside the basic set before
     * Html.fromHtml turns the rest into styled text.
     */
    private static CharSequence renderHtml(String html) {
        return Html.fromHtml(Jsoup.clean(html, Whitelist.basic()));
    }

    /**
     * convertView is not reused, so each call inflates a new row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ChatMessage chatMessageObj = getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // self is checked first, so the user's own messages never use the sticker layout. self and
        // isGif are unboxed here and in the gif check, so both must be non-null.
        if (chatMessageObj.self) {
            row = inflater.inflate(R.layout.right, parent, false);
            chatText = row.findViewById(R.id.msgr);
            chatText.setText(renderHtml(chatMessageObj.message));
        } else {
            if(chatMessageObj.isGif){
                row = inflater.inflate(R.layout.left_gif, parent, false);
                Sticker = row.findViewById(R.id.left_mgif);
                // The type is judged by the last three characters. For example, ".../a.gif" loads
                // animated and ".../a.png" loads static. Any other ending leaves the sticker view
                // with no image, and a message shorter than three characters throws.
                if (chatMessageObj.message.substring(chatMessageObj.message.length()-3).equals("gif")) {
                    Log.d("ssssssssssss", chatMessageObj.message.substring(chatMessageObj.message.length()-3));
                    Glide.with(context)
                            .load(chatMessageObj.message)
                            .asGif()
                            .crossFade()
                            .dontTransform()
                            .placeholder(R.drawable.placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(Sticker);
                }else if (chatMessageObj.message.substring(chatMessageObj.message.length()-3).equals("png")) {
                    Glide.with(context)
                            .load(chatMessageObj.message)
                            .crossFade()
                            .dontTransform()
                            .placeholder(R.drawable.placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(Sticker);
                }
            }else{
                row = inflater.inflate(R.layout.left, parent, false);
                chatText = row.findViewById(R.id.msgr);
                // Only others' text messages get clickable links.
                chatText.setMovementMethod(LinkMovementMethod.getInstance());
                chatText.setText(renderHtml(chatMessageObj.message));
            }
        }

        // All three layouts must contain nickms and avatarms, because every row reads them.
        nickText = row.findViewById(R.id.nickms);
        avatarImage = row.findViewById(R.id.avatarms);

        if(chatMessageObj.avatar == null || chatMessageObj.avatar.trim().equals("")){
            // The default is written into the message object, so later binds of the same message
            // skip this check.
            chatMessageObj.avatar = "https://videohub.example/assets/img/no_avatar.png";
        }

        if(chatMessageObj.nick == null || chatMessageObj.nick.trim().equals("")){
            chatMessageObj.nick = "empty";
        }

        nickText.setText(renderHtml(chatMessageObj.nick));
        Picasso.with(getContext()).load(chatMessageObj.avatar).into(avatarImage);
        return row;
    }
}
