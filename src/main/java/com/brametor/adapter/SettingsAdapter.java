/*
 * Renders each settings entry as a row with a name, a left-hand icon and an optional value,
 * reusing recycled rows through a holder kept in the view tag.
 */
package com.brametor.adapter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.ItemSettings;

public class SettingsAdapter extends ArrayAdapter<ItemSettings> {

    private final Context context;
    private ColorFilter whiteFilter;

    public SettingsAdapter(Context context){
        super(context, 0);
        this.context = context;
        whiteFilter = new LightingColorFilter(-1, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // Items come from the ArrayAdapter store, which starts empty since the constructor
        // supplies no list.
        final ItemSettings item = getItem(position);
        ViewHolder holder;

        // A new row is inflated, and its two text views looked up once, only when no recycled row
        // is offered. Otherwise the cached holder is reused and both views are fully reset below.
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_settings_name.setText(item.name);
        // Resource-id overload: item.drawable goes on the left, and 0 leaves the top, right and
        // bottom sides without a drawable.
        holder.item_settings_name.setCompoundDrawablesWithIntrinsicBounds(item.drawable, 0, 0, 0);

        // A null or empty value hides the value view with INVISIBLE, so it still takes its space
        // and the row keeps the same layout whether or not a value is shown.
        if (item.value != null && !item.value.isEmpty()) {
            holder.item_settings_value.setVisibility(View.VISIBLE);
            holder.item_settings_value.setText(item.value);
        } else {
            holder.item_settings_value.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public static class ViewHolder {

        public final TextView item_settings_name;
        public final TextView item_settings_value;

        public ViewHolder(View view){
            item_settings_name = (TextView) view.findViewById(R.id.item_settings_name);
            item_settings_value = (TextView) view.findViewById(R.id.item_settings_value);
        }
    }
}
