package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brametor.R;

import java.util.List;

/**
 * Genre buttons of the EPG search, drawn as numpad keys with their label as text. The list passed
 * in is ArrayAdapter's own, so the button at a position is the caller's label at that position.
 */
public class EpgSearchButtonsAdapter extends ArrayAdapter<String> {

    private final Context context;

    public EpgSearchButtonsAdapter(Context context, List<String> buttons){
        super(context, 0, buttons);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final String label = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_numpad, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The key's icon is never used, so only the text shows.
        holder.item_button_icon.setVisibility(View.INVISIBLE);
        holder.item_button_text.setVisibility(View.VISIBLE);
        holder.item_button_text.setText(label);

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView item_button_icon;
        public final TextView item_button_text;

        public ViewHolder(View view){
            item_button_icon = (ImageView) view.findViewById(R.id.item_numpad_icon);
            item_button_text = (TextView) view.findViewById(R.id.item_numpad_text);
        }
    }
}
