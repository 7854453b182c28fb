package com.brametor.player.main;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.common.FileLog;
import com.brametor.domain.Channel;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.player.controller.PlayerStatistics;
import com.brametor.utils.Helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

	
	private PlayerController playerController;
	private PlayerController videoPlayerController;
	
	// counters for technical information
	private long lastTechnicalInfoRefresh = 0; 
	private PlayerStatistics playerStat;
	private TextView textViewTechnicalInfo;
	
	// current channel/vod playback data
	private Channel currentChannel;
	private Vod currentVod;
	public String[] audioStreams;
	public String[] subtitleStreams;
	public String[] videoStreams;
	public int selectedAudioIndex;
	public int selectedSubtitleIndex;
	public int selectedVideoIndex;	
	
	private AlertDialog pinDialog;
	private PlaybarFragment playbarFragment;
	
	// channel list
	private ArrayList<Channel> channelUris;
	private ArrayList<Channel> channelUrisAll;
	private ArrayList<Channel> channelUrisFavorites;
	private ChannelsType channelsType;
	private ListView channelListView;
	private CustomListAdapter channelListAdapterAll;
	private CustomListAdapter channelListAdapterFavorites;
		
	private boolean forceChChange;
	private boolean forceChChangeInPip;
	public Rect playerSurfaceRect;
	
	private enum FragmentType {
		None,
		Menu,
		Favorites,
		Epg,
		Playbar,
		PlaybarStripped,
		Replay,
		Pvr,
		Vod,
		Others,
		Account,
		About,
		Settings,
		PlaybarReplay,
		EpgSearch
	}
	
	/**
	 * Selects which list and adapter showChannelList uses.
	 */
	private enum ChannelsType {
		Favorites,
		All
	}
	
	// resizes the surface to the given rect and clears it with an almost transparent black
	private void clearSurface(SurfaceView view, Rect rect, boolean almostTransparent) {
		FileLog.Logd("MainActivity", "clearSurface: " + view);
		if (rect != null) {
			try {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.width = rect.right - rect.left;
				layoutParams.height = rect.bottom - rect.top;
				view.setLayoutParams(layoutParams);
			} catch (Exception e) {}
		}
		try {
			if (view != null && view.getHolder().getSurface().isValid()) {
				// A translucent format lets the cleared alpha show what lies beneath the surface.
				view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(display, null);
				// RGBA 8888, renderable type OpenGL ES 2
				int[] configAttributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
						EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE, 0, EGL10.EGL_NONE};
				EGLConfig[] configs = new EGLConfig[1];
				egl.eglChooseConfig(display, configAttributes, configs, 1, new int[1]);
				EGLConfig config = configs[0];
				// 0x3098 is EGL_CONTEXT_CLIENT_VERSION
				EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
						new int[]{0x3098, 2, EGL10.EGL_NONE});
				EGLSurface surface = egl.eglCreateWindowSurface(display, config, view, new int[]{EGL10.EGL_NONE});
				// A throwaway EGL context is bound to the view's Surface just long enough to clear
				// and present one frame.
				egl.eglMakeCurrent(display, surface, surface, context);
				// Alpha 0.01 is nearly invisible; the other path leaves a half-dark overlay.
				if (almostTransparent) {
					GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.01F);
				} else {
					GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.5F);
				}
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				egl.eglSwapBuffers(display, surface);
				// Teardown runs in reverse order: the surface is destroyed and the context unbound
				// before it is destroyed, so nothing from EGL stays attached to the view's
				// Surface.
				egl.eglDestroySurface(display, surface);
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroyContext(display, context);
				egl.eglTerminate(display);
			}
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			FileLog.Logd("MainActivity", "clearSurface exception %s\n%s", e.toString(), writer.toString());
		}
	}
		
	
	/**
	 * Shows the channel list for the active ChannelsType, with the given channel checked and
	 * scrolled into view.
	 */
	private void showChannelList(Channel currentChannel, boolean fullHeight) {
		Helper.log("Show channel list");
		// The list reaches the bottom of playerSurfaceRect, or stops above the playbar channel
		// info. playerSurfaceRect must be set, and playbarFragment too when fullHeight is false.
		ViewGroup.LayoutParams layoutParams = channelListView.getLayoutParams();
		if (fullHeight) {
			layoutParams.height = playerSurfaceRect.bottom;
			channelListView.setLayoutParams(layoutParams);
		} else {
			layoutParams.height = playerSurfaceRect.bottom - playbarFragment.getChannelInfoHeight();
			channelListView.setLayoutParams(layoutParams);	
		}		
		
		int currentChannelIdx = 0;
		int checkedItemIdx = 0;	
		if (channelsType == ChannelsType.All) {
			channelListView.setAdapter(channelListAdapterAll);
			// find the current playing channel and change the selection to it
			if (currentChannel != null) {
				// An id that is not in the list leaves the index equal to the size, which is the
				// first position of the next block. With no current channel the index stays 0.
				currentChannelIdx = channelUrisAll.size();
				for (int i = 0; i < channelUrisAll.size(); ++i) {
					if (channelUrisAll.get(i).id == currentChannel.id) {
						currentChannelIdx = i;
						break;
					}
				}
			}
			// multiply position on channel list
			if (channelUrisAll.size() > 0) {
				// Rows live at large virtual positions, so the checked position is rounded down to
				// a whole multiple of the list size to find the start of the current block. For
				// example, with 100 channels, a checked position of 1073741850 gives a block start
				// of 1073741800.
				checkedItemIdx = channelListView.getCheckedItemPosition() / channelUrisAll.size() * channelUrisAll.size();
				if (checkedItemIdx == 0) {
					// With no block yet, start near the middle of the int range so there is room
					// to scroll both ways. For example, with 100 channels, (2147483647 / 2) / 100
					// * 100 = 1073741800.
					checkedItemIdx = (Integer.MAX_VALUE / 2) / channelUrisAll.size() * channelUrisAll.size();
				}
			}
		} else {
			channelListView.setAdapter(channelListAdapterFavorites);
			// find the current playing channel and change the selection to it
			if (currentChannel != null) {
				currentChannelIdx = channelUrisFavorites.size();
				for (int i = 0; i < channelUrisFavorites.size(); ++i) {
					if (channelUrisFavorites.get(i).id == currentChannel.id) {
						currentChannelIdx = i;
						break;
					}
				}
			}
			// multiply position on channel list
			if (channelUrisFavorites.size() > 0) {
				checkedItemIdx = channelListView.getCheckedItemPosition() / channelUrisFavorites.size() * channelUrisFavorites.size();
				if (checkedItemIdx == 0) {					
					checkedItemIdx = (Integer.MAX_VALUE / 2) / channelUrisFavorites.size() * channelUrisFavorites.size();
				}
			}
		}
		
		// correct the position if we have appended a big integer to scroll the list
		if ((channelListView.getCheckedItemPosition() - checkedItemIdx) != (currentChannelIdx + checkedItemIdx)) {
			channelListView.setItemChecked(currentChannelIdx + checkedItemIdx, true);
		}
		
		// scroll in direction and place it with top value
		int firstItem = channelListView.getFirstVisiblePosition() - checkedItemIdx;
		int lastItem = channelListView.getLastVisiblePosition() - checkedItemIdx;
		
		int selectedItemFromTop = (int)getResources().getDimension(R.dimen.item_channel_list_info_width);
		// Scroll only when the channel is off screen. It is then placed half the list height
		// above, less the item_channel_list_info_width dimension.
		if ((currentChannelIdx < firstItem) || (currentChannelIdx > lastItem)) {
			// scroll and set item in the center of the list
			channelListView.setSelectionFromTop(
					currentChannelIdx + checkedItemIdx, 
					channelListView.getHeight() / 2 - selectedItemFromTop);
		}
		
		channelListView.setVisibility(View.VISIBLE);
		channelListView.invalidate();
		findViewById(R.id.surfaceView).invalidate();
	}
	
	public void showTechnicalInfo() {
		if(textViewTechnicalInfo != null)
			textViewTechnicalInfo.setVisibility(View.VISIBLE);
	}
	
	public void hideTechnicalInfo() {
		if(textViewTechnicalInfo != null)
			textViewTechnicalInfo.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the technical info text for the current channel or VOD. Any exception is swallowed
	 * and the previous text stays.
	 */
	private void updateTechnicalInformation() {
		Helper.log("updateTechnicalInformation: technical info enabled=" + AppGlobal.businessController.displayTechnicalInfo + " " + currentChannel + " " + currentVod);
		try {
		    if (textViewTechnicalInfo == null) {
		        return;
		    }
			if (!AppGlobal.businessController.displayTechnicalInfo) {
				return;
			}
			StringBuilder strVersion = new StringBuilder();
			
			if (currentChannel != null) {
			    strVersion.append(String.format("Ch: %d %s, ID %d\n", currentChannel.number, currentChannel.name, currentChannel.id));
			} else if (currentVod != null) {
			    strVersion.append(String.format("Vod: %s\n", currentVod.name));
			}
			
			// cc streams
			strVersion.append("CC: ");
			// One subtitle entry counts as none. Only an index above 0 counts as switched on.
			if (subtitleStreams != null && subtitleStreams.length > 1) {		
				strVersion.append("Present");
				if (selectedSubtitleIndex > 0) {
					strVersion.append(" on");
				}
			} else {
				strVersion.append("None");
			}
			strVersion.append("\n");
			
			// audio streams
			strVersion.append("Audio: ");
			if (audioStreams != null && audioStreams.length > 0) {
				int streamNum = 0;
				for (String mediaStream : audioStreams) {
					// separate multiple streams with a comma
					if (streamNum > 0) {
						strVersion.append(", ");
					}
					if (currentChannel != null) {
						// Stream names are shortened: " Audio" is dropped and the descriptive
						// video spellings become "DV".
						strVersion.append(mediaStream.replace(" Audio", "").replace("Disciptive Video", "DV").replace("Described Video", "DV").replace("Descriptive Video", "DV"));
					} else {
						strVersion.append(mediaStream.replace(" Audio", "").replace("Disciptive Video", "DV").replace("Described Video", "DV").replace("Descriptive Video", "DV"));
					}
					if (selectedAudioIndex == streamNum) {
						strVersion.append(" on");
					} else {
						strVersion.append(" off");
					}
					streamNum++;
				}
			} else {
				strVersion.append("None");
			}
			strVersion.append("\n");		
			
			// video streams
			strVersion.append("Video: ");
			if (videoStreams != null && videoStreams.length > 0) {
				int streamNum = 0;
				for (String mediaStream : videoStreams) {
					// separate multiple streams with a comma
					if (streamNum > 0) { 
						strVersion.append(", ");
					}
					// Channel video names have "Video"/"video" removed. VOD names are shown as
					// they are.
					if (currentChannel != null) {
						strVersion.append(mediaStream.replace("Video", "").replace("video", ""));
					} else {
						strVersion.append(mediaStream);
					}
					if (selectedVideoIndex == streamNum) {
						strVersion.append(" on");
					} else {
						strVersion.append(" off");
					}
					streamNum++;
				}
			} else {
				strVersion.append("None");
			}
			strVersion.append("\n");
			
			if (currentChannel != null) {
				// server ip				
				String streamLink_str = null;
				try { 
					// The scheme, port 80, playlist name and query string are stripped, leaving
					// host/path.
					streamLink_str = playerController.getUri().replace("http://", "").replace("https://", "").replace(":80", "").replace("/index.m3u8", "");
					if (streamLink_str.contains("?")) {
						Helper.log("streamLink_str1: " + streamLink_str);
						streamLink_str = streamLink_str.split("\\?")[0];
					} else {
						Helper.log("streamLink_str2: " + streamLink_str);
					}
					
					try {
						Helper.log("streamLink_str3: " + streamLink_str);
						String[] getLink = streamLink_str.split("/", 2);
						String[] ipParts = getLink[0].split(Pattern.quote("."));
						
						if(ipParts.length > 2){
							strVersion.append(String.format("%s", 
									(ipParts[2].length() < 3?"0" + ipParts[2]:ipParts[2]) + 
									(ipParts[3].length() < 3?"0" + ipParts[3] + "/":ipParts[3] + "/") +
									getLink[1]
							));
						} else {
							strVersion.append(String.format("%s", 
									streamLink_str.replace("http://", "").replace("https://", "").replace(".", "").replace(":80", "").replace("/index.m3u8", "")
							));
						}
					} catch(Exception e){
						// fall back to the plain stream link
						if(streamLink_str != null){
							strVersion.append(String.format("%s", 
									streamLink_str.replace(".media-host.example:80", "").replace("http://", "")
													.replace("/index.m3u8", "")
									));	
						}
					}
					
				} catch (Exception e) {}
			} else if (currentVod != null) {
				String streamLink_str = null;
				try {
					streamLink_str = videoPlayerController.getUri().replace("http://", "").replace("https://", "").replace(":80", "").replace("/index.m3u8", "");
					if (streamLink_str.contains("?")) {
						Helper.log("streamLink_str1: " + streamLink_str);
						streamLink_str = streamLink_str.split("\\?")[0];
					} else {
						Helper.log("streamLink_str2: " + streamLink_str);
					}
					
					try {
						String[] getLink = streamLink_str.split("/", 2);
						String[] ipParts = getLink[0].split(Pattern.quote("."));
						
						if(ipParts.length > 2){
							strVersion.append(String.format("%s", 
									(ipParts[2].length() < 3?"0" + ipParts[2]:ipParts[2]) + 
									(ipParts[3].length() < 3?"0" + ipParts[3] + "/":ipParts[3] + "/") +
									getLink[1]
							));
						} else {
							strVersion.append(String.format("%s", 
									streamLink_str.replace("http://", "").replace("https://", "").replace(".", "").replace(":80", "").replace("/index.m3u8", "")
							));
						}
					} catch(Exception e){
						// fall back to the plain stream link
						if(streamLink_str != null){
							strVersion.append(String.format("%s", 
									streamLink_str.replace(".media-host.example:80", "").replace("http://", "").replace("/index.m3u8", "")
									));						
						}
					}
										
				} catch (Exception e) {

				}
			}

			// playback mbps use
			strVersion.append("\n");
			strVersion.append("Mbps: ");
			if (playerStat != null) {
				DecimalFormat df = new DecimalFormat("0.00");
				strVersion.append("avg ");
				// Speeds are divided by 1,000,000 and shown with two decimals, so 2500000 becomes
				// "2.50".
				strVersion.append(df.format((double)playerStat.averageDownloadSpeed / 1000000.0));
				strVersion.append(", min ");
				strVersion.append(df.format((double)playerStat.minDownloadSpeed / 1000000.0));
				strVersion.append(", max ");
				strVersion.append(df.format((double)playerStat.maxDownloadSpeed / 1000000.0));
				strVersion.append("");
			}

			// update the view
			if ((System.currentTimeMillis() - lastTechnicalInfoRefresh) > (60 * 10000)) {
				Helper.log("reload technical info text");
				textViewTechnicalInfo.setText(null);
				textViewTechnicalInfo.setVisibility(View.GONE);
				textViewTechnicalInfo.setVisibility(View.VISIBLE);
				lastTechnicalInfoRefresh = System.currentTimeMillis();
			}
			
			final String res = strVersion.toString();
			
			// The finished text is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textViewTechnicalInfo.setText(res);
				}
			});
						
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Asks for the parental PIN. On success it lifts the restriction and forces a channel change,
	 * also in PiP when forcePipChange is set.
	 */
	private void displayParentalControlDialog(String title, boolean fromTouch, final boolean hideFragmentsAfter, final boolean forcePipChange) {
		Helper.log("showing pc dialog: " + title + " - fromTouch " + fromTouch + " - hideFragmentsAfter " + hideFragmentsAfter + " - forcePipChange " + forcePipChange);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_parental_control_pin, null);
		builder.setView(dialogView);
		
		// A null or empty title falls back to the default settings title.
		if((title == null || (title != null && title.isEmpty())) ) {
			title = getString(R.string.settings_dialog_title);
		}
		
		builder.setTitle(title);
		
		if (AppGlobal.businessController.isDefaultParentalControlPassword) {
			builder.setMessage(getString(R.string.settings_dialog_default_pin));
		}
		
		// The buttons get null listeners here and real ones after show(). getButton returns null
		// before show(), and the dialog's own listeners would dismiss it even on a wrong PIN.
		builder.setPositiveButton(getString(R.string.settings_dialog_btn_save), null);
		builder.setNegativeButton(getString(R.string.settings_dialog_btn_cancel), null);
		builder.setNeutralButton(getString(R.string.settings_dialog_btn_forgot_pin), null);
		final EditText pinEt = (EditText)dialogView.findViewById(R.id.dialog_parental_control_pin_value);		
		
		pinDialog = builder.create();		
		pinDialog.show();
		
		final InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
		
		final Button positiveButton = pinDialog.getButton(DialogInterface.BUTTON_POSITIVE);  
		final Button negativeButton = pinDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		final Button neutralButton = pinDialog.getButton(DialogInterface.BUTTON_NEUTRAL);		
		
		pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Channel up always works. Channel down works only while the PIN field is empty.
				// Both keys are consumed on up and down.
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_CHANNEL_UP: {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							channelUp();
						}
						return true;
					}
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_CHANNEL_DOWN: {
						if (event.getAction() == KeyEvent.ACTION_DOWN && pinEt.getText().toString().isEmpty()) {
							channelDown();
						}
						return true;
					}
				}
				return false;
			}
		});
		
		pinEt.setOnKeyListener(new View.OnKeyListener() {        
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {  
				switch (keyCode) {
					// Center, period and enter submit the PIN as if the save button were pressed.
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_PERIOD:
					case KeyEvent.KEYCODE_ENTER: {
						if(event.getAction() == KeyEvent.ACTION_DOWN) {
							positiveButton.performClick();
						}
						return true;
					}
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_CHANNEL_UP: {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							channelUp();
						}
						return true;
					}
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_CHANNEL_DOWN: {
						if (event.getAction() == KeyEvent.ACTION_DOWN && pinEt.getText().toString().isEmpty()) {
							channelDown();
						}
						return true;
					}
				}
					
			    return false;

			}});
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
		            try {
		            	String pin = pinEt.getText().toString();
		            	// The PIN must be exactly 4 characters and equal to the stored password.
		            	if(pin != null && !pin.isEmpty() && pin.length() == 4){
		            		if(pin.equals(AppGlobal.businessController.parentalControlPassword)) {
		                		AppGlobal.businessController.enteredParentalControlPassword = pin;
		                		// Records the entered PIN and when the restriction was lifted,
		                		// then re-evaluates the list and the running playback.
		                		AppGlobal.businessController.parentalControlTemporaryDisabled = System.currentTimeMillis();
		                		MainActivity.this.forceChChange = true;
		                		if(forcePipChange){
		                    		MainActivity.this.forceChChangeInPip = true;
		                    	}
		                		channelListUpdated();
		                		processRealtimeParentalControl();
		                		
		                		if(hideFragmentsAfter){
		                			runOnUiThread(new Runnable() {
		                				@Override
		                				public void run() {
		                					hideFragment(FragmentType.Epg);
		                					hideFragment(FragmentType.Favorites);
		                				}
		                			});
		                		}
		                		
		                		if(playbarFragment != null)
		                		{
		                			playbarFragment.changeNumpadPCState(false);
		                		}
		                		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		                		pinDialog.dismiss();
		                	} else {
		                		//pin was wrong!
		                		MessageBoxDialogFragment.createAndShow(getString(R.string.settings_dialog_error_wrong_pin));
		                	}
		            	} else {
		            		MessageBoxDialogFragment.createAndShow(getString(R.string.settings_dialog_error_enter_pin));
		            	}
		            } catch(Exception positiveExceptionPCDialog){
		        		Helper.logError("positive onclick force true, pip ", positiveExceptionPCDialog);
		            }
	         }
		  });
		  
		  negativeButton.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		    	  pinDialog.dismiss();
		      }
		  });
		  
		// "Forgot PIN" requests the PIN email and leaves the dialog open.
		neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	  imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		    	  // email parental pin
		    	  AppGlobal.businessController.emailParentalControlPin();
		      }
		});
	}
	
	/**
	 * Searches only the active list channelUris, by id, in linear time.
	 */
	private boolean channelListContainsChannelId(int channelId) {
		for (Channel channel : channelUris) {
			if (channel.id == channelId) {
				return true;
			}
		}
		return false;
	}
}
