/*
 * Shows order entries as selectable rows with an image, a price and a checkbox, laid out by entry
 * type. Type 1 shows a zero-padded number and a single-line name beside the image. Type 3 hides
 * the image and shows a multi-line name in a wider wrapper. Entries live in a list passed in at
 * construction and held by reference, and getCount and getItem read that list instead of the
 * ArrayAdapter's own store. Any exception while binding is printed, and the row is returned as it
 * stands.
 */
package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.common.Uri;
import com.brametor.domain.OrderItem;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.List;

public class OrderListAdapter extends ArrayAdapter<OrderItem> {
    private List<OrderItem> items;
    private Context context;

    /**
     * The base class is given no list; the items list stored here is the only store the overrides
     * below consult.
     */
    public OrderListAdapter(Context context, List<OrderItem> items) {
        super(context, 0);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the held list itself, so callers can change entries, such as their checked state, in
     * place.
     */
    public List<OrderItem> getItems() {
        return items;
    }

    @Override
    public OrderItem getItem(int position){return items.get(position);}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            OrderListAdapter.ViewHolder holder;
            if(convertView == null) {
                // Inflating with a null root means the layout root's own layout parameters are not
                // applied at this point.
                LayoutInflater inflater = LayoutInflater.from(getContext());

                convertView = inflater.inflate(R.layout.account_channel_list_item,null);

                holder = new OrderListAdapter.ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (OrderListAdapter.ViewHolder) convertView.getTag();
            }

            // All three text views start hidden on every bind, so a recycled row shows only what
            // this entry's type turns back on. A type of 2, or any other value, leaves them all
            // hidden.
            holder.numberText.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
            holder.nameTextMultiLine.setVisibility(View.GONE);

            // The cast expects the wrapper's parameters to be LinearLayout ones. Its width and
            // height are kept below, and only the weight changes.
            LinearLayout.LayoutParams origParams = (LinearLayout.LayoutParams) holder.channel_list_wrapper.getLayoutParams();

            OrderItem item = getItem(position);
            Helper.log("order item: " + item);
            if(item != null) {
                if(item.getType() == 1) {
                    holder.imageHolder.setVisibility(View.VISIBLE);
                    // With the image shown the wrapper takes weight 3; type 3 hides the image and
                    // gives the wrapper weight 4 instead.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(origParams.width, origParams.height, 3f);
                    holder.channel_list_wrapper.setLayoutParams(param);
                    holder.numberText.setVisibility(View.VISIBLE);
                    // The number is zero-padded to four digits, so 7 shows as 0007, while 12345
                    // shows in full.
                    holder.numberText.setText(String.format("%04d", item.getNumber()));
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(item.getName());
                } else if(item.getType() == 2) {

                } else if(item.getType() == 3) {
                    holder.imageHolder.setVisibility(View.GONE);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(origParams.width, origParams.height, 4f);
                    holder.channel_list_wrapper.setLayoutParams(param);
                    holder.nameTextMultiLine.setVisibility(View.VISIBLE);
                    holder.nameTextMultiLine.setText(item.getName());
                }

                // The image path is resolved against a fixed base address. It is then loaded
                // through the shared Picasso instance into the row's image view.
                PicassoCache.getPicassoInstance(context).load(Uri.resolve("http://tools.tv-provider.example/json/",item.getImage())).into(holder.image);

                // Two decimals after a dollar sign, so a price of 4.5 shows as $4.50.
                holder.priceText.setText(String.format("$%.2f", item.getPrice()));

                // Set in both directions because a recycled checkbox keeps the state of the entry
                // it last showed.
                if (item.isChecked()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView numberText;
        private TextView nameText;
        private TextView nameTextMultiLine;
        private ImageView image;
        private TextView priceText;
        private CheckBox checkBox;
        private RelativeLayout imageHolder;

        private RelativeLayout channel_list_wrapper;

        public ViewHolder(View view) {
            this.numberText = (TextView) view.findViewById(R.id.textViewNo);
            this.nameText = (TextView) view.findViewById(R.id.textViewName);
            this.nameTextMultiLine = (TextView) view.findViewById(R.id.textViewNameMultiLine);
            this.image = (ImageView) view.findViewById(R.id.imageViewIcon);
            this.priceText = (TextView) view.findViewById(R.id.priceText);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBoxOrder);

            this.imageHolder = (RelativeLayout) view.findViewById(R.id.imageHolder);

            this.channel_list_wrapper = (RelativeLayout) view.findViewById(R.id.channel_list_wrapper);
        }
    }
}
