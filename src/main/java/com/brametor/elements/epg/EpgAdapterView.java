/*
 * Holds the listener slots and the row state shared with EpgView, and turns events on a cell or
 * banner into listener calls. Each perform method checks its listener and returns false when there
 * is none. Otherwise it calls the listener and returns true; all but the info key also play the
 * click sound. fireOnSelected reads the selected cell's EpgView.LayoutParams and stores its key in
 * GlobalVariables.selectedProgramId, which EpgView's layout pass compares against new cells.
 */
package com.brametor.elements.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.VodBanner;
import com.brametor.utils.GlobalVariables;

import java.util.HashMap;

/**
 * Base of the EPG grid: the row bookkeeping EpgView keeps and the listeners for a programme cell
 * (click, double click, long click, info key, selection) and for the VOD banner row.
 */
public abstract class EpgAdapterView extends ViewGroup {

	/**
	 * A sentinel for no row; the channel positions below start at -1 with the same meaning.
	 */
	public static final int INVALID_POSITION = -1;

	/**
	 * One listener takes the click, the double click and the info key, so setting it replaces the
	 * handlers for all three.
	 */
	OnItemClickListener mOnItemClickListener;

	/**
	 * While null, long presses and the record key reach nobody and performItemLongClick returns
	 * false.
	 */
	private OnLongClickListener mOnItemLongClickListener;

	OnItemSelectedListener mOnItemSelectedListener;

	private OnVODAdClickListener mOnVODAdClickListener;

	/**
	 * The number of rows and the range on screen; -1 means no layout pass has set the range yet.
	 * EpgView makes the first the top visible row and the last the row that reaches the bottom
	 * edge.
	 */
	protected int mChannelItemCount = 0;
	protected int mFirstChannelPosition = -1;
	protected int mLastChannelPosition = -1;

	/**
	 * While either flag is true, EpgView's requestLayout does nothing, so adding cells during its
	 * own layout does not schedule another pass.
	 */
	protected boolean mBlockLayoutRequests = false;
	protected boolean mInLayout = false;

	/**
	 * The cell drawn with the selector, or null; fireOnSelected reads it through its
	 * EpgView.LayoutParams.
	 */
	protected View mSelectedView;

	/**
	 * EpgView.setChannels replaces it with an empty map each time the rows change.
	 */
	protected HashMap<Integer, Integer> mFirstEventsPositions;

	public EpgAdapterView(Context context) {
		super(context);
	}

	public EpgAdapterView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public EpgAdapterView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public abstract View getSelectedView();

	public interface OnItemClickListener {

		void onItemClick(EpgAdapterView parent, Channel channel, Program program);

		void onItemDoubleClick(EpgAdapterView parent, Channel channel, Program program);

		/**
		 * The info key; the text names the grid, "favorites" for the favourites one.
		 */
		void onInfoClick(String info);
	}

	public interface OnItemSelectedListener {

		void onItemSelected(Channel channel, Program program);

		void onNothingSelected();
	}

	public interface OnLongClickListener {

		void onItemLongClick(EpgView parent, View view, Channel channel, Program program);
	}

	public interface OnVODAdClickListener {

		void onVODAdClick(VodBanner vodBanner);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public final OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	public void setOnItemLongClickListener(OnLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public final OnLongClickListener getOnItemLongClickListener() {
		return mOnItemLongClickListener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}

	public void setOnVODAdClickListener(OnVODAdClickListener listener) {
		mOnVODAdClickListener = listener;
	}

	/**
	 * The sound plays before the listener runs, and an accessibility event is sent only when a
	 * real view is passed.
	 */
	public boolean performItemClick(View view, Channel channel, Program program) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, channel, program);
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			return true;
		}
		return false;
	}

	public boolean performItemDoubleClick(View view, Channel channel, Program program) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemDoubleClick(this, channel, program);
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			return true;
		}
		return false;
	}

	/**
	 * The listener receives the EpgView passed in together with the pressed cell.
	 */
	public boolean performItemLongClick(EpgView epgView, View view, Channel channel, Program program) {
		if (mOnItemLongClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemLongClickListener.onItemLongClick(epgView, view, channel, program);
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
			}
			return true;
		}
		return false;
	}

	/**
	 * Shares the click listener, but plays no sound and sends no accessibility event.
	 */
	public boolean performInfoClick(String info) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onInfoClick(info);
			return true;
		}
		return false;
	}

	/**
	 * Banner taps come from the banner adapter with no cell view, so no accessibility event is
	 * sent.
	 */
	public boolean performVODAdClick(VodBanner vodBanner) {
		if (mOnVODAdClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnVODAdClickListener.onVODAdClick(vodBanner);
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
	 * Tells the selection listener about mSelectedView. A cell without a programme counts as
	 * nothing selected. The selected cell is kept as channel id << 32 | program id, so a rebuilt
	 * grid selects it again.
	 */
	void fireOnSelected() {
		// Without a listener the key is not stored either, so a rebuilt grid cannot reselect this
		// cell.
		if (mOnItemSelectedListener == null)
			return;
		View selectedView = mSelectedView;
		// The cast assumes mSelectedView is a child of EpgView with its own layout params.
		EpgView.LayoutParams lp = selectedView == null ? null : (EpgView.LayoutParams) selectedView.getLayoutParams();
		if (lp == null || lp.getProgram() == null) {
			mOnItemSelectedListener.onNothingSelected();
		} else {
			mOnItemSelectedListener.onItemSelected(lp.getChannel(), lp.getProgram());
			// The cast to long must come before the shift: an int shifted by 32 keeps only the
			// channel id, because Java masks the shift count to 5 bits. Example: channel 5 and
			// program 7 give 5 × 4294967296 + 7 = 21474836487.
			GlobalVariables.selectedProgramId = ((long) lp.getChannel().id << 32) | lp.getProgram().id;
		}
	}
}
