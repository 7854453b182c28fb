/*
 * Turns each credit card entry into a row of up to four labelled lines: card type, number, holder
 * name and expiry. Each line is prefixed with a localized label and collapsed when its value is
 * absent. Rows are recycled through a holder kept in the view tag, so each call sets both text and
 * visibility for every line to undo whatever a previous card left behind.
 */
package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.CreditCard;

public class CreditCardAdapter extends ArrayAdapter<CreditCard> {

    private final Context context;

    public CreditCardAdapter(Context context){
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final CreditCard item = getItem(position);
        ViewHolder holder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_credit_card, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String ccName = null;

        // The method code maps 1, 2 and 3 to brand names, and any other code gives an empty brand.
        // An unknown code therefore still shows the line as the label followed by ": " with
        // nothing after it. A null code leaves ccName null and hides the line.
        if(item.cc_method != null){
            switch(item.cc_method){
                case 1:
                    ccName = "Visa";
                    break;
                case 2:
                    ccName = "MasterCard";
                    break;
                case 3:
                    ccName = "Amex";
                    break;
                default:
                    ccName = "";
                    break;
            }
        }

        // The type line shows whenever cc_method is non-null. For example, a code of 2 yields the
        // type label, then ": ", then MasterCard.
        if(ccName != null && !ccName.equals("null")) {
            ccName = context.getString(R.string.credit_card_type) + ": " + ccName;

            holder.creditCardName.setVisibility(View.VISIBLE);
            holder.creditCardName.setText(ccName);
        } else {
            holder.creditCardName.setVisibility(View.GONE);
        }

        // Each remaining field counts as absent both when it is null and when it holds the literal
        // text "null". An absent field collapses its line with GONE, so the later lines move up.
        if(item.cc_num != null && !item.cc_num.equals("null")) {
            String ccNo = context.getString(R.string.credit_card_no) + ": " + item.cc_num;

            holder.creditCardNo.setVisibility(View.VISIBLE);
            holder.creditCardNo.setText(ccNo);
        } else {
            holder.creditCardNo.setVisibility(View.GONE);
        }

        if(item.cc_name != null && !item.cc_name.equals("null")) {
            String ccHolderName = context.getString(R.string.credit_card_holder_name) + ": " + item.cc_name;

            holder.creditCardHolderName.setVisibility(View.VISIBLE);
            holder.creditCardHolderName.setText(ccHolderName);
        } else {
            holder.creditCardHolderName.setVisibility(View.GONE);
        }

        if(item.cc_expiry != null && !item.cc_expiry.equals("null")) {
            String ccExpiry = context.getString(R.string.credit_card_expiry) + ": " + item.cc_expiry;

            holder.creditCardExpiry.setVisibility(View.VISIBLE);
            holder.creditCardExpiry.setText(ccExpiry);
        } else {
            holder.creditCardExpiry.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ViewHolder {

        public final TextView creditCardName;
        public final TextView creditCardHolderName;
        public final TextView creditCardNo;
        public final TextView creditCardExpiry;

        public ViewHolder(View view){
            creditCardName = (TextView) view.findViewById(R.id.account_credit_card_name);
            creditCardHolderName = (TextView) view.findViewById(R.id.account_credit_card_holder_name);
            creditCardNo = (TextView) view.findViewById(R.id.account_credit_card_no);
            creditCardExpiry = (TextView) view.findViewById(R.id.account_credit_card_expiry);
        }
    }
}
