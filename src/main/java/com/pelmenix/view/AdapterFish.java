/*
 * Binds a list of DataFish into container_fish rows. The title and subtitle go into two text
 * views, the count into a third drawn in the accent colour, and Glide loads the image. Each
 * adapter has one fixed type, so either every row it binds gets the room click handler or none
 * does. The constructor keeps the caller's list by reference without copying it, so callers can
 * read it back through the data field.
 */
package com.pelmenix.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * Rows of rooms (type "room") or channels (type "channel"). Only a room row opens something: the
 * room whose id is its subtitle, through MainActivity.setFragmentRoom, which checks for a ban first.
 */
public class AdapterFish extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataFish> data = Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Compared with "room" on every bind, so it must not be null.
     */
    String type;

    public AdapterFish(Context context, List<DataFish> data, String type) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.container_fish, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates MyHolder.
        MyHolder myHolder = (MyHolder) holder;
        // Final so that the click listener below can capture this row's item.
        final DataFish current = data.get(position);

        myHolder.textFishName.setText(current.title);
        myHolder.textType.setText(current.subtitle);
        // Concatenating with "" turns the number into a string. Passing the number alone would
        // pick setText(int), which treats it as a string resource id.
        myHolder.textPrice.setText(current.count + "");
        myHolder.textPrice.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

        // The placeholder shows while the image loads and stays there if loading fails.
        Glide.with(context)
                .load(current.image)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(myHolder.ivFish);

        if (type.equals("room")) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    // The subtitle doubles as the room id: it goes into the "id" argument and
                    // again as setFragmentRoom's second argument.
                    arguments.putString("id", current.subtitle);
                    ((MainActivity) context).setFragmentRoom(arguments, current.subtitle);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up the row's four views once, so that binding only sets their contents.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        TextView textFishName;
        TextView textType;
        TextView textPrice;
        ImageView ivFish;

        public MyHolder(View itemView) {
            super(itemView);
            textFishName = itemView.findViewById(R.id.textFishName);
            ivFish = itemView.findViewById(R.id.ivFish);
            textType = itemView.findViewById(R.id.textType);
            textPrice = itemView.findViewById(R.id.textPrice);
        }
    }
}
