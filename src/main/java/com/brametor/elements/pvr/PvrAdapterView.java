/*
 * Routes a recording list's input to listeners. A subclass calls performItemClick,
 * performItemDoubleClick or performInfoClick for a cell, and fireOnSelected to report the current
 * selection. The three click calls all go to one OnItemClickListener, and each returns false when
 * none is set. fireOnSelected reads the item and sub item from the selected view's
 * PvrView.LayoutParams. It also copies the selection into GlobalVariables, which is state shared
 * beyond this view.
 */
package com.brametor.elements.pvr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.utils.GlobalVariables;

import java.util.HashMap;

/**
 * Base of the recordings list: the row bookkeeping PvrView keeps and the listeners for a
 * recording's cells (click, double click, info key, selection).
 */
public abstract class PvrAdapterView extends ViewGroup {

    OnItemClickListener mOnItemClickListener;

    OnItemSelectedListener mOnItemSelectedListener;

    /**
     * Count 0 and positions -1 until the subclass lays out rows.
     */
    protected int mChannelItemCount = 0;
    protected int mFirstChannelPosition = -1;
    protected int mLastChannelPosition = -1;

    protected boolean mBlockLayoutRequests = false;
    protected boolean mInLayout = false;

    protected View mSelectedView;

    /**
     * Left null here; the subclass must create it before use.
     */
    protected HashMap<Integer, Integer> mFirstEventsPositions;

    public PvrAdapterView(Context context) {
        super(context);
    }

    public PvrAdapterView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PvrAdapterView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public abstract View getSelectedView();

    public interface OnItemClickListener {

        void onItemClick(PvrAdapterView parent, PvrItem item, PvrSubItem sub);

        void onItemDoubleClick(PvrAdapterView parent, PvrItem item, PvrSubItem sub);

        /**
         * Takes no item, and performInfoClick calls it without a click sound or accessibility
         * event.
         */
        void onInfoClick();
    }

    public interface OnItemSelectedListener {

        void onItemSelected(PvrItem item, PvrSubItem sub);

        void onNothingSelected();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public boolean performItemClick(View view, PvrItem item, PvrSubItem sub) {
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, item, sub);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            return true;
        }
        return false;
    }

    public boolean performItemDoubleClick(View view, PvrItem item, PvrSubItem sub) {
        if (mOnItemClickListener != null) {
            // A double click plays the same sound and sends the same accessibility event as a
            // single click; only the listener method differs.
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemDoubleClick(this, item, sub);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            return true;
        }
        return false;
    }

    public boolean performInfoClick() {
        // Unlike the two clicks, no sound is played and no accessibility event is sent.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onInfoClick();
            return true;
        }
        return false;
    }

    public int getFirstChannelPosition() {
        return mFirstChannelPosition;
    }

    public int getLastChannelPosition() {
        return mLastChannelPosition;
    }

    /**
     * Tells the selection listener about mSelectedView. The sub item's view id is kept as the
     * selected id, so a rebuilt list selects the same cell again.
     */
    void fireOnSelected() {
        // With no selection listener set, GlobalVariables is not updated either.
        if (mOnItemSelectedListener == null)
            return;
        View selectedView = mSelectedView;
        if (selectedView == null) {
            mOnItemSelectedListener.onNothingSelected();
        } else {
            // The cast requires the selected view to carry PvrView.LayoutParams; any other params
            // type throws ClassCastException.
            PvrView.LayoutParams lp = (PvrView.LayoutParams) selectedView.getLayoutParams();
            mOnItemSelectedListener.onItemSelected(lp.getItem(), lp.getSubItem());
            // getSubItem() must be non-null here, or reading viewId throws.
            GlobalVariables.selectedProgramId = lp.getSubItem().viewId;
            GlobalVariables.selectedPvrItemId = lp.getItem().id;
        }
    }
}
