package com.brametor.player.main;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.brametor.common.PacketBufferAllocator;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.LivePausePlaybarFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.single.MenuFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.BusinessController;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.Subtitle;
import com.brametor.player.controller.SubtitleEvent;
import com.brametor.utils.Helper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Hosts the player surface, channel list, subtitle stack and the menu, EPG, favorites and playbar
 * fragments, and receives the callbacks that drive them.
 */
public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback,  EpgCallback,EpgSearchCallback, PvrCallback,VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener, HDMIEventCallback {
    private ArrayList<Channel> channelUrisAll;
    private ArrayList<Channel> channelUrisFavorites;
    /**
     * Points at either channelUrisAll or channelUrisFavorites. Click positions are resolved
     * against it.
     */
    private ArrayList<Channel> channelUris;
    private LinearLayout wrapper_menu;
    private ImageView        no_live_tv_image;

    private enum PlaybackMode {
        Live,
        Replay,
        OnDemand
    }
    private PlaybackMode playbackMode;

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
    private Channel currentChannel;
    private Channel previousChannel;
    /**
     * Active subtitles keyed by id. A ConcurrentSkipListMap keeps them in ascending id order for
     * display.
     */
    private ConcurrentSkipListMap<Long, Subtitle> subtitles;
    private FragmentType selectedFragmentType;
    private FragmentType previousFragmentType;

    // Fragments
    private MenuFragment menuFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private EpgBigFragment epgBigFragment;
    private PlaybarFragment playbarFragment;
    private ReplayPlaybarFragment replayPlaybarFragment;
    private LivePausePlaybarFragment playbarFragmentLivePause;

    private PvrBigFragment pvrFragment;
    private MainGestureFilter gestureFilter;
    public Rect playerSurfaceRect;


    private TextView textViewTechnicalInfo;
    private TextView textViewParentalControl;

    private ListView channelListView;
    private CustomListAdapter channelListAdapterFavorites;
    private CustomListAdapter channelListAdapterAll;

    private Timer appTimer;
    private boolean showPCDialog;
    private PacketBufferAllocator tempAllocator;
    private Boolean afterFirstStart;


    /**
     * Applies a batch of subtitle start, end and cleanup events, then redraws the subtitle views.
     * It touches views, so it must run on the UI thread.
     */
    public class ProcessSubtitleEvent implements Runnable {
        private ArrayList<SubtitleEvent> subtitleEvents = null;
        public ProcessSubtitleEvent(SubtitleEvent e) {
            subtitleEvents = new ArrayList<>();
            subtitleEvents.add(e);
        }
        public ProcessSubtitleEvent(ArrayList<SubtitleEvent> e) {
            subtitleEvents = e;
        }

        public void run() {
            // Holding the map's lock for the whole update stops another event batch from changing
            // the subtitle count between the view count checks and the text assignment below.
            synchronized (subtitles) {
                for (SubtitleEvent e: subtitleEvents) {
                    switch (e.eventType) {
                        case Start:
                            subtitles.put(e.subtitle.id, e.subtitle);
                            FileLog.Logd("MainActivity", String.format("Showing subtitle %d: %s", e.subtitleId, e.subtitle.content));
                            break;
                        case End:
                            subtitles.remove(e.subtitleId);
                            FileLog.Logd("MainActivity", String.format("Closing subtitle %d", e.subtitleId));
                            break;
                        case Cleanup:
                            subtitles.clear();
                            FileLog.Logd("MainActivity", String.format("Removing all subtitles"));
                            break;
                    }
                }

                LinearLayout subtitlesView = (LinearLayout)findViewById(R.id.subtitlesView);

                // Add missing views to view stack
                while (subtitlesView.getChildCount() < subtitles.size()) {
                    OutlinedTextView v = new OutlinedTextView(MainActivity.this);
                    v.setSingleLine(false);
                    v.setTextColor(Color.WHITE);
                    v.setGravity(Gravity.CENTER_HORIZONTAL);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_heading_1));
                    subtitlesView.addView(v);
                }

                // Clear unused views from view stack
                for (int i = 0; i < subtitlesView.getChildCount() - subtitles.size(); i++) {
                    ((OutlinedTextView)subtitlesView.getChildAt(i)).setText("");
                }

                // Apply subtitle data to the views after the cleared ones
                int usedViews = subtitlesView.getChildCount() - subtitles.size();
                for (Map.Entry<Long, Subtitle> entry : subtitles.entrySet()) {
                    ((OutlinedTextView)subtitlesView.getChildAt(usedViews)).setText(entry.getValue().content);
                    usedViews++;
                }
            }
        }
    }
    /**
     * Builds the main screen, attaches the fragments once, resumes playback and starts the minute
     * timer.
     */
    public class InitializeActivity implements Runnable {

        public void run() {
            // The layout must be set first, because every findViewById below depends on it.
            setContentView(R.layout.activity_main);
            afterFirstStart = true;

            gestureFilter = new MainGestureFilter(MainActivity.this, MainActivity.this, playerSurfaceRect);

            textViewTechnicalInfo = (TextView) findViewById(R.id.textViewTechnicalInfo);
            textViewParentalControl = (TextView) findViewById(R.id.textViewParentalControl);

            // ############ EPG DATA AND LISTS SETTINGS ##################
            channelUrisAll = AppGlobal.businessController.getChannels();
            channelUrisFavorites = ChannelsDataAdapter.getActiveFavoriteChannels();
            channelUris = channelUrisAll;

            wrapper_menu = (LinearLayout)findViewById(R.id.wrapper_menu);
            channelListAdapterAll = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisAll);
            channelListAdapterFavorites = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisFavorites);

            channelListView = (ListView) findViewById(R.id.listViewChannelList);
            channelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            channelListView.setAdapter(channelListAdapterAll);
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The modulo keeps the clicked position within the current list. If
                    // channelUris is empty, the modulo throws ArithmeticException.
                    Channel channel = channelUris.get(position % channelUris.size());

                    // Switch type 0, or a click on the channel already playing, starts full
                    // playback. Any other switch type only starts a preview.
                    if (AppGlobal.businessController.channelSwitchType == 0 || (currentChannel != null && currentChannel.id == channel.id)) {
                        stopPreviewStream();

                        showPCDialog = true;
                        playStream(channel);

                        if (selectedFragmentType == MainActivity.FragmentType.Playbar || selectedFragmentType == MainActivity.FragmentType.PlaybarStripped) {
                            showFragment(MainActivity.FragmentType.Playbar);
                        }
                    } else {
                        selectedFragmentType = MainActivity.FragmentType.Playbar;
                        playPreviewStream(channel);
                        // selectedFragmentType was set to Playbar just above, so this test always
                        // passes and the playbar is always shown here.
                        if (selectedFragmentType == FragmentType.None || selectedFragmentType == MainActivity.FragmentType.Playbar || selectedFragmentType == MainActivity.FragmentType.PlaybarStripped) {
                            showFragment(MainActivity.FragmentType.Playbar);
                        }
                    }

                    channelListView.requestFocus();
                }
            });

            channelListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {

                        // Keys are ignored while the list is hidden, so they reach other handlers.
                        if (!v.isShown())
                            return false;
                        AppGlobal.lastUserActivity = System.currentTimeMillis();

                        ListView listView = (ListView) v;
                        int current = listView.getSelectedItemPosition();

                        int visibleItemCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        // getSelectedView() returns null when nothing is selected. The resulting
                        // exception is caught below, and the key then falls through to the list's
                        // own handling.
                        int selectedItemHeight = listView.getSelectedView().getHeight() + listView.getDividerHeight();

                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                current--;
                                if (current < 0)
                                    current = 0;

                                int offset = current - listView.getFirstVisiblePosition();
                                if (offset < 0)
                                    offset = 0;
                                // The offset in pixels keeps the new selection at the same visual
                                // row. With first visible 10, current 13 and rows of 60 px
                                // including the divider, the row is placed 180 px from the top.
                                listView.setSelectionFromTop(current, offset * selectedItemHeight);
                                Helper.log("MainActivity Channel list position up to " + current);
                                FileLog.Logd("MainActivity", "Channel list position up to %d", current);
                            }
                            // Both key down and key up for D-pad up are consumed, so the
                            // ListView's default movement never runs on top of this one.
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                current++;

                                // At the last item the selection stays where it is instead of
                                // wrapping.
                                if (current >= listView.getCount())
                                    current = listView.getSelectedItemPosition();

                                int offset = current - listView.getFirstVisiblePosition();
                                // Moving past the last visible row pins the new selection to the
                                // bottom row instead of scrolling it further down.
                                if (listView.getLastVisiblePosition() < current)
                                    offset = visibleItemCount;

                                listView.setSelectionFromTop(current, offset * selectedItemHeight);
                                Helper.log("MainActivity Channel list position down to " + current);
                                FileLog.Logd("MainActivity", "Channel list position down to %d", current);
                            }
                            return true;
                        }
                    } catch (Exception ignore) {
                    }
                    return false;
                }
            });


            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
            surfaceView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Helper.log("selectedFragmentType/previousFragmentType " + selectedFragmentType + " / " + previousFragmentType);

                    // A tap with the menu open only closes the menu. Otherwise it toggles the live
                    // playbar or the replay playbar, and only when no other fragment or that same
                    // playbar is showing.
                    if (selectedFragmentType == FragmentType.Menu) {
                        hideFragment(FragmentType.Menu);
                    } else {
                        if (playbackMode == PlaybackMode.Live) {
                            if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == MainActivity.FragmentType.PlaybarStripped) {
                                toggleFragment(FragmentType.Playbar);
                            }
                        } else {
                            if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarReplay) {
                                toggleFragment(FragmentType.PlaybarReplay);
                            }
                        }
                    }
                }
            });

            // The live pause and replay playbars are not part of this test. They are only created
            // when one of the four fragments named here is also missing.
            if (favoritesBigFragment == null || epgBigFragment == null || menuFragment == null || playbarFragment == null) {

                FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                if (menuFragment == null) {
                    FileLog.Logd("MainActivity", "Menu fragment created");
                    menuFragment = new MenuFragment();
                    fragmentTransaction.add(R.id.wrapper_menu, menuFragment, "menu");
                }


                if (epgBigFragment == null) {
                    FileLog.Logd("MainActivity", "EPG fragment created");

                    epgBigFragment = new EpgBigFragment();
                    fragmentTransaction.add(R.id.wrapper_player_fragments, epgBigFragment, "epg");
                }

                if (favoritesBigFragment == null) {
                    FileLog.Logd("MainActivity", "Favorites fragment created");
                    favoritesBigFragment = new FavoritesBigFragment();
                    fragmentTransaction.add(R.id.wrapper_player_fragments_fav, favoritesBigFragment, "favorites");
                }

                if (playbarFragment == null) {
                    FileLog.Logd("MainActivity", "Playbar fragment created");
                    playbarFragment = new PlaybarFragment();
                    fragmentTransaction.add(R.id.wrapper_playbar, playbarFragment, "playbar");
                }
                if (playbarFragmentLivePause == null) {
                    FileLog.Logd("MainActivity", "LivePausePlaybarFragment fragment created");
                    playbarFragmentLivePause = new LivePausePlaybarFragment();
                    fragmentTransaction.add(R.id.wrapper_playbar_live_pause, playbarFragmentLivePause, "playbar-live-pause");
                }

                if (replayPlaybarFragment == null) {
                    FileLog.Logd("MainActivity", "Playbar fragment created");
                    replayPlaybarFragment = new ReplayPlaybarFragment();
                    fragmentTransaction.add(R.id.wrapper_playbar_pvr, replayPlaybarFragment, "playbarpvr");
                }

                // Both branches run the transaction synchronously, so the fragments are attached
                // before the playback calls below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    fragmentTransaction.commitNow();
                } else {
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }

            }


            no_live_tv_image = (ImageView) findViewById(R.id.no_live_tv_image);

            // Playback resumes on the channel with the last played uri. If it is not in the list,
            // the first channel is used. Nothing plays when the list is null or empty.
            if (BusinessController.lastPlaybackUri != null) {
                boolean channelFound = false;
                if(channelUris != null) {
                    for (Channel channel : channelUris) {
                        if (channel.uri.equals(BusinessController.lastPlaybackUri)) {
                            channelFound = true;

                            showPCDialog = true;
                            playStream(channel);
                            playStream(channel);

                            break;
                        }
                    }

                    if (!channelFound) {
                        if (channelUris != null && channelUris.size() > 0) {
                            showPCDialog = true;
                            playStream(channelUris.get(0));
                            playStream(channelUris.get(0));
                        }
                    }
                    // Only the previous channel is remembered here. It is not played.
                    if (BusinessController.prevPlaybackUri != null) {
                        for (Channel channel : channelUris) {
                            if (channel.uri.equals(BusinessController.prevPlaybackUri)) {
                                previousChannel = channel;
                                break;
                            }
                        }
                    }
                }
            } else {
                if (channelUris != null && channelUris.size() > 0) {
                    showPCDialog = true;
                    playStream(channelUris.get(0));
                    playStream(channelUris.get(0));
                }
            }


            // The mode is Live after startup, whatever mode was active before.
            playbackMode = PlaybackMode.Live;

            if (tempAllocator != null) {
                tempAllocator.clear();
                tempAllocator = null;
            }



            if (AppGlobal.businessController.displayTechnicalInfo) {
                showTechnicalInfo();
            } else {
                hideTechnicalInfo();
            }


            // Cancelling the old timer keeps a repeated initialization from running two
            // minute-ticks at once.
            if (appTimer != null) {
                appTimer.cancel();
                appTimer = null;
            }
            appTimer = new Timer();

            // Runs on the Timer's background thread, first after 60 s and then every 60 s.
            // Exceptions are swallowed because an uncaught exception in a TimerTask cancels its
            // Timer.
            appTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        processRealtimeParentalControl();

                        if(pvrFragment != null) pvrFragment.refreshItems();
                        if(epgBigFragment != null) epgBigFragment.updateCurrentTimeCursor();
                        if(favoritesBigFragment != null) favoritesBigFragment.updateCurrentTimeCursor();
                    } catch (Exception ignore) {
                    }
                }
            }, 60000, 60000);

        }
    }

    // Update list with Recordings Items
    public class RefreshEpgData implements Runnable {

        public void run() {

            try {
                refreshPvrData();

                if (AppGlobal.businessController.pvrItems != null && !AppGlobal.businessController.pvrItems.isEmpty()) {
                    for (PvrItem item : AppGlobal.businessController.pvrItems) {
                        if (item.type.equals("program")) {
                            Helper.log("updateEpgViewProgramsInCache item: " + item);
                            // Start and end times are passed in seconds, hence the division of the
                            // millisecond values by 1000.
                            Program epg = ProgramDataAdapter.findMatchingProgram(item.name, item.channelId, item.startTime.getTime() / 1000, item.endTime.getTime() / 1000);
                            if (epg != null) {
                                // Status 2 marks a matched program that has already ended. Status
                                // 1 marks one still airing or upcoming. A program ending at 10:00
                                // checked at 10:05 gets 2.
                                int recordingStatus = (epg.endTime.getTime() < System.currentTimeMillis()) ? 2 : 1;

                                refreshProgramsEPGData(epg.channelId, epg.id, recordingStatus, item.recordingId, item.recordingType);
                            }
                        }
                    }
                }

                // Reached only when the PVR loop completes without an exception.
                AppGlobal.businessController.updateEpgLastUpdated();
            } catch (Exception e) {
                Helper.log("updateEpgViewProgramsInCache e:" + e);
            }
        }
    }

    /**
     * The order matters. PVR data is refreshed and the EPG cached before the fragments are
     * recreated, and the recording marks are applied to the recreated views afterwards.
     */
    public class RefreshEPGDataAndView implements Runnable {

        public void run() {

            try {

                refreshPvrData();


                AppGlobal.businessController.cacheEpgData();

                recreateFragments();

                if (AppGlobal.businessController.pvrItems != null && !AppGlobal.businessController.pvrItems.isEmpty()) {
                    for (PvrItem item : AppGlobal.businessController.pvrItems) {
                        if (item.type.equals("program")) {
                            Helper.log("updateEpgViewProgramsInCache item: " + item);
                            Program epg = ProgramDataAdapter.findMatchingProgram(item.name, item.channelId, item.startTime.getTime() / 1000, item.endTime.getTime() / 1000);
                            if (epg != null) {
                                int recordingStatus = (epg.endTime.getTime() < System.currentTimeMillis()) ? 2 : 1;

                                refreshProgramsEPGData(epg.channelId, epg.id, recordingStatus, item.recordingId, item.recordingType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Helper.log("updateEpgViewProgramsInCache e:" + e);
                // On failure the channel highlight below is skipped.
                return;
            }
            try {
                // Wrapped separately because currentChannel may still be null, and that must not
                // escape the runnable.
                epgBigFragment.setCurrentChannel(currentChannel.id);
            } catch (Exception e) {
            }
        }
    }


}
