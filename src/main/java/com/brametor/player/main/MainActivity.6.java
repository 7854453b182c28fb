package com.brametor.player.main;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.common.FileLog;
import com.brametor.common.Uri;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.database.SettingDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.LivePausePlaybarFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.SettingsFragment;
import com.brametor.fragments.VodsFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.player.controller.PlayerStatistics;
import com.brametor.player.controller.SubtitleEvent;
import com.brametor.utils.Helper;
import java.util.ArrayList;

/**
 * Main player screen. It receives callbacks from the player, EPG, PVR, VOD, settings, gestures,
 * HDMI and the business layer, and routes them to fragments and the single PlayerController.
 */
public class MainActivity extends FragmentActivity 
						  implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback,
						  EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback,
						  MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback
{
	/**
	 * Which overlay fragment is selected; playStream maps it to a playbar variant.
	 */
	private enum FragmentType
	{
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
	 * Live plays the channel URI, Replay the dvr address built from a program.
	 */
	private enum PlaybackMode { Live, Replay, OnDemand }

	public Rect playerSurfaceRect;
	
	/**
	 * Track lists and selections are replaced per stream and reset to null and 0 on each
	 * playStream.
	 */
	public int selectedVideoIndex;
	public String[] videoStreams;
	public int selectedAudioIndex;
	public String[] audioStreams;
	public int selectedSubtitleIndex;
	public String[] subtitleStreams;
	
	private ImageView no_live_tv_image;
	
	private AlertDialog pinDialog;

	private LivePausePlaybarFragment playbarFragmentLivePause;
	private SurfaceView prevSurfaceView;
	private ReplayPlaybarFragment replayPlaybarFragment;
	private SettingsFragment settingsFragment;
	private VodsFragment vodsFragment;
	private Program old_program;
	private PlayerController playerController;
	private Channel currentChannelPCForce;
	private Channel currentChannel;
	private Channel previousChannel;
	private TextView textViewParentalControl;
	private PlayerStatistics playerStat;
	private FragmentType selectedFragmentType;
	private boolean isPlaying;
	private boolean afterChannelChange;
	
    @Override
    public void showMainFragment()
    {
    	// VOD navigation calls do nothing until the VOD fragment exists.
    	if (this.vodsFragment != null)
    	{
    		this.vodsFragment.displayMainVodFragmen();
    	}
    }
    @Override
    public void showDetailsFragment(Vod vod)
    {
    	if (this.vodsFragment != null)
    	{
    		this.vodsFragment.displayDetailsVodFragment(vod);
    	}
    }
    @Override
    public void toggleVodCategoriesVisibility()
    {
    	if (this.vodsFragment != null)
    	{
    		this.vodsFragment.toggleVodCategoriesVisibility();
    	}
    }
	
    @Override
	public void setTrafficSavingTime(int value)
    {
    	// Every settings setter does nothing while the settings fragment is absent, so the value
    	// is then neither applied nor saved.
    	if (this.settingsFragment != null)
    	{
	    	this.settingsFragment.setTrafficSavingTime(value);
	    	this.settingsFragment.refreshData();
	        // The business controller takes the value read back from the fragment, while the raw
	        // value passed in is what gets persisted.
	        AppGlobal.businessController.trafficSavingTime = this.settingsFragment.getTrafficSavingTime();
	        AppGlobal.businessController.trafficSavingTimeMilis = Helper.hours(this.settingsFragment.getTrafficSavingTime());
	        SettingDataAdapter.save("setting_traffic_saving_time", value);
	
	        Helper.log("SETTING_TRAFFIC_SAVING_TIME: " + SettingDataAdapter.get("setting_traffic_saving_time") + " -- " + AppGlobal.businessController.trafficSavingTime);
    	}
    }
    
    @Override
	public void setTrafficSavingTimeLC(int value) 
    {
    	if (this.settingsFragment != null)
    	{
	    	this.settingsFragment.setTrafficSavingTimeLC(value);
	    	this.settingsFragment.refreshData();
	        AppGlobal.businessController.trafficSavingTimeLC = this.settingsFragment.getTrafficSavingTimeLC();
	        SettingDataAdapter.save("setting_traffic_saving_time_lc", value);
	
	        Helper.log("SETTING_TRAFFIC_SAVING_TIME: " + SettingDataAdapter.get("setting_traffic_saving_time_lc") + " -- " + AppGlobal.businessController.trafficSavingTimeLC);
    	}
    }

    @Override
	public void setDisplayTechnicalInfo(boolean value)
    {
    	 if (this.settingsFragment != null)
         {
             Helper.log("settingsFragment - setDisplayTechnicalInfo: " + value);
             this.settingsFragment.setDisplayTechnicalInfo(value);
             this.settingsFragment.refreshData();
         }
    }
    
    @Override
	public void setShowParentalControlProgram(boolean value)
    {
    	 if (this.settingsFragment != null)
         {
             Helper.log("settingsFragment - setShowParentalControlProgram: " + value);
             this.settingsFragment.setShowParentalControlProgram(value);
             this.settingsFragment.refreshData();
         }
    }
    
    @Override
	public void setParentalControlPassword(String value)
    {
    	 if (this.settingsFragment != null)
         {
             this.settingsFragment.setParentalControlPassword(value);
             this.settingsFragment.refreshData();
         }
    }

    @Override
	public void setEnteredParentalControlPassword(String value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setEnteredParentalControlPassword(value);
            this.settingsFragment.refreshData();
        }
    }

    @Override
	public void setParentalControlRating(int value)
    {
    	 if (this.settingsFragment != null)
         {
             this.settingsFragment.setParentalControlRating(value);
             this.settingsFragment.refreshData();
         }
    }
    
    @Override
	public void setDefaultVideoBandwidth(int value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setDefaultVideoBandwidth(value);
            this.settingsFragment.refreshData();
        }
    }
    
    @Override
	public void setDeafultEpgSettings(int value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setDeafultEpgSettings(value);
            this.settingsFragment.refreshData();
        }
    }
    
    @Override
	public void setDefaultAudioChannel(int value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setDefaultAudioChannel(value);
            this.settingsFragment.refreshData();
        }
    }
    
    @Override
	public void setClosedCaptions(boolean value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setClosedCaptions(value);
            this.settingsFragment.refreshData();
        }
    }
    
    @Override
	public void setChannelSwitch(int value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setChannelSwitch(value);
            this.settingsFragment.refreshData();
        }
    }
    
    @Override
	public void setRecordingType(int value)
    {
    	if (this.settingsFragment != null)
        {
            this.settingsFragment.setRecordingType(value);
            this.settingsFragment.refreshData();
        }
    }
    
    /**
     * Plays live only when BusinessGlobal.liveTvEnabled is 1. Any other value stops all streams
     * and shows the no-live-TV image; on the first start only, it also opens the menu.
     */
    private void playStream(Channel channel)
    {
    	if (BusinessGlobal.liveTvEnabled == 1)
    	{
    		if(no_live_tv_image.getVisibility() == View.VISIBLE)
    			no_live_tv_image.setVisibility(View.GONE);
    		
    	playStream(channel, null, false);
    	}
    	else
    	{
    		no_live_tv_image.setVisibility(View.VISIBLE);
    		stopAllStreams();
    		if(afterFirstStart){
    			afterFirstStart = false;
    			showMenu();
    		}
    	}
    }

	private boolean trafficSavingTimeFinalDialogShown = false;

	private boolean resetPlay;
	private boolean isLivePausePlaybar;
	private String replayPlaybarTag;
	private PlaybackMode playbackMode;
	private boolean showPCDialog;
	private Boolean afterFirstStart;
	
    private void playStream(Channel channel, Program program, boolean backup)
    {
    	// Once the final traffic-saving dialog has appeared, no stream starts.
    	if (this.trafficSavingTimeFinalDialogShown) { return; }

    	Helper.log("playStream: channel: " + channel);
    	Helper.log("playStream: program: " + program);
    	FileLog.Logd("MainActivity", "playStream: channel: " + channel);
    	FileLog.Logd("MainActivity", "playStream: program: " + program);
        if (channel == null) return;
        
        // old_program is seeded from the first request only; later changes are tracked in the
        // restart check below.
        if(old_program == null)
        	old_program = program;

        this.releasePlayer();
 
        this.isPlaying = true;
        this.afterChannelChange = true;
        
        MainActivity.this.clearSurface(this.prevSurfaceView, this.playerSurfaceRect, false);
        
        if (this.prevSurfaceView != null)
        {
	        this.prevSurfaceView.setVisibility(View.INVISIBLE);
	        this.prevSurfaceView.setVisibility(View.VISIBLE);
        }
    	
		final String channelUri;
		if (program != null)
    	{
    		// backup picks the backup PVR base here, and the channel's backupUri for live.
    		String pvrUrl = backup ? this.getPvrBackupUrl(channel) : this.getPvrUrl(channel);
    		Long startTime = program.startTime.getTime();
    		Long endTime = program.endTime.getTime();

    	    // times with as many digits as the current millisecond clock are sent in seconds
    	    int length = String.valueOf(System.currentTimeMillis()).length();
    	    
    		// The replay address resolves "dvr/<start>-<end>" against the PVR base and appends the
    		// same mac, userId, sessionId and channelId query as live playback. A 13-digit
    		// millisecond start such as 1234567890123 becomes 1234567890 when the clock also has
    		// 13 digits; a value of any other length is sent unchanged.
    		channelUri = String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d",
	    									Uri.resolve(pvrUrl, String.format("dvr/%d-%d",
	    									startTime.toString().length() == length ? program.startTime.getTime() / 1000 : startTime,
	    									endTime.toString().length() == length ? program.endTime.getTime() / 1000 : endTime)),
	    							   BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, channel.id);
    		
    		// resetPlay is set only for replay here.
    		this.playbackMode = PlaybackMode.Replay;
    		this.resetPlay = true;
    	}
    	else
    	{
    		channelUri = backup
    		    			?String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d", channel.backupUri, BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, channel.id)
    		    			:String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d", channel.uri, BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, channel.id);
    		
    		this.playbackMode = PlaybackMode.Live;
    	}
    	
    	if(playerController != null)
    	    try
    	    	{
    				// Skips the restart when the same program object, channel id and full URI are
    				// already loaded. Programs are compared by reference, so an equal but separate
    				// Program still restarts. Any exception here, such as a null current channel
    				// on the first call, is swallowed and playback proceeds.
    				if(old_program == program && currentChannel.id == channel.id &&  playerController.getUri().equals(channelUri)){
    					return;
    				}
    				else
    					if(old_program != program){
    						old_program = program;
    					}
    			} catch (Exception e) {}
    	
        Helper.log("channelUri: " + channelUri);
        
        if (playerController != null) 
        {
        	// The outgoing channel and its URI are kept as previous before the old controller is
        	// stopped; a missing current channel is ignored.
        	this.previousChannel = this.currentChannel;
        	
        	try{
            	AppGlobal.businessController.prevPlaybackUri = this.currentChannel.uri;
        	}
        	catch(Exception ex)
        	{
        		
        	}
            playerController.running = false;
            playerController = null;
        }

        // Stream lists and statistics are reset under the activity lock, the same lock
        // onPlayerStat takes. This way technical info never mixes old and new stream data.
        synchronized (this) 
        {
            videoStreams = null;
            selectedVideoIndex = 0;
            
            audioStreams = null;
            selectedAudioIndex = 0;
            
            subtitleStreams = null;
            selectedSubtitleIndex = 0;
            
            playerStat = null;

            this.invalidateOptionsMenu();
            MainActivity.this.updateTechnicalInformation();
        }

        // The controller was cleared just above, so from here a fresh player is always built.
        if (playerController == null) 
        {        
            boolean applyParentalControl;
            Program chan_prog = program;
            String parentalControlMsg = null;
            
            // Parental control applies only when it is enabled and the entered password is missing
            // or differs from the stored one; a matching password bypasses every rating check.
            if (AppGlobal.businessController.applyParentalControl && 
            		(AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword)))
            {
            	
                // A channel rating blocks only when it is above zero and at or above the
                // configured threshold; a rating of 0 never blocks. Labels: 18 and up TV-MA, 14-17
                // TV-14, 13 TV-PG, 7-12 TV-Y7, and 1-6 as "TV-" plus the number, so 5 gives
                // "Parental Control TV-5".
                if (channel.rating > 0 && channel.rating >= AppGlobal.businessController.parentalControlRating)
                {
                    applyParentalControl = true;
                    if (channel.rating >= 18)
                    {
                        parentalControlMsg = "Parental Control " + "TV-MA";
                    }
                    else if (channel.rating >= 14)
                    {
                        parentalControlMsg = "Parental Control " + "TV-14";
                    }
                    else if (channel.rating >= 13)
                    {
                        parentalControlMsg = "Parental Control " + "TV-PG";
                    }
                    else if (channel.rating >= 7)
                    {
                        parentalControlMsg = "Parental Control " + "TV-Y7";
                    }
                    else
                    {
                        parentalControlMsg = "Parental Control TV-" + channel.rating;
                    }
                }
                else
                {
                    if (program == null)
                    {
                    	// For live playback the current program is looked up by channel id at the
                    	// present time in seconds, so a program rating can block a channel whose
                    	// own rating does not.
                    	chan_prog = ProgramDataAdapter.get(channel.id, System.currentTimeMillis() / 1000L);
                    }
                    
                    if (chan_prog != null)
                    {
                        if (chan_prog.ratingAge > 0 && chan_prog.ratingAge >= AppGlobal.businessController.parentalControlRating)
                        {
                            applyParentalControl = true;
                            // Here the overlay shows the program name rather than a rating label.
                            parentalControlMsg = chan_prog.name;
                        }
                        else
                        {
                            applyParentalControl = false;
                        }
                    }
                    else
                    {
                        applyParentalControl = false;
                    }
                }
            }
            else
            {
                applyParentalControl = false;
            }


            // With no address, no player is created, but the channel is still stored as current
            // and last played, and the playbar is shown.
            if (channelUri == null || channelUri.trim().isEmpty()) 
            {
                Toast.makeText(MainActivity.this, getString(R.string.player_error_no_media), Toast.LENGTH_SHORT).show();
            	this.hideFragment(FragmentType.Menu);
            	
                FragmentType ft = this.selectedFragmentType;
                if (playbackMode == PlaybackMode.Live)
                {
                	this.hideFragment(FragmentType.PlaybarReplay);
                    // Live keeps the full or stripped playbar if one is selected and otherwise
                    // falls back to stripped; replay always switches to the replay playbar.
                    if (ft != FragmentType.Playbar && ft != FragmentType.PlaybarStripped) ft = FragmentType.PlaybarStripped;
                }
                else if (playbackMode == PlaybackMode.Replay)
                {
                	if (ft != FragmentType.PlaybarReplay) ft = FragmentType.PlaybarReplay;
                }
                this.currentChannel = channel;
                AppGlobal.businessController.lastPlaybackUri = channel.uri;
                AppGlobal.businessController.saveSettings();

                this.showFragment(ft);

                return;
            }
            
           
            final boolean goParentalControl = applyParentalControl;
            final String pcMsg = parentalControlMsg;

            this.prevSurfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
            final SurfaceView sv = this.prevSurfaceView;

            playerController = new PlayerController(MainActivity.this, sv, playerSurfaceRect, channelUri);
            Helper.log("AppGlobal.businessController.defaultVideoBandwidth: " + AppGlobal.businessController.defaultVideoBandwidth);
            playerController.setDefaults(AppGlobal.businessController.defaultVideoBandwidth, AppGlobal.businessController.defaultAudioChannel, AppGlobal.businessController.defaultClosedCaptions, null);
            playerController.selectAudioTrack(channel.audioTrack);
            playerController.selectSubtitleTrack(channel.subtitleTrack);

            playerController.setOnStreamEventsListener(new PlayerController.OnStreamEventsListener()
            {
                @Override
                public void onStreamUpdate(String[] videoStreams, int selectedVideo, String[] audioStreams, int selectedAudio, String[] subtitleStreams, int selectedSubtitle) 
                {
                    MainActivity.this.runOnUiThread(new UpdateStreams(videoStreams, selectedVideo, audioStreams, selectedAudio, subtitleStreams, selectedSubtitle));
                }

                @Override
                public void onPlayerError(final PlayerController.ErrorCode errorCode) 
                {
                    // The first error retries the same channel and program on the backup address.
                    // A failure with backup already set shows a message for 30000 ms (30 s)
                    // instead. An error code outside the three cases leaves the message null.
                    if (!backup) 
                    {
                        MainActivity.this.playStream(channel, program, true);
                    } 
                    else 
                    {
                        String msg = null;

                        switch (errorCode) 
                        {
                            case UnrecognizedFormat:
                                msg = getString(R.string.player_error_unrecognized_format);
                                break;
                            case NoMediaFound:
                                msg = getString(R.string.player_error_no_media);
                                break;
                            case CriticalPlaybackError:
                                msg = getString(R.string.player_error_playback);
                                break;
                        }

                        final String errorMessage = msg;

                        MainActivity.this.runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                MessageBoxDialogFragment.createAndShow(errorMessage, 30000L);
                            }
                        });
                    }
                }

                @Override
                public void onPlayerStat(final PlayerStatistics stat) 
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() 
                        {
                            synchronized (MainActivity.this)
                            {
                                playerStat = stat;
                                MainActivity.this.updateTechnicalInformation();
                            }
                        }
                    });
                }

                @Override
                public void onPositionChanged(final int position, final int max, final int scale)
                {
                    MainActivity.this.runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            if (isLivePausePlaybar)
                            {
                                playbarFragmentLivePause.updateProgress(position, max);
                            }
                            else
                            {
                                // Replay progress is ignored until the total is known.
                                if (max <= 0) return;
                                if (replayPlaybarFragment != null)
                                {
                                    replayPlaybarFragment.updateProgress(position, max);
                                    int substrTimeTiming = 3600;
                                    // Seconds are split as H:MM:SS, so 3725 gives "1:02:05".
                                    int old_H = position / substrTimeTiming;
                                    int old_M = (position % substrTimeTiming) / 60;
                                    int old_S = position % 60;
                                    String old_time = String.format("%d:%02d:%02d", old_H, old_M, old_S);
                                    int total_H = max / substrTimeTiming ;
                                    int total_M = (max % substrTimeTiming) / 60;
                                    int total_S = max % 60;
                                    String total_time = String.format("%d:%02d:%02d", total_H, total_M, total_S);
                                    replayPlaybarFragment.updateTime(old_time, total_time);
                                    // Replay counts as finished when the formatted position equals
                                    // the formatted total, that is within the same second, and
                                    // only for the "replay" tag. The next program then plays.
                                    if(old_time.equals(total_time) && replayPlaybarTag != null && replayPlaybarTag.equals("replay")){
                                    	Toast.makeText(MainActivity.this, "Replay finished!", Toast.LENGTH_LONG).show();
                                    	Helper.log("Replay finished!");
                                    	playNextProgram(channel,program);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            playerController.setOnSubtitleListener(new PlayerController.OnSubtitleListener()
            {
                @Override
                public void onSubtitle(SubtitleEvent event)
                {
                    MainActivity.this.runOnUiThread(new ProcessSubtitleEvent(event));
                }

                @Override
                public void onSubtitles(ArrayList<SubtitleEvent> events)
                {
                    MainActivity.this.runOnUiThread(new ProcessSubtitleEvent(events));
                }
            });

            // With both flags false the video surface stays behind the window, so overlays and the
            // parental-control text draw above it.
            sv.setZOrderOnTop(false);
            sv.setZOrderMediaOverlay(false);
            
            FileLog.Logd("MainActivity", "playstream applyParentalControl: " + goParentalControl);
            // When blocked, the player is built but not started. Only the overlay appears, plus
            // the PIN dialog once per showPCDialog request and only if no PIN dialog is already
            // showing. The channel is kept in currentChannelPCForce for that dialog.
            if (goParentalControl) 
            {
                try 
                {
                	final String pmsg = pcMsg;
                    runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            try 
                            {                      
	                        	sv.setVisibility(View.INVISIBLE);
	                	        sv.setVisibility(View.VISIBLE);
	                	        
	                	        textViewParentalControl.setText(pmsg);
	                	        textViewParentalControl.setVisibility(View.VISIBLE);
                          	
                                if (showPCDialog)
                                {
                                	showPCDialog = false;
                                    if (pinDialog == null || !pinDialog.isShowing())
                                    {
                                        currentChannelPCForce = channel;
                                        MainActivity.this.togglePC(pmsg, false, false);
                                    }
                                }
                            }
                            catch (Exception ex) 
                            {
                               
                            }
                        }
                    });
                } 
                catch (Exception ex) 
                {
                    Helper.logError("unable to show pc dialog", ex);
                }
            } 
            else 
            {
                if (this.showPCDialog) 
                {
                   this.showPCDialog = false;
                }
                
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                    	textViewParentalControl.setVisibility(View.INVISIBLE);
                    }
                });

                // Any open PIN dialog is closed before an unblocked stream starts; start errors
                // are ignored.
                try
                {
                    if (pinDialog != null && pinDialog.isShowing())
                    {
                        pinDialog.cancel();
                    }
                    playerController.start();
                }
                catch (Exception ex)
                {
                    
                }
            }
            
            MainActivity.this.hideFragment(FragmentType.Menu);
            FragmentType ft = MainActivity.this.selectedFragmentType;
            if (playbackMode == PlaybackMode.Live)
            {
                MainActivity.this.hideFragment(FragmentType.PlaybarReplay);
                if (ft != FragmentType.Playbar && ft != FragmentType.PlaybarStripped) ft = FragmentType.PlaybarStripped;
            }
            else if (playbackMode == PlaybackMode.Replay)
            {
                if (ft != FragmentType.PlaybarReplay) ft = FragmentType.PlaybarReplay;
            }

            // The channel becomes current only after setup, so the restart check above compares
            // against the stream being replaced.
            this.currentChannel = channel;
            AppGlobal.businessController.lastPlaybackUri = channel.uri;
            AppGlobal.businessController.saveSettings();

            MainActivity.this.showFragment(ft);

        }
    }

    /**
     * Same rules as the check inside playStream, without the message text. Parental control must
     * be enabled with the password not matched, and the channel or current program must have a
     * rating above zero and at or above the threshold.
     */
    private boolean applyParentalControll(Channel channel, Program program)
    {
    	if (AppGlobal.businessController.applyParentalControl &&
                (AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword)))
    	{
	    	if (channel.rating > 0 && channel.rating >= AppGlobal.businessController.parentalControlRating)
	        {
	            return true;
	        }

	        if (program == null)
	        {
	            program = ProgramDataAdapter.get(channel.id, System.currentTimeMillis() / 1000);
	        }
	
	        if (program != null)
	        {
	            if (program.ratingAge > 0)
	            {
	                if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
	                {
	                    return true;
	                }
	            }
	        }
    	}

        return false;
    }
}
