/*
 * Hosts a PvrFragment child that lists recorded programs and VOD items, and implements PvrCallback
 * so the child reports selection, click, double-click and info-button events back here. A
 * selection fills the info panel with title, synopsis, rating, channel name, quality and logo. A
 * click asks the activity, via PlayerCallback, to play, preview or confirm removal of the item
 * depending on the sub-item tag. The last clicked item and sub-item are remembered so a click on
 * the small video surface repeats the tag-1 play action. Media rewind and fast-forward keys are
 * forwarded to the child. setCurrentChannel must be called before onCreateView for the logo click
 * listener to be installed.
 */
package com.brametor.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.fragments.single.PvrFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

public class PvrBigFragment extends BackHandledFragment implements
		PvrCallback {

	/**
	 * Small preview surface the activity renders into; it is obtained via getVideoSurface, sized
	 * by setVideoSurfaceDimensions, and starts invisible.
	 */
	private SurfaceView pvr_big_small_player;
	private RelativeLayout pvr_big_small_player_wrapper;

	private ImageView pvr_big_logo, pvr_back_icon;
	private TextView pvr_big_program_synopsis,
			pvr_big_program_title, pvr_big_channel_name,
			pvr_big_channel_quality, pvr_big_program_rating;
	private ImageView pvr_big_channel_logo;

	private ColorFilter whiteFilter;
	private ColorFilter orangeFilter;

	private ScrollView scrollViewProgramSynopsis;

	private TextView epgTime;

	private PvrFragment pvrFragment;

	private LinearLayout linearLayoutProgramInfo;
	private TextView textViewParentalControl;

	// set through setCurrentChannel
	private int initChannelId;
	/**
	 * Filled by onItemClick and onItemDoubleClick and read by startDoubleClickAction; both stay
	 * null until the first click, which makes a surface click a no-op.
	 */
	private PvrSubItem playingSubItem;
	private PvrItem playingItem;

	public PvrBigFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pvr_big, container, false);
		// init must run before registerListener, which attaches to the surface view init finds.
		init(v);
		populateFragment();
		registerListener();
		return v;
	}

	public void showPCText(String text) {
		// Null-guarded because the activity may call this before onCreateView has looked up the
		// view.
		if (textViewParentalControl != null) {
			textViewParentalControl.setText(text);
			textViewParentalControl.setVisibility(View.VISIBLE);
		}
	}

	public void hidePCText() {
		if (textViewParentalControl != null
				&& textViewParentalControl.getVisibility() == View.VISIBLE) {
			textViewParentalControl.setVisibility(View.INVISIBLE);
		}
	}

	private void registerListener() {
		pvr_big_small_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDoubleClickAction();
			}
		});

	}

	private void populateFragment() {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		pvrFragment = new PvrFragment();
		// The child is attached into the wrapper_pvr_big_pvr container; commit only schedules the
		// transaction, while pvrFragment is assigned at once.
		ft.add(R.id.wrapper_pvr_big_pvr, pvrFragment);
		ft.commit();
	}

	/**
	 * Lets the child release its resources, then removes it. executePendingTransactions forces the
	 * removal to happen now rather than later. Nulling pvrFragment turns the forwarding methods
	 * into no-ops afterwards.
	 */
	public void close(){
		if (pvrFragment != null) {
			pvrFragment.close();
			final FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(pvrFragment);
			ft.commit();
			fm.executePendingTransactions();
			pvrFragment = null;
		}
	}

	public void refreshItems() {
		if (pvrFragment != null) {
			pvrFragment.refreshItems();
		}
	}

	private void init(View v) {
		whiteFilter = new LightingColorFilter(Color.WHITE, Color.WHITE);
		orangeFilter = new LightingColorFilter(getResources().getColor(
				R.color.default_orange), getResources().getColor(
				R.color.default_orange));

		epgTime = (TextView) v.findViewById(R.id.pvrTime);

		pvr_big_small_player_wrapper = (RelativeLayout) v
				.findViewById(R.id.pvr_big_small_player_wrapper);
		pvr_big_small_player = (SurfaceView) v
				.findViewById(R.id.pvr_big_small_player);
		// Places this surface above other SurfaceViews in the window, so the preview shows over
		// any full-screen video surface behind it.
		pvr_big_small_player.setZOrderMediaOverlay(true);
		pvr_big_small_player.setVisibility(View.INVISIBLE);

		pvr_big_program_synopsis = (TextView) v
				.findViewById(R.id.pvr_big_program_synopsis);
		pvr_big_program_title = (TextView) v
				.findViewById(R.id.pvr_big_program_title);
		pvr_big_channel_name = (TextView) v
				.findViewById(R.id.pvr_big_channel_name);
		pvr_big_channel_quality = (TextView) v
				.findViewById(R.id.pvr_big_channel_quality);
		pvr_big_program_rating = (TextView) v
				.findViewById(R.id.pvr_big_program_rating);

		pvr_big_channel_logo = (ImageView) v
				.findViewById(R.id.pvr_big_channel_logo);
		pvr_big_logo = (ImageView) v.findViewById(R.id.pvr_big_logo);

		linearLayoutProgramInfo = (LinearLayout) v
				.findViewById(R.id.linearLayoutProgramInfo);
		scrollViewProgramSynopsis = (ScrollView) v
				.findViewById(R.id.pvrscrollViewProgramSynopsis);

		PicassoCache.getPicassoInstance(getActivity())
				.load("http://tools.example/json/"
						+ AppGlobal.businessController.companyLogo).into(pvr_big_logo);

		pvr_back_icon = (ImageView) v.findViewById(R.id.pvr_back_icon);

		pvr_back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
			}
		});
		pvr_back_icon
				.setOnFocusChangeListener(new ImageView.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean gotFocus) {
						if (gotFocus)
							pvr_back_icon.setColorFilter(orangeFilter);
						else
							pvr_back_icon.setColorFilter(whiteFilter);
					}
				});

		// The check happens only once, when the view is built: a nonzero channel id must already
		// be set by then, since 0 means none and installs no listener.
		if (initChannelId != 0) {
			pvr_big_logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentChannel(initChannelId);
				}
			});
		}

		textViewParentalControl = (TextView) v
				.findViewById(R.id.textViewParentalControl);
	}

	public void setEpgTime() {
		// Any failure while formatting the time is swallowed and the previous text stays shown.
		try {
			if (epgTime != null) {
				epgTime.setText(Helper.parseStartTimeHHmm(System
						.currentTimeMillis()));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys reach here even while the fragment is hidden, so they are ignored unless it is
		// visible; the method always returns false, so the key keeps propagating after forwarding.
		if (!isVisible())
			return false;

		Helper.log("onKeyDown EpgBigFragment " + keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (pvrFragment != null)
				pvrFragment.clickedRewind();
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (pvrFragment != null)
				pvrFragment.clickedFF();
			break;
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!isVisible())
			return false;

		switch (keyCode) {
		// Enter and d-pad centre are consumed on key-up so the host does not act on them a second
		// time.
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		}
		return false;
	}

	@Override
	public void onItemSelected(PvrItem item, PvrSubItem subitem) {
		// Only "program" items carry channel data; any other type reuses the channel name field
		// for the item name and collapses the title, logo, quality and rating views.
		if (item.type.equals("program")) {

			pvr_big_program_title.setVisibility(View.VISIBLE);
			pvr_big_program_title.setText(item.name);
			pvr_big_program_synopsis.setText(item.description);

			String rating = item.rating;
			Helper.log("pvr rating " + rating);
			// A rating of null, empty, or the literal text "null" counts as missing and hides the
			// rating view.
			if (rating != null && !rating.equals("") && !rating.equals("null")) {
				pvr_big_program_rating.setText(rating);
				toggleProgramRatingViewVisibility(true);
			} else {
				toggleProgramRatingViewVisibility(false);
			}

			pvr_big_channel_logo.setVisibility(View.VISIBLE);
			pvr_big_channel_name.setText(item.channel.name);
			if (item.channel.quality != null && !item.channel.quality.equals("")) {
				pvr_big_channel_quality.setText(item.channel.quality);
				toggleChannelQualityViewVisibility(true);
			} else {
				pvr_big_channel_quality.setText("");
				toggleChannelQualityViewVisibility(false);
			}
			// Get channel logo
			if (item.channel.image != null && !item.channel.image.equals("")) {
				PicassoCache.getPicassoInstance(getActivity())
						.load(item.channel.imageUri)
						.into(pvr_big_channel_logo);
			} else {
				// Cancelling first stops a still-pending logo load from an earlier selection from
				// landing in the view after it is cleared.
				PicassoCache.getPicassoInstance(getActivity())
						.cancelRequest(pvr_big_channel_logo);
				pvr_big_channel_logo.setImageDrawable(null);
			}

		} else {
			pvr_big_channel_name.setText(item.name);
			pvr_big_program_title.setVisibility(View.GONE);
			pvr_big_program_synopsis.setText(item.description);
			pvr_big_channel_logo.setVisibility(View.GONE);
			toggleChannelQualityViewVisibility(false);
			toggleProgramRatingViewVisibility(false);
		}
	}

	/**
	 * Hiding uses GONE so the line collapses; the deletion handler sets INVISIBLE, which the !=
	 * VISIBLE test still treats as hidden and can restore later.
	 */
	private void toggleChannelQualityViewVisibility(boolean visible) {
		if (visible) {
			if (pvr_big_channel_quality.getVisibility() != View.VISIBLE) {
				pvr_big_channel_quality.setVisibility(View.VISIBLE);
			}
		} else {
			if (pvr_big_channel_quality.getVisibility() == View.VISIBLE) {
				pvr_big_channel_quality.setVisibility(View.GONE);
			}
		}
	}

	private void toggleProgramRatingViewVisibility(boolean visible) {
		if (visible) {
			if (pvr_big_program_rating.getVisibility() != View.VISIBLE) {
				pvr_big_program_rating.setVisibility(View.VISIBLE);
			}
		} else {
			if (pvr_big_program_rating.getVisibility() == View.VISIBLE) {
				pvr_big_program_rating.setVisibility(View.GONE);
			}
		}
	}

	public void refreshPvrData() {
		if (pvrFragment != null) {
			pvrFragment.refreshPvrData();
		}
	}

	@Override
	public void onPvrInfoClick() {
		// The info button toggles focus between the synopsis scroll view and the child's list.
		if (scrollViewProgramSynopsis.hasFocus()) {
			if (pvrFragment != null)
				pvrFragment.moveFocusToEpgView();
		} else {
			scrollViewProgramSynopsis.requestFocus();
		}
	}

	@Override
	public void onItemClick(final PvrItem item, PvrSubItem subitem) {

		playingItem = item;
		playingSubItem = subitem;

		String type = item.type;
		int tag = subitem.tag;

		// Tag 1 previews a program and tag 3 plays it, both only after its end time; tag 3 on a
		// VOD plays from position 0; tag 4 asks before removing. For example, with endTime 20:00,
		// a click at 19:30 does nothing.
		if (tag == 1) {
			if (type.equals("program")) {
				if (System.currentTimeMillis() > item.endTime.getTime()) {
					((PlayerCallback) getActivity()).playPvrPreviewProgram(item.program);
				}
			}
		} else if (tag == 3) {
			if (type.equals("vod")) {
				((PlayerCallback) getActivity()).playVod(item.vod, 0, true);
			} else {
				if (System.currentTimeMillis() > item.endTime.getTime()) {
					((PlayerCallback) getActivity())
							.playPvrProgram(item.program);
				}
			}
		} else if (tag == 4) {
			// Held in a final local so the dialog's anonymous listener can read it.
			final boolean isVod = type.equals("vod");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			if (isVod) {
				alertDialogBuilder
						.setMessage(R.string.remove_vod_from_fav);
			} else {
				alertDialogBuilder
						.setMessage(R.string.remove_program_from_pvr);
			}
			alertDialogBuilder.setCancelable(true);

			alertDialogBuilder.setPositiveButton(R.string.remove,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (isVod) {
								if (pvrFragment != null)
									pvrFragment.deleteVideoOnDemand(item);
							} else {
								if (pvrFragment != null)
									pvrFragment.deleteRecordedProgram(item,
											item.program);
							}
							((PlayerCallback) getActivity()).pause();
							// After removal the player is paused and the info panel is blanked,
							// including the page logo, since the removed item's details no longer
							// apply.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pvr_big_program_synopsis.setText("");
									pvr_big_program_title.setText("");
									pvr_big_channel_name.setText("");
									pvr_big_channel_quality.setText("");
									pvr_big_channel_quality
											.setVisibility(View.INVISIBLE);
									pvr_big_program_rating.setText("");
									pvr_big_program_rating.setVisibility(View.INVISIBLE);
									pvr_big_channel_logo.setVisibility(View.INVISIBLE);
									pvr_big_logo.setVisibility(View.INVISIBLE);
								}
							});
						}
					});

			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	@Override
	public void onItemDoubleClick(PvrItem item, PvrSubItem subitem) {
		playingItem = item;
		playingSubItem = subitem;

		String type = item.type;
		int tag = subitem.tag;

		// Uses the same tag-1 rules as startDoubleClickAction: VOD plays from 0, and a program
		// plays only once its end time has passed.
		if (tag == 1) {
			if (type.equals("vod")) {
				((PlayerCallback) getActivity()).playVod(item.vod, 0, true);
			} else {
				if (System.currentTimeMillis() > item.endTime.getTime()) {
					((PlayerCallback) getActivity())
							.playPvrProgram(item.program);
				}
			}
		}
	}

	public SurfaceView getVideoSurface() {
		return pvr_big_small_player;
	}

	public void setVideoSurfaceDimensions(int videoWidth, int videoHeight) {
		// Scale the height to keep the video aspect ratio at the current width
		ViewGroup.LayoutParams lp = pvr_big_small_player.getLayoutParams();

		// The new height is the current width times the video's height/width ratio, e.g. width 640
		// for a 1920x1080 video gives 640 * 0.5625 = 360; before layout getWidth is 0, so the
		// height becomes 0.
		lp.height = (int) (pvr_big_small_player.getWidth() * ((float) videoHeight / videoWidth));
		Helper.log("epg_big_small_player.getHeight()  "
				+ pvr_big_small_player.getHeight());
		Helper.log("lp.width " + lp.width + " lp.height " + lp.height);
		pvr_big_small_player.setLayoutParams(lp);

	}

	public void setCurrentChannel(int initChannelId) {
		this.initChannelId = initChannelId;
	}

	@Override
	public String getTagText() {
		return null; // none
	}

	@Override
	public boolean onBackPressed() {
		// Never consumes back, so the host always handles it.
		return false;
	}

	private void startDoubleClickAction() {
		Helper.log("startDoubleClickAction: " + playingItem);

		if (playingItem != null && playingSubItem != null) {
			String type = playingItem.type;
			int tag = playingSubItem.tag;

			if (tag == 1) {
				if (type.equals("vod")) {
					((PlayerCallback) getActivity()).playVod(playingItem.vod,
							0, true);
				} else {
					if (System.currentTimeMillis() > playingItem.endTime
							.getTime()) {
						((PlayerCallback) getActivity())
								.playPvrProgram(playingItem.program);

					}
				}
			}
		}
	}

	@Override
	public void onNothingSelected() {
	}

	public void moveFocusToEpgView() {
		// The try also absorbs the NullPointerException thrown when close has already nulled
		// pvrFragment.
		try {
			pvr_big_small_player.clearFocus();
			pvrFragment.moveFocusToEpgView();
		} catch (Exception ex) {
		}
	}
}
