package com.brametor.player.main;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.brametor.common.GlobalContext;
import com.brametor.common.PacketBufferAllocator;
import com.brametor.common.Uri;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.player.controller.PlayerStatistics;
import com.brametor.ts.TsGlobal;
import com.brametor.utils.Helper;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity hosts the main and preview players and the fragments that toggle over them.
 */
public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback,
        EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener,
        EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

    private enum FragmentType {None, Menu, Favorites, Epg, Playbar, PlaybarStripped, Replay, Pvr, Vod, Others, Account, About, Settings, PlaybarReplay, EpgSearch}

    private Channel previousChannel;
    private Channel currentChannel;
    private ArrayList<Channel> channelUris;

    private Channel previewChannel;
    public String[] videoStreams;
    public int selectedVideoIndex;
    public String[] audioStreams;
    public int selectedAudioIndex;
    public String[] subtitleStreams;
    public int selectedSubtitleIndex;

    private PlayerController playerController;
    private PlayerController previewPlayerController;
    private PlayerStatistics playerStat;

    private PlaybarFragment playbarFragment;
    private EpgBigFragment epgBigFragment;
    private FavoritesBigFragment favoritesBigFragment;
    private PvrBigFragment pvrFragment;
    private ImageView no_live_tv_image;

    /**
     * These are preview surface bounds per fragment, filled on the first preview there.
     */
    Rect previewPlayerEpgSurfaceRect;
    Rect previewPlayerFavoritesSurfaceRect;
    Rect previewPlayerPVRSurfaceRect;
    Rect previewPlayerPlaybarSurfaceRect;

    private FragmentType selectedFragmentType;

    private Timer timerPlaybar;
    private TimerTask timerTaskPlaybar;

    /**
     * These hold the channel and replay program blocked by parental control until togglePC
     * resolves them.
     */
    private Channel currentChannelPCForce;
    private Program currentReplayProgramPCForce;

    private boolean isLivePausePlaybar;
    private PacketBufferAllocator tempAllocator;

    private void playNextProgram(Channel chan, Program prog) {
        if (BusinessGlobal.replayEnabled == 0) {
            Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        // Only a next program that has already ended is replayed. No next program, or one still
        // airing, falls back to live.
        Program next = ProgramDataAdapter.getNextProgram(prog);
        if (next == null) {
            playStream(chan, null, false);
        } else if (next.endTime.getTime() < System.currentTimeMillis()) {
            // A blocked replay is saved in the PCForce fields so togglePC can play it after the
            // password is entered.
            boolean parentalControll = applyParentalControll(chan, next);
            if (parentalControll) {
                currentReplayProgramPCForce = next;
                currentChannelPCForce = chan;
                togglePC(null, true, false);
            } else {
                playStream(chan, next, false);
            }
        } else {
            playStream(chan, null, false);
        }
    }

    @Override
    public void playLiveStream(Channel channel) {
        playStream(channel, null, false);
    }

    private void stopStream() {
        if (playerController != null) {
            try {
                playerController.running = false;
                // join waits for the player thread to finish before the references are cleared.
                // Join failures are only printed and teardown continues.
                playerController.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            playerController = null;
            // The stopped channel is kept as previousChannel.
            previousChannel = currentChannel;
            currentChannel = null;
        }
        // The track arrays, indices and statistics are cleared together under this object's lock.
        synchronized (this) {
            videoStreams = null;
            selectedVideoIndex = 0;
            audioStreams = null;
            selectedAudioIndex = 0;
            subtitleStreams = null;
            selectedSubtitleIndex = 0;
            playerStat = null;

            invalidateOptionsMenu();

            updateTechnicalInformation();
        }
        releasePlayer();
    }

    private void playPreviewStream(Channel chan) {
        if (BusinessGlobal.pipEnabled == 0) {
            Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        if(BusinessGlobal.liveTvEnabled == 1) {
            if(no_live_tv_image.getVisibility() == View.VISIBLE) {
                no_live_tv_image.setVisibility(View.GONE);
            }
            playPreviewStream(chan, null);
        } else {
            no_live_tv_image.setVisibility(View.VISIBLE);
        }
    }

    private void playPreviewStream(Channel chan, Program program) {
        if (BusinessGlobal.pipEnabled == 0) {
            Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        FileLog.Logd("MainActivity", "Play preview channel %d, %s", chan.id, chan.uri);
        Helper.log("Play preview channel " + chan + " , program "+program);
        // The same channel with no program is a no-op. Passing a program always restarts, even on
        // the same channel.
        if (previewPlayerController != null && previewChannel.id == chan.id && program == null) {
            FileLog.Logd("MainActivity", "Preview channel %s is playing already", chan.uri);
            Helper.log("Preview channel "+chan.uri+" is playing already");
            return;
        }
        // The old preview controller is told to stop and dropped without join. Any early return
        // below leaves no preview running.
        if (previewPlayerController != null) {
            previewPlayerController.running = false;
            previewPlayerController = null;
        }
        if (previewPlayerController == null) {
            String strParentalControll = "";
            boolean parentalControll = false;
            // Parental control applies only when enabled and the entered password is missing or
            // differs from the stored one.
            if (AppGlobal.businessController.applyParentalControl &&
                    (AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))) {

                // Parental control: channel rating first
                if (chan.rating > 0 && chan.rating >= AppGlobal.businessController.parentalControlRating) {
                    parentalControll = true;
                    if (chan.rating >= 18) {
                        strParentalControll += "TV-MA";
                    } else if (chan.rating >= 14) {
                        strParentalControll += "TV-14";
                    } else if (chan.rating >= 13) {
                        strParentalControll += "TV-PG";
                    } else if (chan.rating >= 7) {
                        strParentalControll += "TV-Y7";
                    } else {
                        strParentalControll += "TV-" + chan.rating;
                    }
                } else {
                    //check program
                    Program pr = program != null ? program : ProgramDataAdapter.get(chan.id, System.currentTimeMillis() / 1000);
                    if (pr != null && pr.ratingAge > 0 && pr.ratingAge >= AppGlobal.businessController.parentalControlRating) {
                        parentalControll = true;
                        strParentalControll += pr.name;
                    }
                }
            }
            SurfaceView surface = null;
            Rect previewPlayerSurfaceRect = null;
            int left, top, right, bottom ;
            Helper.log("this.selectedFragmentType: " +this.selectedFragmentType +" ---- this.previewPlayerPVRSurfaceRect: "+this.previewPlayerPVRSurfaceRect);
            if (this.selectedFragmentType == FragmentType.Playbar || this.selectedFragmentType == FragmentType.PlaybarStripped) {
                surface = playbarFragment.getVideoSurface();
                // Each fragment's surface rect is captured once, on its first preview, and reused.
                // Later layout changes are not picked up.
                if (previewPlayerPlaybarSurfaceRect == null) {
                    left = surface.getLeft();
                    top = surface.getTop();
                    right = surface.getRight();
                    bottom = surface.getBottom();
                    previewPlayerPlaybarSurfaceRect = new Rect(left, top, right, bottom);
                    FileLog.Logd("MainActivity", "Preview player playbar rect: %d, %d, %d, %d", previewPlayerPlaybarSurfaceRect.left, previewPlayerPlaybarSurfaceRect.top, previewPlayerPlaybarSurfaceRect.right, previewPlayerPlaybarSurfaceRect.bottom);
                }
                previewPlayerSurfaceRect = previewPlayerPlaybarSurfaceRect;
            } else if (this.selectedFragmentType == FragmentType.Epg || this.selectedFragmentType == FragmentType.Replay) {
                surface = epgBigFragment.getVideoSurface();
                if (previewPlayerEpgSurfaceRect == null) {
                    left = surface.getLeft();
                    top = surface.getTop();
                    right = surface.getRight();
                    bottom = surface.getBottom();
                    previewPlayerEpgSurfaceRect = new Rect(left, top, right, bottom);
                    FileLog.Logd("MainActivity", "Preview player EPG rect: %d, %d, %d, %d", previewPlayerEpgSurfaceRect.left, previewPlayerEpgSurfaceRect.top, previewPlayerEpgSurfaceRect.right, previewPlayerEpgSurfaceRect.bottom);
                }
                previewPlayerSurfaceRect = previewPlayerEpgSurfaceRect;
            } else if (this.selectedFragmentType == FragmentType.Pvr) {
                surface = pvrFragment.getVideoSurface();
                if (previewPlayerPVRSurfaceRect == null) {
                    left = surface.getLeft();
                    top = surface.getTop();
                    right = surface.getRight();
                    bottom = surface.getBottom();
                    previewPlayerPVRSurfaceRect = new Rect(left, top, right, bottom);
                    FileLog.Logd("MainActivity", "Preview player PVR rect: %d, %d, %d, %d", previewPlayerPVRSurfaceRect.left, previewPlayerPVRSurfaceRect.top, previewPlayerPVRSurfaceRect.right, previewPlayerPVRSurfaceRect.bottom);
                }
                previewPlayerSurfaceRect = previewPlayerPVRSurfaceRect;
            } else if (this.selectedFragmentType == FragmentType.Favorites) {
                surface = favoritesBigFragment.getVideoSurface();
                if (previewPlayerFavoritesSurfaceRect == null) {
                    left = surface.getLeft();
                    top = surface.getTop();
                    right = surface.getRight();
                    bottom = surface.getBottom();
                    previewPlayerFavoritesSurfaceRect = new Rect(left, top, right, bottom);
                    FileLog.Logd("MainActivity", "Preview player Fav rect: %d, %d, %d, %d", previewPlayerFavoritesSurfaceRect.left, previewPlayerFavoritesSurfaceRect.top, previewPlayerFavoritesSurfaceRect.right, previewPlayerFavoritesSurfaceRect.bottom);
                }
                previewPlayerSurfaceRect = previewPlayerFavoritesSurfaceRect;
            }

            // Fragment types without a video surface, such as Menu, start no preview, and
            // previewChannel keeps its old value.
            if (surface == null) {
                return;
            }

            if (surface != null) {
                surface.setVisibility(View.VISIBLE);
            }
            String uri = "";
            if (program != null) {
                String pvrUri = getPvrUrl(chan);
                long start = program.startTime.getTime();
                long end = program.endTime.getTime();
                int txtLength = String.valueOf(System.currentTimeMillis()).length();
                // times given in milliseconds are converted to seconds
                long startTime = start;
                // A value with as many digits as the current millisecond clock is treated as
                // milliseconds and divided by 1000. A 10-digit value against a 13-digit clock is
                // kept as seconds.
                if (String.valueOf(start).length() == txtLength) {
                    startTime = program.startTime.getTime() / 1000;
                }
                long endTime = end;
                if (String.valueOf(end).length() == txtLength) {
                    endTime = program.endTime.getTime() / 1000;
                }

                // The DVR path is start-end in seconds. It is resolved against the channel's PVR
                // URL, or its live URI when no PVR entry exists.
                String dvrPath = String.format("dvr/%d-%d", startTime, endTime);
                uri = String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d", Uri.resolve(pvrUri, dvrPath), BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, chan.id);
            } else {
                uri = chan.uri;
                uri = String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d", uri, BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, chan.id);
            }
            Helper.log("channelUri " + uri);
            previewPlayerController = new PlayerController(this, surface, previewPlayerSurfaceRect, uri);
            previewPlayerController.setDefaults(AppGlobal.businessController.defaultVideoBandwidth, AppGlobal.businessController.defaultAudioChannel, AppGlobal.businessController.defaultClosedCaptions, null);

            previewPlayerController.selectVideoTrack(-3);
            previewPlayerController.selectAudioTrack(-2);
            previewPlayerController.selectSubtitleTrack(-2);
            hidePIPPCText();
            // When blocked, the controller is created but not started. The channel and program are
            // saved for togglePC, and previewChannel is still set.
            if (parentalControll == false) {
                previewPlayerController.start();
            } else {
                if (this.selectedFragmentType == FragmentType.Playbar || this.selectedFragmentType == FragmentType.PlaybarStripped) {
                    playbarFragment.showPCText(strParentalControll);
                } else if (this.selectedFragmentType == FragmentType.Epg || this.selectedFragmentType == FragmentType.Replay) {
                    epgBigFragment.showPCText(strParentalControll);
                } else if (this.selectedFragmentType == FragmentType.Pvr) {
                    pvrFragment.showPCText(strParentalControll);
                } else if (this.selectedFragmentType == FragmentType.Favorites) {
                    favoritesBigFragment.showPCText(strParentalControll);
                }
                currentChannelPCForce = chan;
                currentReplayProgramPCForce = program;
                togglePC(strParentalControll, false, false, true);
            }
            previewChannel = chan;
            FileLog.Logd("MainActivity", "Preview channel %s started", chan.uri);
        }
    }

    private void hidePIPPCText() {
        if (playbarFragment != null) {
            playbarFragment.hidePCText();
        }
        if (epgBigFragment != null) {
            epgBigFragment.hidePCText();
        }
        if (favoritesBigFragment != null) {
            favoritesBigFragment.hidePCText();
        }
        if (pvrFragment != null) {
            pvrFragment.hidePCText();
        }
    }

    private String getPvrUrl(Channel chan) {
        String uri = chan.uri;
        // This falls back to the live URI when the channel has no PVR entry.
        String pvrUrl = AppGlobal.businessController.pvrUrls.get(chan.id);
        if (pvrUrl != null) {
            uri = pvrUrl;
        }

        return uri;
    }

    private String getPvrBackupUrl(Channel chan) {
        String uri = chan.uri;

        // This falls back to the live URI when the channel has no backup PVR entry.
        String pvrUrl = AppGlobal.businessController.pvrBackupsUrls.get(chan.id);
        if (pvrUrl != null) {
            uri = pvrUrl;
        }

        return uri;
    }

    private void stopPreviewStream() {
        if (previewPlayerController != null) {
            FileLog.Logd("MainActivity", "Stop preview channel");
            try {
                previewPlayerController.running = false;
                previewPlayerController.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            SurfaceView surface = null;
            Rect rect = null;
            // Big fragments are flagged so clearSurface can treat them differently from the
            // playbar. Types not listed here leave the surface untouched.
            boolean isBigFragment = false;
            if (this.selectedFragmentType == FragmentType.Playbar || this.selectedFragmentType == FragmentType.PlaybarStripped) {
                surface = playbarFragment.getVideoSurface();
                rect = previewPlayerPlaybarSurfaceRect;
            } else if (this.selectedFragmentType == FragmentType.Epg) {
                surface = epgBigFragment.getVideoSurface();
                rect = previewPlayerEpgSurfaceRect;
                isBigFragment = true;
            } else if (this.selectedFragmentType == FragmentType.Pvr) {
                surface = pvrFragment.getVideoSurface();
                rect = previewPlayerPVRSurfaceRect;
                isBigFragment = true;
            } else if (this.selectedFragmentType == FragmentType.Favorites) {
                surface = favoritesBigFragment.getVideoSurface();
                rect = previewPlayerFavoritesSurfaceRect;
                isBigFragment = true;
            }
            if (surface != null) {
                clearSurface(surface, rect, isBigFragment);
            }
            previewPlayerController = null;
            previewChannel = null;
        }
    }

    public void stopAllStreams() {
        // The preview is stopped before the main stream.
        stopPreviewStream();
        stopStream();
    }

    private void initializeAllocators() {
        // This returns early once the small allocator exists, so repeated calls don't reinitialize
        // the TS pools.
        if (GlobalContext.smallAllocator != null) {
            return;
        }

        // half of the large memory class, 14 MB if unknown
        long totalMemory = 14680064L;
        try {
            ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            totalMemory = actManager.getLargeMemoryClass() * 1024L * 1024L * 5L / 10L;
        } catch (Exception e) {
        }

        int initSize = 10485760;
        int tempSize = 20971520;
        // Half the large memory class is split here. Below about 20.5 MB everything but 500 000
        // bytes is halved into the TS pool and no temp pool is made. Example: a 32 MB class gives
        // 16 777 216, so initSize = (16 777 216 − 512 000) / 2 = 8 132 608.
        if (21483520 > totalMemory) {
            initSize = (int) (totalMemory - 512000) / 2;
            tempSize = 0;
        } else if (53708800 < totalMemory) {
            int restSize = (int) (totalMemory - 42455040);
            if (restSize <= 20971520) {
                tempSize = restSize;
            }
            initSize = 20971520;
        } else {
            tempSize = 0;
        }

        TsGlobal.useNativeParser = true;
        TsGlobal.initialize(initSize);

        if (tempSize > 0) {
            // The temp pool uses 1 MB buffers. The count truncates, so 16 265 216 bytes yields 15
            // buffers.
            tempAllocator = new PacketBufferAllocator(1024 * 1024, tempSize / (1024 * 1024));
            FileLog.Logd("MainActivity", "Created temp allocator: buffers %d, size %d", tempAllocator.BufferCount(), tempAllocator.BufferSize());
        }
    }

    private void uninitializeAllocators() {
        TsGlobal.uninitialize();
        try {
            // Errors while clearing are ignored, and the reference is always dropped.
            if (tempAllocator != null) {
                tempAllocator.clear();
            }
        } catch (Exception ex) {
        }
        tempAllocator = null;
    }

    private int getCurrentChannelIndex() {
        Channel ch = previewChannel;
        // Switch type 0, or no preview, uses the main channel. No channel gives 0. A channel
        // missing from channelUris gives the list size.
        if (AppGlobal.businessController.channelSwitchType == 0 || ch == null) {
            ch = currentChannel;
        }
        int res = 0;
        if (ch != null) {
            for (Channel c : channelUris) {
                if (c.id == ch.id) {
                    break;
                }
                res++;
            }
        }
        return res;
    }

    private boolean toggleFragment(FragmentType fragmentType) {
        Helper.log("FRAGMENT TOGGLE: " + fragmentType);
        LinearLayout wrapper = null;
        switch (fragmentType) {
            case Menu:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_menu);
                break;
            case Epg:
            case Replay:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                break;
            case EpgSearch:
                break;
            case Playbar:
            case PlaybarStripped:
                // The playbar wrapper depends on whether live pause is active.
                if (isLivePausePlaybar) {
                    wrapper = (LinearLayout) findViewById(R.id.wrapper_playbar_live_pause);
                } else {
                    wrapper = (LinearLayout) findViewById(R.id.wrapper_playbar);
                }
                break;
            case PlaybarReplay:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_playbar_pvr);
                break;
            case Vod:
            case Settings:
            case About:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_other);
                break;
            case Pvr:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_pvr);
                break;
            case Favorites:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_player_fragments_fav);
                break;
            case Others:
                wrapper = (LinearLayout) findViewById(R.id.wrapper_others_fragment);
                break;
            default:
                break;
        }
        // A visible wrapper is hidden and false is returned. True means the fragment was shown.
        // EpgSearch and unmapped types change nothing and return false.
        if (wrapper != null) {
            if (wrapper.getVisibility() == View.VISIBLE) {
                hideFragment(fragmentType);
                return false;
            } else {
                showFragment(fragmentType);
                return true;
            }
        }
        return false;
    }

    public void startPlaybarTimer() {
        // Any previous timer is cleaned up first so only one hide is pending.
        cleanupTimerPlaybar();
        timerPlaybar = new Timer();
        timerTaskPlaybar = new TimerTask() {
            private volatile boolean cancelled = false;

            @Override
            public boolean cancel() {
                cancelled = true;
                return true;
            }

            @Override
            public void run() {
                // wait until the user has been idle for 15 seconds
                while (System.currentTimeMillis() - AppGlobal.lastUserActivity < 15000) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
                if (!cancelled) {
                    // The hide touches views, so it is posted to the UI thread from the Timer
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The playbar stays while its story is visible. The flag is not
                            // checked again here, so a cancel after the posting still hides.
                            if (playbarFragment != null && !playbarFragment.isStoryVisible()) {
                                hideFragment(FragmentType.Playbar);
                                // For channel switch type 0, reset channel
                                if (AppGlobal.businessController.channelSwitchType == 0) {
                                    playbarFragment.switchChannel();
                                }
                            }
                        }
                    });
                }
            }
        };

        timerPlaybar.schedule(timerTaskPlaybar, 15000);
    }
}
