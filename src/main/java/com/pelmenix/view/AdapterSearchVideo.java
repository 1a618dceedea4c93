/*
 * Shows search results as rows of a RecyclerView and turns a tap on a row into a new room.
 * onBindViewHolder fills a row from a DataSearchVideo. A click builds a session-creation URL from
 * the row's URL-encoded fields plus the device id, stores it in the shared Wrapper w and starts
 * GetRoom. GetRoom fetches the room id in the background. Back on the UI thread it either shows
 * the error text in a toast or hands id, type, source and a master flag to MainActivity to open
 * the room fragment. The context passed in must be a MainActivity, because onPostExecute casts it.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSearchVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount would return 0. The constructor always replaces it
     * with the caller's list.
     */
    List<DataSearchVideo> data= Collections.emptyList();
    DataFish current;
    int currentPos=0;
    private LayoutInflater inflater;
    private Context context;
    View view;
    /**
     * One Wrapper is shared by all rows. Each click overwrites url, videoType and videoSrc and
     * passes it to a new GetRoom, which reads those fields when its doInBackground starts.
     */
    Wrapper w = new Wrapper();

    // create constructor to initialize context and data
    String type;
    public AdapterSearchVideo(Context context, List<DataSearchVideo> data, String type){
        this.context = context;
        inflater= LayoutInflater.from(context);
        this.data = data;
        this.type = type;
    }

    // Inflate the layout when viewholder created
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.container_find_video, parent,false);
        return new MyHolder(view);
    }

    // Bind data
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder= (MyHolder) holder;
        // Declared final so the click listener below captures this row's item, not whatever the
        // adapter holds later.
        final DataSearchVideo current = data.get(position);

        myHolder.textFishName.setText(current.title);
        myHolder.textType.setText(current.videoType);
        // Concatenating with "" turns a null source into the text "null".
        myHolder.textPrice.setText(current.source + "");
        myHolder.textPrice.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

        Glide.with(context)
                .load(current.image)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(myHolder.ivFish);

        // A listener is set on every bind, so a recycled row always replaces its old listener with
        // one for the new item.
        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The type goes into the query as it is, while title, source and image are
                // URL-encoded with the platform default charset.
                String type = current.videoType;
                String title = URLEncoder.encode(current.title);
                String source = URLEncoder.encode(current.source);
                String image = URLEncoder.encode(current.image);
                String deviceId = Pelmenix.deviceId(context);
                w.url = "https://videohub.example/api/createsessionmobile?type="+type+"&title="+title+"&source="
                        +source+"&image="+image+"&deviceId="+deviceId;
                w.videoType = type;
                // videoSrc keeps the URL-encoded form. For the vk type onPostExecute decodes it
                // again, and other types reach the room still encoded.
                w.videoSrc = source;

                new GetRoom().execute(w);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder
    {
        TextView textFishName;
        TextView textType;
        TextView textPrice;
        TextView iconUsers;
        ImageView ivFish;

        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            textFishName = itemView.findViewById(R.id.textFishName);
            ivFish= itemView.findViewById(R.id.ivFish);
            textType= itemView.findViewById(R.id.textType);
            textPrice= itemView.findViewById(R.id.textPrice);
            iconUsers = itemView.findViewById(R.id.icon_users);
        }

    }


    /**
     * Creates the room on the server. It returns a fresh Wrapper with room, videoType and videoSrc
     * filled in, or with room null and result holding the error text.
     */
    class GetRoom extends AsyncTask<Wrapper, String, Wrapper> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Wrapper doInBackground(Wrapper... urlAdress) {

            Wrapper w = new Wrapper();

            String urlA = urlAdress[0].url;
            String type = urlAdress[0].videoType;
            String src = urlAdress[0].videoSrc;

            HttpRequest request;

            request = HttpRequest.get(urlA);

            String room = null;

            try {
                // request.body() performs the GET. A body that is not JSON throws JSONException
                // here.
                JSONObject jsonObjc = new JSONObject(request.body());
                // A missing "room" key also throws, so room stays null and result carries the
                // exception text that onPostExecute shows in the toast.
                room = jsonObjc.getString("room");

            } catch (JSONException e) {
                e.printStackTrace();
                w.result = e.toString();
            }

            w.videoSrc = src;
            w.videoType = type;
            w.room = room;

            return w;
        }

        @Override
        protected void onPostExecute(Wrapper result) {
            super.onPostExecute(result);

            // without a room from the server there is nothing to open
            if (result.room == null) {
                Toast.makeText(context, result.result, Toast.LENGTH_LONG).show();
                return;
            }

            Bundle arguments = new Bundle();

            // For vk the source was URL-encoded on click. It is URL-decoded with UTF-8 and the
            // result goes through Pelmenix.decodeBase64 before it is passed on.
            if(result.videoType.equals("vk")){
                try {
                    result.videoSrc = Pelmenix.decodeBase64(URLDecoder.decode(result.videoSrc, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            arguments.putString("id", result.room);
            arguments.putString("type", result.videoType);
            arguments.putString("src", result.videoSrc);
            // The device that creates the room always passes master as true.
            arguments.putBoolean("master", true);
            ((MainActivity) context).setFragmentRoom(arguments, result.room);

            // After the room fragment is set, the parent of the Nested scroll view is asked to
            // give focus to it.
            NestedScrollView NV = ((MainActivity) context).findViewById(R.id.Nested);
            NV.getParent().requestChildFocus(NV, NV);

        }
    }
}
