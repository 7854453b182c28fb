/*
 * Renders each account entry as a list row with a name, an icon to the left of the name and up to
 * two value lines. Recycled rows are reused through a holder stored in the row's tag. Rows are
 * filled from the adapter's own item store, which the constructor leaves empty, so entries must be
 * added through the ArrayAdapter methods before anything shows.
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
import com.brametor.domain.ItemAccount;

public class AccountAdapter extends ArrayAdapter<ItemAccount> {

    private final Context context;
    private ColorFilter whiteFilter;

    public AccountAdapter(Context context){
        super(context, 0);
        this.context = context;
        whiteFilter = new LightingColorFilter(-1, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final ItemAccount item = getItem(position);
        ViewHolder holder;

        // A null convertView means no recycled row is on offer, so a new row is inflated and its
        // child lookups are cached once in the tag. Recycled rows reuse that holder, which is why
        // every view below is set on each call rather than only when it changes.
        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_account, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_account_name.setText(item.name);
        // The int overload takes resource ids, so item.drawable is an id placed on the left, and 0
        // puts no drawable on the other three sides.
        holder.item_account_name.setCompoundDrawablesWithIntrinsicBounds(item.drawable, 0, 0, 0);

        // A missing or empty first value is made invisible rather than gone, so the row keeps its
        // space. The second value below is removed entirely instead, so the row closes up.
        if (item.value != null && !item.value.isEmpty()) {
            holder.item_account_value.setVisibility(View.VISIBLE);
            holder.item_account_value.setText(item.value);
        } else {
            holder.item_account_value.setVisibility(View.INVISIBLE);
        }

        if (item.value2 != null && !item.value2.isEmpty()) {
            holder.item_account_value_two.setVisibility(View.VISIBLE);
            holder.item_account_value_two.setText(item.value2);
        } else {
            holder.item_account_value_two.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ViewHolder {

        public final TextView item_account_name;
        public final TextView item_account_value;
        public final TextView item_account_value_two;

        public ViewHolder(View view){
            item_account_name = (TextView) view.findViewById(R.id.item_account_name);
            item_account_value = (TextView) view.findViewById(R.id.item_account_value);
            item_account_value_two = (TextView) view.findViewById(R.id.item_account_value_two);
        }
    }
}
