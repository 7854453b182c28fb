/*
 * Renders VOD search results as rows with a cover image and a title, recycling rows through a
 * holder kept in the view tag. The cover comes from the large image address when the device is
 * detected as 1080p, and from the small one otherwise. That check runs once, when the adapter is
 * built.
 */
package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.Vod;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

public class VodSearchAdapter extends ArrayAdapter<Vod> {

    private final Context context;
    private boolean is1080p;

    public VodSearchAdapter(Context context){
        super(context, 0);
        this.context = context;
        this.is1080p = Helper.is1080(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final Vod item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_vod_search, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A failure while setting up the image request is logged and ignored, so the title below
        // is still set. Picasso loads asynchronously, so this block only sees exceptions thrown
        // while the request is built.
        try {
            if(is1080p){
                PicassoCache.getPicassoInstance(context).load(item.bigImageUri).into(holder.item_vod_icon);
            } else {
                PicassoCache.getPicassoInstance(context).load(item.smallImageUri).into(holder.item_vod_icon);
            }
        } catch (Exception e){
            Helper.logError("Image not found ", e);
        }

        // The title is set on every bind, replacing the text a recycled row held for an earlier
        // result.
        holder.item_vod_text.setText(item.name);

        return convertView;
    }

    public static class ViewHolder {

        public final ImageView item_vod_icon;
        public final TextView item_vod_text;

        public ViewHolder(View view){
            item_vod_icon = (ImageView) view.findViewById(R.id.item_vod_search_icon);
            item_vod_text = (TextView) view.findViewById(R.id.item_vod_search_text);
        }
    }
}
