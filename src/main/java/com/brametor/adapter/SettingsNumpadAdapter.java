/*
 * Draws the numpad keys for a settings screen, where FAV and PREV show their icon and every other
 * key shows its name as text. Unlike the main numpad, it applies no greying, colour filter or
 * touch listener, so a key looks the same whatever features are on.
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
import com.brametor.domain.ItemNumpad;

public class SettingsNumpadAdapter extends ArrayAdapter<ItemNumpad> {

    private final Context context;

    public SettingsNumpadAdapter(Context context){
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final ItemNumpad item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings_numpad, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the visibility of both views, since a recycled row may have shown the
        // other kind of key. INVISIBLE keeps the hidden view's space in the cell.
        if(item.name.equals("FAV") || item.name.equals("PREV")){
            holder.item_numpad_text.setVisibility(View.INVISIBLE);
            holder.item_numpad_icon.setVisibility(View.VISIBLE);

            // The icon drawable is replaced only when the item carries one.
            if(holder.item_numpad_icon != null && item.icon != null) {
                holder.item_numpad_icon.setVisibility(View.VISIBLE);
                holder.item_numpad_icon.setImageDrawable(item.icon);
            }
        } else {
            holder.item_numpad_icon.setVisibility(View.INVISIBLE);
            holder.item_numpad_text.setVisibility(View.VISIBLE);

            if(holder.item_numpad_text != null){
                // Text keys show the item name unchanged, for example PVR.
                holder.item_numpad_text.setText(item.name);
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView item_numpad_icon;
        public final TextView item_numpad_text;

        public ViewHolder(View view){
            item_numpad_icon = (ImageView) view.findViewById(R.id.item_numpad_icon);
            item_numpad_text = (TextView) view.findViewById(R.id.item_numpad_text);
        }
    }
}
