/*
 * Keeps row bookkeeping for a channel column that a subclass lays out, and turns a row tap into a
 * listener call. The subclass fills the count and the first and last positions, and passes a
 * tapped row to performItemClick, which forwards that row's Channel. The layout flags, the
 * selected view and the first-event map sit here for the subclass to read and write. This class
 * never changes any of them.
 */
package com.brametor.elements.epg.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.brametor.domain.Channel;

import java.util.HashMap;

/**
 * Base of the channel column beside the EPG grid: the row bookkeeping its subclass keeps and the
 * click listener for a channel row.
 */
public abstract class ChannelsAdapterView extends ViewGroup {

	OnChannelItemClickListener mOnItemClickListener;

	protected int mChannelItemCount = 0;
	/**
	 * Both start at -1 until the subclass lays out a row; the getters return them as they stand.
	 */
	protected int mFirstChannelPosition = -1;
	protected int mLastChannelPosition = -1;

	protected boolean mBlockLayoutRequests = false;
	protected boolean mInLayout = false;

	protected View mSelectedView;

	/**
	 * Nothing here creates this map, so a subclass must set it before using it.
	 */
	protected HashMap<Integer, Integer> mFirstEventsPositions;

	public ChannelsAdapterView(Context context) {
		super(context);
	}

	public ChannelsAdapterView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public ChannelsAdapterView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public abstract View getSelectedView();

	public interface OnChannelItemClickListener {
		void onItemClick(ChannelsAdapterView parent, Channel channel);
	}

	public void setOnItemClickListener(OnChannelItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public final OnChannelItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	/**
	 * Plays the click sound and tells the listener; false when no listener is set.
	 */
	public boolean performItemClick(View view, Channel channel) {
		if (mOnItemClickListener != null) {
			// The sound plays before the listener runs and the accessibility event is sent after
			// it; a null view only skips the event.
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, channel);
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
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
}
