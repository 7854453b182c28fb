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

import java.util.List;

/**
 * Grid cells of a VOD row, each a poster and a name. The list passed in is ArrayAdapter's own,
 * so getItem returns the caller's Vod at that position.
 */
public class VodAdapter extends ArrayAdapter<Vod> {

    private final Context context;
    private boolean is1080p;

    public VodAdapter(Context context, List<Vod> vods){
        super(context, 0, vods);
        this.context = context;
        // 1080 screens load bigImageUri and others smallImageUri, as in the search results.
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

        // A failure while starting the image load is logged only; the cell still gets its name.
        try {
            if(is1080p){
                PicassoCache.getPicassoInstance(context).load(item.bigImageUri).into(holder.item_vod_icon);
            } else {
                PicassoCache.getPicassoInstance(context).load(item.smallImageUri).into(holder.item_vod_icon);
            }
        } catch (Exception e){
            Helper.logError("Image not found ", e);
        }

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
