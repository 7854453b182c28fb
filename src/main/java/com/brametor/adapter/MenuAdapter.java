package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.ItemMenu;

/**
 * Menu cells show the item's icon and the word for its name, the string menu_<name>. A feature
 * that is not allowed comes with its "not allowed" icon, so the cell needs no flag of its own.
 * The item's Drawable is set as is, so a color filter put on it by the menu shows after
 * notifyDataSetChanged.
 */
public class MenuAdapter extends ArrayAdapter<ItemMenu> {

    private final Context context;

    public MenuAdapter(Context context){
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final ItemMenu item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_menu, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_menu_icon.setImageDrawable(item.icon);
        holder.item_menu_name.setText(context.getResources().getIdentifier("menu_" + item.name, "string", context.getPackageName()));

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView item_menu_icon;
        public final TextView item_menu_name;

        public ViewHolder(View view){
            item_menu_icon = (ImageView) view.findViewById(R.id.item_menu_icon);
            item_menu_name = (TextView) view.findViewById(R.id.item_menu_name);
        }
    }
}
