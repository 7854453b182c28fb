/*
 * Shows VOD banners in a RecyclerView as fixed-size selectable image views, loading each image
 * from a fixed base address plus the banner's path. The adapter keeps a single selected position,
 * where -1 means none. A tap or performClick marks that position, rebinds every item so only it
 * shows as selected, and then passes the banner to the registered listener.
 */
package com.brametor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brametor.R;
import com.brametor.domain.VodBanner;
import com.brametor.elements.vod.SelectableImageView;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.List;

public class VodBannersAdapter extends RecyclerView.Adapter<VodBannersAdapter.ViewHolder> {

    /**
     * Cell size shared by every item, computed once in the constructor from dimension resources.
     */
    private int mItemWidth, mItemHeight;
    private OnItemClickListener mListener;
    private List<VodBanner> banners;
    private int mSelectedPosition = -1;

    public VodBannersAdapter(Context context, List<VodBanner> banners) {
        this.banners = banners;
        int width = (int)context.getResources().getDimension(R.dimen.one_minute_width);
        // The cast applies only to the Helper.minutes result, which is then integer-divided by
        // 60000 and multiplied by the one-minute width. A result of 1,800,000 would give 30
        // one-minute widths, and any remainder below 60000 is dropped.
        mItemWidth = (int) Helper.minutes(30L) / 60000 * width;
        this.mItemHeight = (int)context.getResources().getDimension(R.dimen.epg_item_height);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectableImageView view = new SelectableImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, mItemHeight));
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position field is refreshed on every bind, so the click resolves to
                // the item currently shown in this cell.
                onItemClick(holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.setPosition(position);
        String imagePath = "http://tools.tv-provider.example/json/" + banners.get(position).banner_img;
        PicassoCache.getPicassoInstance(viewHolder.mImageView.getContext()).load(imagePath).into(viewHolder.mImageView.getImageView());
        // Selection is set in both directions so recycled cells lose a highlight they had for
        // another position.
        if (position == mSelectedPosition) {
            viewHolder.mImageView.setSelected(true);
        } else {
            viewHolder.mImageView.setSelected(false);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    /**
     * Selection changes before the listener runs, so the listener sees the new position through
     * getSelectedPosition. With no listener set, a tap still moves the selection.
     */
    private void onItemClick(int position) {
        setSelected(position);
        if (mListener != null)
            mListener.onItemClick(banners.get(position));
    }

    public void setSelected(int position) {
        mSelectedPosition = position;
        // A full data change rebinds every visible cell, which is how the old cell is deselected
        // and the new one highlighted.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Re-fires the click for the current selection; with nothing selected it does nothing.
     */
    public void performClick() {
        if (mSelectedPosition != -1) {
            onItemClick(mSelectedPosition);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SelectableImageView mImageView;
        public int position;

        public ViewHolder(SelectableImageView itemView) {
            super(itemView);
            mImageView = itemView;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(VodBanner banner);
    }
}
