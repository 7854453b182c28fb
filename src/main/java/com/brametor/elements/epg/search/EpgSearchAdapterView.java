package com.brametor.elements.epg.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.utils.GlobalVariables;
import com.brametor.utils.Helper;

import java.util.HashMap;

public abstract class EpgSearchAdapterView extends ViewGroup {
	
	public static final int INVALID_POSITION = -1;
	
	OnItemClickListener mOnItemClickListener;
	
	private OnLongClickListener mOnItemLongClickListener;
	
	OnItemSelectedListener mOnItemSelectedListener;
	
	int mChannelItemCount = 0;
	/**
	 * Both start at -1, the same value as INVALID_POSITION, until positions are assigned.
	 */
	int mFirstChannelPosition = -1;
	int mLastChannelPosition = -1;
	
	boolean mBlockLayoutRequests = false;
	boolean mInLayout = false;
	
	View mSelectedView;
	
	public EpgSearchAdapterView(Context context) {
		super(context);
	}

	public EpgSearchAdapterView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public EpgSearchAdapterView(Context context, AttributeSet attr,
			int defStyle) {
		super(context, attr, defStyle);
	}

	
	public abstract View getSelectedView();
	
	public void refreshView() {
		synchronized (this) {
			notifyAll();
		}
	}
	
	public interface OnItemClickListener {
		
		void onItemClickSearch(EpgSearchAdapterView parent, Channel channel, Program program);
		void onItemDoubleClickSearch(EpgSearchAdapterView parent, Channel channel, Program program);
	}
	
