package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.OthersItem;

/**
 * Help page rows show only the page name, in the settings row layout. Items are added through
 * ArrayAdapter's own list.
 */
public class OthersAdapter extends ArrayAdapter<OthersItem> {

    private final Context context;

    public OthersAdapter(Context context){
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final OthersItem item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_others_name.setText(item.name);
        // The row has no value, but INVISIBLE keeps its space as in the settings list.
        holder.item_others_value.setVisibility(View.INVISIBLE);

        return convertView;
    }

    public static class ViewHolder {

        public final TextView item_others_name;
        public final TextView item_others_value;

        public ViewHolder(View view){
            item_others_name = (TextView) view.findViewById(R.id.item_settings_name);
            item_others_value = (TextView) view.findViewById(R.id.item_settings_value);
        }
    }
}
