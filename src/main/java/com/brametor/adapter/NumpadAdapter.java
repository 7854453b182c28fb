/*
 * Draws the remote-style numpad grid, where each key shows either an icon (FAV and PREV) or its
 * name as text, and feature keys are greyed when their feature is off. For REP, PVR, VOD and EPG a
 * feature counts as off only when both the shared BusinessGlobal flag and the matching value in
 * the "features" preferences are 0. PIP depends on its global flag alone. FAV depends on
 * favoritesEnabled alone and is tinted through a colour filter on its icon. The PC key also sets a
 * global touch flag before normal touch handling runs.
 */
package com.brametor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.domain.ItemNumpad;
import com.brametor.utils.GlobalVariables;

public class NumpadAdapter extends ArrayAdapter<ItemNumpad> {

    private final Context context;
    /**
     * Preferences file read on each bind for the per-feature switches; an absent key reads as 0,
     * which counts as disabled.
     */
    SharedPreferences prefs;

    public NumpadAdapter(Context context){
        super(context, 0);
        this.context = context;
        prefs = context.getSharedPreferences("features", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final ItemNumpad item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_numpad, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the listener is attached only for the PC key and cleared for every
        // other key. Without the reset, a reused row would keep setting the flag for whatever key
        // it later shows.
        if(item.name.equals("PC")){
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GlobalVariables.fromPCDialogOnTouch = true;
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // focus handling still runs after the flag is set.
                    return false;
                }
            });
        } else {
            convertView.setOnTouchListener(null);
        }

        if(item.name.equals("FAV") || item.name.equals("PREV")){
            holder.item_numpad_text.setVisibility(View.INVISIBLE);
            holder.item_numpad_icon.setVisibility(View.VISIBLE);

            if(holder.item_numpad_icon != null && item.icon != null) {
                holder.item_numpad_icon.setVisibility(View.VISIBLE);
                holder.item_numpad_icon.setImageDrawable(item.icon);
            }
        } else {
            holder.item_numpad_icon.setVisibility(View.INVISIBLE);
            holder.item_numpad_text.setVisibility(View.VISIBLE);

            if(holder.item_numpad_text != null){
                // set text
                holder.item_numpad_text.setText(item.name);
                // Restoring the colours captured at inflation undoes any grey left by a recycled
                // row, so the checks below only ever need to set grey, never clear it.
                holder.item_numpad_text.setTextColor(holder.defaultTextColors);

                // grey replay
                if(item.name.equals("REP") && BusinessGlobal.replayEnabled == 0 && prefs.getInt("replay", 0) == 0){
                    holder.item_numpad_text.setTextColor(context.getResources().getColor(R.color.color_numpad_gray));
                }

                // grey PVR
                if(item.name.equals("PVR") && BusinessGlobal.pvrEnabled == 0 && prefs.getInt("pvr", 0) == 0){
                    holder.item_numpad_text.setTextColor(context.getResources().getColor(R.color.color_numpad_gray));
                }

                // grey VOD
                if(item.name.equals("VOD") && BusinessGlobal.vodEnabled == 0 && prefs.getInt("vod", 0) == 0){
                    holder.item_numpad_text.setTextColor(context.getResources().getColor(R.color.color_numpad_gray));
                }

                // grey PIP
                if(item.name.equals("PIP") && BusinessGlobal.pipEnabled == 0){
                    holder.item_numpad_text.setTextColor(context.getResources().getColor(R.color.color_numpad_gray));
                }

                // grey EPG button
                if(item.name.equals("EPG") && BusinessGlobal.epgEnabled == 0 && prefs.getInt("epg", 0) == 0){
                    holder.item_numpad_text.setTextColor(context.getResources().getColor(R.color.color_numpad_gray));
                }
            }
        }

        // Grey OUT fav button if it is disabled

        if(item.name.equals("FAV") && BusinessGlobal.favoritesEnabled == 0){
            holder.item_numpad_icon.setColorFilter(context.getResources().getColor(R.color.color_numpad_gray));
        } else {
            holder.item_numpad_icon.clearColorFilter();
        }

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView item_numpad_icon;
        public final TextView item_numpad_text;
        /**
         * Snapshot of the text colours as inflated from the layout, used to reset recycled rows;
         * it is null when the layout has no text view.
         */
        public final ColorStateList defaultTextColors;

        public ViewHolder(View view){
            item_numpad_icon = (ImageView) view.findViewById(R.id.item_numpad_icon);
            item_numpad_text = (TextView) view.findViewById(R.id.item_numpad_text);
            defaultTextColors = item_numpad_text != null ? item_numpad_text.getTextColors() : null;
        }
    }
}
