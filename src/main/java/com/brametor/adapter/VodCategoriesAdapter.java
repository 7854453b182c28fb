/*
 * Drives a two-level list from two structures. A group position indexes the header list, and that
 * header looks up its child list in the map, so every header needs a map entry or getChildrenCount
 * and getChild throw a NullPointerException. Group and child rows share one binding method that
 * inflates or reuses a row, writes the name and hides the value column. Ids are plain positions
 * and are reported as unstable.
 */
package com.brametor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.domain.VodCategory;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of VOD categories: each header string keys its list of categories in the
 * child map. Group and child rows use the settings row layout, with the name only.
 */
public class VodCategoriesAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Both structures are held as passed in, not copied, so the adapter reads whatever the
     * caller's list and map hold at each call.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<VodCategory>> listDataChild;

    public VodCategoriesAdapter(Context context, List<String> listDataHeader,
                                HashMap<String, List<VodCategory>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: headers ["Movies", "Series"] with "Series" mapped to three categories gives
        // getChildrenCount(1) = 3.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are child positions only, so the same id repeats in every group; hasStableIds
        // returning false keeps the list from relying on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bindRow((String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bindRow(((VodCategory) getChild(groupPosition, childPosition)).name, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Groups and children use one layout, so a recycled group row can be bound as a child row and
     * the other way round; the tagged holder fits either.
     */
    private View bindRow(String name, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_category_name.setText(name);
        // INVISIBLE rather than GONE keeps the value column's space, so names line up as in the
        // settings list.
        holder.item_category_value.setVisibility(View.INVISIBLE);

        return convertView;
    }

    public static class ViewHolder {

        public final TextView item_category_name;
        public final TextView item_category_value;

        public ViewHolder(View view) {
            item_category_name = (TextView) view.findViewById(R.id.item_settings_name);
            item_category_value = (TextView) view.findViewById(R.id.item_settings_value);
        }
    }
}
