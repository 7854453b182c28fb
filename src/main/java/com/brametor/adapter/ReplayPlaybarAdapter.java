/*
 * Builds each replay playbar entry as a single image whose drawable comes from the item's resource
 * id. The image's view tag carries the item's tag, so code holding only the view can read it back.
 * A fresh row is inflated on every call, and convertView is not reused.
 */
package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brametor.R;
import com.brametor.domain.ReplayPlaybarItem;

public class ReplayPlaybarAdapter extends ArrayAdapter<ReplayPlaybarItem> {

    private Context context;

    public ReplayPlaybarAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ReplayPlaybarItem item = getItem(position);

        // Inflate view
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_replay_playbar, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.item_replay_playbar_image);
        image.setImageResource(item.image);
        image.setTag(item.tag);

        return view;
    }
}
