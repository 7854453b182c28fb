package com.brametor.player.main;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.SettingsFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.player.controller.PlayerStatistics;
import com.brametor.player.controller.SubtitleEvent;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback,
        EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback
{
    @SuppressWarnings("unused")
    private enum PlaybackMode
    {
        Live,
        Replay,
        OnDemand
    }

    @SuppressWarnings("unused")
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

    private Channel currentChannel;
    private Channel currentChannelPCForce;

    private Program currentReplayProgram;
    private Program currentReplayProgramPCForce;

    public Rect playerSurfaceRect;

    private boolean showPCDialog;
    private boolean forceChChange, forceChChangeInPip;

    private PlayerController playerController;
    private PlaybackMode playbackMode;
    private FragmentType selectedFragmentType;

    private PlayerStatistics playerStat;
    private Handler statusBarHandler;

    private PlayerController videoPlayerController;
    private int currentVodPlaytime;
    private boolean mPendingSeek;
    private int currentVodTime;
    private Runnable statusBarRunnable;
    private Vod currentVod;
    private int uiOptions;
    private PvrBigFragment pvrFragment;
    private SettingsFragment settingsFragment;
    private boolean isHdmiConnected;
    private boolean skipHdmiEvent;
    private ReplayPlaybarFragment replayPlaybarFragment;
    private SurfaceView prevSurfaceView;
    private String replayPlaybarTag;
    Rect previewPlayerPlaybarSurfaceRect;

    /**
     * Runs the parental-control check against the current channel. It first ends an expired
     * temporary disable, then performs any pending forced restart. Finally it stops playback that
     * should be blocked, or restarts playback that was blocked but no longer needs to be.
     */
    private void processRealtimeParentalControl()
    {
        if(AppGlobal.businessController.parentalControlTemporaryDisabled > 0)
        {
            long nowMills = System.currentTimeMillis() - AppGlobal.businessController.parentalControlTemporaryDisabled;
            // temporary disabling expires after 8 hours
            if(nowMills > 28800000L)
            {
                // Clearing the entered password as well means the next check treats the user as
                // not authenticated again.
                AppGlobal.businessController.parentalControlTemporaryDisabled = 0;
                AppGlobal.businessController.enteredParentalControlPassword = null;

                // The channel list is refreshed because the set of visible or locked channels can
                // change once the temporary disable ends.
                channelListUpdated();
            }
        }

        if(forceChChange)
        {
            // The force flags are cleared before the restart, so a forced change runs once per
            // request.
            forceChChange = false;
            final Channel channel = currentChannelPCForce;
            final Program program = currentReplayProgramPCForce;

            Helper.log("processRealtimeParentalControl force true, pip " + forceChChangeInPip + " -- " + channel + " " + program);

            if(forceChChangeInPip)
            {
                forceChChangeInPip = false;

                stopPreviewStream();
                // A null forced channel means restart the current channel as it is, without a
                // replay program.
                if(channel == null)
                {
                    playPreviewStream(currentChannel);
                }
                else
                {
                    playPreviewStream(channel, program);
                }
            }
            else
            {
                stopStream();
                if(channel == null)
                {
                    playStream(currentChannel);
                }
                else
                {
                    playStream(channel, program, false);
                }
            }
        }



        Helper.log("processRealtimeParentalControl 1");
        if(currentChannel == null)
            return;

        boolean pcShouldBeInEffect = false;
        // Control applies only when it is enabled and the entered password is missing or differs
        // from the stored one.
        if(AppGlobal.businessController.applyParentalControl && (AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword)))
        {
            // A rating of 0 never triggers the block, even if the threshold is 0. The channel's
            // own rating wins before the EPG program rating is looked up.
            if (currentChannel.rating > 0 && currentChannel.rating >= AppGlobal.businessController.parentalControlRating)
            {
                pcShouldBeInEffect = true;
            }
            else
            {
                // The program table is queried with epoch seconds, not milliseconds.
                Program currentProgram = ProgramDataAdapter.get(currentChannel.id, System.currentTimeMillis() / 1000);
                if (currentProgram != null && currentProgram.ratingAge > 0 && currentProgram.ratingAge >= AppGlobal.businessController.parentalControlRating)
                {
                    pcShouldBeInEffect = true;
                }
            }
        }

        Helper.log("processRealtimeParentalControl 2 " + pcShouldBeInEffect);

        if(pcShouldBeInEffect)
        {
            // The stream is restarted only if the player thread is running. This keeps an already
            // blocked stream from being restarted on every check.
            if(currentChannel != null && playerController != null && playerController.threadStarted)
            {
                final Channel channel = currentChannel;
                final Program program = currentReplayProgram;

                Helper.log("processRealtimeParentalControl: " + channel + " " + program);

                // The flag is set before the restart so the restarted playback can show the
                // parental-control dialog.
                showPCDialog = true;
                stopStream();
                playStream(channel, program, false);
            }
        }
        else
        {
            // A stopped player thread here means playback was blocked earlier. It is resumed now
            // that the block no longer applies.
            if(currentChannel != null && playerController != null && !playerController.threadStarted)
            {
                final Channel channel = currentChannel;
                final Program program = currentReplayProgram;

                Helper.log("processRealtimeParentalControl " + channel + " " + program);

                stopStream();
                playStream(channel, program, false);
            }
        }
    }

    private String getVodIdForCategory(String id)
    {
        // Returns the third underscore-separated field, so "a_b_c" gives "c". An id with fewer
        // than three fields throws ArrayIndexOutOfBoundsException.
        return id.split("_")[2];
    }

    /**
     * Adapter for an endless channel wheel. The reported count is huge and positions wrap onto the
     * real list.
     */
    private class CustomListAdapter extends ArrayAdapter<Channel>
    {
        private int ourId;
        private List<Channel> ourItems;

        public CustomListAdapter(Context context, int textViewResourceId, List<Channel> objects)
        {
            super(context, textViewResourceId, objects);

            ourId = textViewResourceId;
            ourItems = objects;
        }

        @Override
        public Channel getItem(int position)
        {
            // Wraps the position, so with 5 channels position 12 maps to item 2. An empty list
            // makes the modulo throw ArithmeticException.
            return ourItems.get(position%ourItems.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                ViewHolder holder;
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(getContext()).inflate(ourId, null);
                    holder = new ViewHolder();
                    holder.wrapper = (LinearLayout) convertView.findViewById(R.id.item_chwheel_wrapper);
                    holder.textViewNo = (TextView) convertView.findViewById(R.id.textViewNo);
                    holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                    holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }

                final Channel channel = getItem(position);
                if(channel != null)
                {
                    // Pads the channel number to four digits, so 7 shows as "0007".
                    holder.textViewNo.setText(String.format("%04d", channel.number));
                    holder.textViewName.setText(channel.name);
                    PicassoCache.getPicassoInstance(MainActivity.this)
                            .load(channel.imageUri)
                            .into(holder.imageViewIcon);

                    if(currentChannel != null && currentChannel.id == channel.id)
                    {
                        holder.wrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_channel_list_selected));
                    }
                    else
                    {
                        // A recycled row may still carry the selected background, so non-current
                        // rows must clear it explicitly.
                        holder.wrapper.setBackground(null);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public int getCount()
        {
            // Lets the wheel scroll forever in both directions. Real items come from getItem's
            // modulo.
            return Integer.MAX_VALUE;
        }

        private class ViewHolder
        {
            private TextView textViewNo;
            private TextView textViewName;
            private ImageView imageViewIcon;
            private LinearLayout wrapper;
        }
    }

    /**
     * Reloads PVR items off the UI thread, then refreshes the PVR fragment on the UI thread. The
     * first argument is required and is passed straight through as the result.
     */
    public class PreparePvrBackgroundTasks extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Boolean... arg0)
        {
            AppGlobal.businessController.pvrItems = AppGlobal.businessController.getPvrData();

            return arg0[0];
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Helper.log("PVR FRAGMENT: onPostExecute");
            if(pvrFragment != null)
                pvrFragment.refreshPvrData();


            super.onPostExecute(result);
        }
    }

    /**
     * Stops the VOD player and drops the reference. The VOD control methods then become no-ops
     * until playVod creates a new player.
     */
    private void releasePlayer()
    {
        if(videoPlayerController != null)
        {
            clearSurface(prevSurfaceView, playerSurfaceRect, false);
            videoPlayerController.running = false;
            videoPlayerController = null;
        }
    }

    @Override
    public void vodPlay()
    {
        if(videoPlayerController != null)
        {
            videoPlayerController.play();
        }
    }

    @Override
    public void vodPause()
    {
        if(videoPlayerController != null)
        {
            videoPlayerController.pause();
        }
    }

    @Override
    public void vodSeekTo(int time, boolean isManualSeek)
    {
        if(videoPlayerController != null)
        {
            videoPlayerController.seek(time);
        }
    }

    private void playVod(Vod vod)
    {
        currentVod = vod;
        // Computed before the old player is released. Playback resumes from the saved time only
        // when that time is above 0.
        mPendingSeek = currentVodPlaytime > 0;

        releasePlayer();
        clearSurface(prevSurfaceView, previewPlayerPlaybarSurfaceRect, false);

        String uri = String.format("%s?mac=%s&userId=%d&sessionId=%s&vodId=%s", vod.streamingUri, BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, vod.vodId);

        prevSurfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        videoPlayerController = new PlayerController(this, prevSurfaceView, playerSurfaceRect, uri);
        videoPlayerController.setDefaults(AppGlobal.businessController.defaultVideoBandwidth, AppGlobal.businessController.defaultAudioChannel, AppGlobal.businessController.defaultClosedCaptions, null);

        videoPlayerController.selectAudioTrack(vod.audioTrack);
        videoPlayerController.selectSubtitleTrack(vod.subtitleTrack);

        videoPlayerController.setOnStreamEventsListener(new PlayerController.OnStreamEventsListener()
        {
            @Override
            public void onStreamUpdate(String[] audios, int audioTrack, String[] subtitles, int subtitleTrack, final String[] videos, final int videoTrack)
            {
                // Player callbacks arrive off the UI thread, so all view updates are posted with
                // runOnUiThread.
                runOnUiThread(new UpdateStreams(audios, audioTrack, subtitles, subtitleTrack, videos, videoTrack));
            }

            @Override
            public void onPlayerError(PlayerController.ErrorCode code)
            {
                String message = null;
                switch (code)
                {
                    case UnrecognizedFormat:
                        message = getString(R.string.player_error_unrecognized_format);
                        break;
                    case NoMediaFound:
                        message = getString(R.string.player_error_no_media);
                        break;
                    case CriticalPlaybackError:
                        message = getString(R.string.player_error_playback);
                        break;
                }
                Helper.log("VODD: onPlayerError " + message);
            }

            @Override
            public void onPlayerStat(PlayerStatistics stat)
            {
                final PlayerStatistics _stat = stat;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Locks on the activity so the stored statistics are not swapped while
                        // they are being read for display.
                        synchronized (MainActivity.this)
                        {
                            playerStat = _stat;
                            updateTechnicalInformation();
                        }
                    }
                });
            }

            @Override
            public void onPositionChanged(final int position, final int duration, int zzz)
            {
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(position >= 0 && duration > 0 && replayPlaybarFragment != null)
                        {
                            replayPlaybarFragment.updateProgress(position, duration);

                            // Position and duration are in seconds. For example, 3725 formats as
                            // "1:02:05".
                            int hours = position / 3600;
                            int minutes = (position % 3600) / 60;
                            int seconds = position % 60;
                            String _position = String.format("%d:%02d:%02d", hours, minutes, seconds);

                            hours = duration / 3600;
                            minutes = (duration % 3600) / 60;
                            seconds = duration % 60;
                            String _duration = String.format("%d:%02d:%02d", hours, minutes, seconds);
                            Helper.log("VOOOOOOOOOOOOOOD: " + position + " -- " +duration);
                            currentVodTime = position;
                            replayPlaybarFragment.updateTime(_position, _duration);
                        }

                        // The resume seek waits for the first positive position, since seeking
                        // before playback has begun may be lost. The flag makes it happen once.
                        if(position > 0 && mPendingSeek)
                        {
                            mPendingSeek = false;
                            videoPlayerController.seek(currentVodPlaytime);


                        }
                        // Reaching the duration ends playback and returns to the previous screen
                        // for "pvr" and "vod" tags.
                        if(position > 0 && position >= duration)
                        {
                            onPlaybackFinished(replayPlaybarTag);
                        }
                    }
                });
            }
        });
        videoPlayerController.setOnSubtitleListener(new PlayerController.OnSubtitleListener()
        {
            @Override
            public void onSubtitle(SubtitleEvent subtitle)
            {
                MainActivity.this.runOnUiThread(new ProcessSubtitleEvent(subtitle));
            }

            @Override
            public void onSubtitles(ArrayList<SubtitleEvent> subtitles)
            {
                MainActivity.this.runOnUiThread(new ProcessSubtitleEvent(subtitles));
            }
        });
        videoPlayerController.start();

        FragmentType previousFragmentType = selectedFragmentType;
        // Both paths leave previousFragmentType as PlaybarReplay, so a VOD always opens the replay
        // playbar.
        if(selectedFragmentType != FragmentType.PlaybarReplay)
            previousFragmentType = FragmentType.PlaybarReplay;


        playbackMode = PlaybackMode.OnDemand;
        showFragment(previousFragmentType);
    }

    public void refreshPvrData()
    {
        // Uses the thread-pool executor so this load runs in parallel with other AsyncTasks
        // instead of waiting in the serial queue.
        new PreparePvrBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    public boolean isVodFav(String vodId)
    {
        if(AppGlobal.businessController.pvrItems != null)
        {
            for (PvrItem pvr: AppGlobal.businessController.pvrItems )
            {
                // Only entries of type "vod" count. The id is compared as a string.
                if(pvr.type.equals("vod"))
                {
                    if(pvr.id.equals(String.valueOf(vodId)))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getDvrTimeInHours()
    {
        int epgDuration = getEpgDurationInDays();
        int hours = 0;

        // Maps the EPG window to the DVR window: 4 days gives 24 h, 6 gives 48 h, and 14 or 21
        // both give 168 h. Any other value gives 0.
        switch (epgDuration)
        {
            case 4:
                hours = 24;
                break;
            case 6:
                hours = 48;
                break;
            case 14:
                hours = 24*7;
                break;
            case 21:
                hours = 24*7;
                break;
        }

        return hours;
    }
    public int getEpgDurationInDays()
    {
        // -1 marks the value as not yet loaded. It is read from preferences once, defaulting to 4
        // days, and cached.
        if(AppGlobal.businessController.epgDurationInDays == -1)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
            AppGlobal.businessController.epgDurationInDays = prefs.getInt("epgDurationIdDays", 4);
        }

        return AppGlobal.businessController.epgDurationInDays;
    }

    @Override
    public void onEPGDownloadFinished()
    {
        if(settingsFragment != null)
        {
            settingsFragment.epgUpdated();
        }
    }

    @Override
    public void onEPGChangeSuccess()
    {
        if(settingsFragment != null)
        {
            settingsFragment.onEPGChangeSuccess();
        }
    }

    @Override
    public void connected()
    {
        // The skip flag swallows exactly one HDMI event, connected or disconnected, and then
        // resets.
        if(skipHdmiEvent)
        {
            skipHdmiEvent = false;
            return;
        }

        Helper.log("MainActivity -> HDMIListener: connected");
        FileLog.Logd("MainActivity", "MainActivity -> HDMIListener: connected");
        isHdmiConnected = true;

    }

    @Override
    public void disconnected()
    {

        if(skipHdmiEvent)
        {
            skipHdmiEvent = false;
            return;
        }

        Helper.log("MainActivity -> HDMIListener: disconnected");
        FileLog.Logd("MainActivity", "MainActivity -> HDMIListener: disconnected");
        isHdmiConnected = false;
        // Waits 3000 ms and shows the dialog only if HDMI is still disconnected. A reconnect
        // within that time suppresses it.
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                if(isHdmiConnected == false)
                {
                    Helper.log("MainActivity -> HDMIListener: showing dialog");
                    FileLog.Logd("MainActivity", "MainActivity -> HDMIListener: showing dialog");
                    displayTrafficSavingTimeDialog(true);
                }
            }
        }, 3000);
    }






    /**
     * Re-hides the system bars every 30 s, because user interaction can bring them back.
     */
    private void startStatusBarTimer()
    {
        // Cancels any existing loop first so two runnables never run at once.
        stopStatusBarTimer();

        statusBarHandler = new Handler();
        statusBarRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Helper.log("hiding buttons bar: sdk=" + Build.VERSION.SDK_INT);
                    hideSystemBar();
                }
                catch(Exception ex)
                {
                    Helper.logError("hiding buttons bar: error", ex);
                }
                finally
                {
                    // Rescheduling happens in finally, so the loop keeps running even when hiding
                    // throws.
                    statusBarHandler.postDelayed(statusBarRunnable, 30000);
                }
            }
        };
        statusBarHandler.postDelayed(statusBarRunnable, 30000);
    }

    private void stopStatusBarTimer()
    {
        // Hides the bars once immediately, even when no loop is running.
        hideSystemBar();
        if(statusBarHandler != null && statusBarRunnable != null)
        {
            statusBarHandler.removeCallbacks(statusBarRunnable);
            statusBarHandler = null;
            statusBarRunnable = null;
        }
    }


    private void hideSystemBar()
    {
        // API 16 and above use the stored system UI flags. Older releases fall back to the
        // fullscreen window flag.
        if (Build.VERSION.SDK_INT >= 16)
        {
            // Jelly Bean
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void continueWatching()
    {
        // The position, in seconds, is captured on the calling thread before the request runs.
        int time = currentVodTime;
        if(currentVod != null)
        {
            Helper.log("Continue watching vod time " + time + " seconds");
            final Bundle params = new Bundle();
            params.putString("vod_id", String.valueOf(currentVod.vodId));
            params.putInt("pause_sec", time);

            // The network call runs on a separate thread. currentVod is cleared there only after
            // the request finishes.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    JsonClient jsonClient = new JsonClient();
                    jsonClient.read(JsonClient.ApiMethod.vod, "pause", params);

                    Helper.log("Continue watching saved " + currentVod.name);

                    currentVod = null;
                }
            }).start();
        }
        else
        {
            Helper.log("Continue watching VOD is null");
        }
    }

    private void onPlaybackFinished(String tag)
    {
        // Null or unknown tags are ignored. Only "pvr" and "vod" navigate back.
        if(tag != null)
        {
            if(tag.equals("pvr"))
            {
                openPreviousFragmentFromPlaybar();
            }
            else if(tag.equals("vod"))
            {
                openPreviousFragmentFromPlaybar();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onItemClickSearch(Channel ch, Program pr)
    {

    }

    @Override
    public void onItemSelectedSearch(Channel ch, Program pr)
    {

    }

    @Override
    public void onNothingSelectedSearch()
    {

    }

    @Override
    public void onItemDoubleClickSearch(Channel ch, Program pr)
    {

    }

    @Override
    public void setSelectedFragment(BackHandledFragment f)
    {

    }


}
