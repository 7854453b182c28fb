/*
 * Generic base for views backed by an Adapter: subclasses supply the adapter and the selection,
 * and this class derives the count and the item lookups from getAdapter() and sends clicks to the
 * listener. mSelectedPosition is package-visible, so subclasses in this package write it directly
 * while getSelectedItemPosition only reads it.
 */
package com.brametor.elements.vod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;

/**
 * Base of a grid whose items come from an Adapter: the adapter, the selected position and the
 * item click listener.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Also the value mSelectedPosition holds while nothing is selected.
     */
    public static final int INVALID_POSITION = -1;

    OnItemClickListener mOnItemClickListener;

    int mSelectedPosition = INVALID_POSITION;

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract void setSelection(int position);

    public abstract View getSelectedView();

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public int getCount() {
        T adapter = getAdapter();
        // A null adapter counts as empty, so range checks against getCount need no null test.
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * The adapter's item at the position, or null outside the adapter.
     */
    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // Example: with 5 items, positions 0 to 4 reach the adapter, while -1 and 5 return null.
        return (adapter == null || position < 0 || position >= adapter.getCount()) ? null : adapter.getItem(position);
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            // The sound plays before the listener; a null view only skips the accessibility event.
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            return true;
        }
        return false;
    }
}