	/**
	 * Register a callback to be invoked when an item in this AdapterView has
	 * been clicked.
	 *
	 * @param listener The callback that will be invoked
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	/**
	 * @return The callback to be invoked with an item in this EpgAdapterView has
	 *         been clicked, or null id no callback has been set.
	 */
	public final OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}
	
	/**
	 * The listener receives the EpgSearchView passed in, not this view. Returns true only when a
	 * long-click listener is set; otherwise no sound or accessibility event is produced.
	 */
	public boolean performItemLongClick(EpgSearchView epgView, View view, Channel channel, Program program) {
		Helper.log("mOnItemLongClickListener "+mOnItemLongClickListener+view);
		if (mOnItemLongClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemLongClickListener.onItemLongClickSearch(epgView, view, channel, program);
			if (view != null){
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Register a callback to be invoked when an item in this AdapterView has
	 * been long-clicked.
	 *
	 * @param listener The callback that will be invoked
	 */
	public void setOnItemLongClickListener(OnLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}
	
	
	/**
	 * @return The callback to be invoked with an item in this EpgAdapterView has
	 *         been long-clicked, or null id no callback has been set.
	 */
	public final OnLongClickListener getOnItemLongClickListener() {
		return mOnItemLongClickListener;
	}
	/**
	 * The click sound plays before the listener runs. The accessibility event is skipped when view
	 * is null, but the listener is still called.
	 */
	public boolean performItemClick(View view, Channel channel, Program program) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClickSearch(this, channel, program);
			if (view != null){
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Accessibility has no double-click event type, so this reports a plain click, as
	 * performItemClick does.
	 */
	public boolean performItemDoubleClick(View view,  Channel channel, Program program) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemDoubleClickSearch(this, channel, program);
			if (view != null){
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Interface definition for a callback to be invoked when an item in this
	 * view has been selected.
	 */
	public interface OnItemSelectedListener {
		/**
		 * Callback method to be invoked when an item in this view has been
		 * selected.
		 * 
		 * @param channel
		 *            The channel of the selected item
		 * @param program
		 *            The program of the selected item
		 */
		void onItemSelectedSearch(Channel channel, com.brametor.domain.Program program);

		/**
		 * Callback method to be invoked when the selection disappears from this
		 * view.
		 */
		void onNothingSelectedSearch();
	}


	public interface OnLongClickListener {
		
		void onItemLongClickSearch(EpgSearchView parent, View mSelectedView, Channel channel, Program program);
	}
	
	
	/**
	 * Register a callback to be invoked when an item in this AdapterView has
	 * been selected.
	 * 
	 * @param listener
	 *            The callback that will run
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * @return The callback to be invoked with an item in this AdapterView has
	 *         been selected, or null id no callback has been set.
	 */
	public final OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}
	
	public int getFirstChannelPosition() {
		return mFirstChannelPosition;
	}
	
	public int getLastChannelPosition() {
		return mLastChannelPosition;
	}
	
	/**
	 * Plain difference of the two positions: first 3 and last 8 give 5, and the initial -1 and -1
	 * give 0.
	 */
	public int getNumberOfVisibleChannels() {
		return mLastChannelPosition - mFirstChannelPosition;
	}
	
	/**
	 * Children cannot be added or removed through these public methods; every such call throws.
	 */
	@Override
	public void addView(View child) {
		throw new UnsupportedOperationException("addView(View) is not supported in EpgAdapterView");
	}
	
	@Override
	public void addView(View child, int index) {
		throw new UnsupportedOperationException("addView(View, int) is not supported in EpgAdapterView");
	}
	
	@Override
	public void addView(View child, LayoutParams params) {
		throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in EpgAdapterView");
	}
	
	@Override
	public void addView(View child, int index, LayoutParams params) {
		throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in EpgAdapterView");
	}
	
	@Override
	public void removeView(View child) {
		throw new UnsupportedOperationException("removeView(View) is not supported in EpgAdapterView");
	}
	
	@Override
	public void removeViewAt(int index) {
		throw new UnsupportedOperationException("removeViewAt(int) is not supported in EpgAdapterView");
	}
	
	@Override
	public void removeAllViews() {
		throw new UnsupportedOperationException("removeAllViews() is not supported in EpgAdapterView");
	}
	
	/**
	 * Item clicks go through setOnItemClickListener and performItemClick; a plain click listener
	 * on the whole view is rejected.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		throw new RuntimeException("Don't call setOnClickListener for an AdapterView. "
				+ "You probably want setOnItemClickListener instead");
	}
	
	/**
	 * Call the OnItemSelectedListener if there is one.
	 */
	void fireOnSelected() {
		// With no listener registered, selectedProgramId is not updated either.
		if (mOnItemSelectedListener == null)
			return;
		View selectedView = mSelectedView;
		if (selectedView == null) {
			mOnItemSelectedListener.onNothingSelectedSearch();
		} else {
			try {
				// A view whose layout params are not EpgSearchView.LayoutParams throws
				// ClassCastException, which is reported as nothing selected.
				EpgSearchView.LayoutParams lp = (EpgSearchView.LayoutParams) selectedView.getLayoutParams();
				mOnItemSelectedListener.onItemSelectedSearch(lp.getChannel(), lp.getProgram());
				try {
					// Channel id in the upper 32 bits, program id in the lower bits
					GlobalVariables.selectedProgramId = lp.getChannel().id;
					// For example, channel id 3 and program id 7 give 3 << 32 | 7 = 12884901895.
					GlobalVariables.selectedProgramId = GlobalVariables.selectedProgramId << 32;
					GlobalVariables.selectedProgramId |= lp.getProgram().id;
				} catch (Exception e) {
					GlobalVariables.selectedProgramId = -1;							
				}
			} catch (ClassCastException e) {
				mOnItemSelectedListener.onNothingSelectedSearch();
			}
		}
	}
	
	/**
	 * Stores a start position, initially -1, and a flag recording whether it was updated during
	 * layout.
	 */
	class FirstEventPosition {
		
		private int mFirstEventPosition = -1;
		private boolean updatedInLayout = false;
		
		FirstEventPosition(int firstEventPos) {
			mFirstEventPosition = firstEventPos;
		}
		
		public int getFirstEventPosition() {
			return mFirstEventPosition;
		}
		
		public boolean isUpdatedInLayout() {
			return updatedInLayout;
		}

		public void setUpdatedInLayout(boolean updatedInLayout) {
			this.updatedInLayout = updatedInLayout;
		}
	}
	
	/**
	 * Keyed by Integer; stays null until assigned.
	 */
	HashMap<Integer, FirstEventPosition> mFirstEventsPositions;
}
