/*
 * Runs a player session on its own low-priority thread. run() starts an HlsClient on the URI and
 * waits until it has parsed. A master index is used to list audio and subtitle renditions and
 * video variants, pick tracks, and start one HlsClient downloader per track, each filling its own
 * PlaybackQueue. PlaylistPlayer and SubtitlePlayer threads read those queues and share one
 * TimestampSynchronizer. Every 100 ms the thread applies track requests posted through volatile
 * select fields, switches bandwidth, checks free disk space and reports positions. play, pause,
 * seek and setPlaybackSpeed change the four queues under their monitors, and nested locks take the
 * video queue first; close stops the thread and cleanup releases every worker.
 */
package com.brametor.player.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.SurfaceView;
import android.widget.Toast;

import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.player.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The controller is a Thread, so each instance can be started only once. Call setDefaults and
 * setDownload before start(), because run() reads their results when it begins.
 */
public class PlayerController extends Thread {

    /**
     * PVR paths are built from these constants. Live buffers go under <pvr
     * root>/Live/c<controllerId>, and downloads go under <pvr root>/Programs/<random UUID>.
     */
    public static final String PVR_FOLDER_EXTERNAL = "/IPTV/PVR";
    public static final String PVR_FOLDER_INTERNAL = "/PVR";
    public static final String PVR_SUBFOLDER_LIVE = "/Live";
    public static final String PVR_SUBFOLDER_PROGRAM = "/Programs";

    /**
     * Of these bandwidth constants, only BANDWIDTH_HD_2M is read in this class: it becomes the
     * auto-selection target when the configured default video bandwidth is negative.
     */
    public static final int BANDWIDTH_SD = 800000;
    public static final int BANDWIDTH_HD_2M = 2500000;
    public static final int BANDWIDTH_HD_4M = 4000000;

    /**
     * UnrecognizedFormat is reported when the first downloader fails before parsing. NoMediaFound
     * means neither a video variant nor an audio URI was chosen. CriticalPlaybackError means a
     * player thread set its error flag.
     */
    public enum ErrorCode {
        UnrecognizedFormat,
        NoMediaFound,
        CriticalPlaybackError
    }

    /**
     * Negative track values are policies, not list positions. TRACK_LOWEST_BANDWIDTH and
     * TRACK_HIGHEST_BANDWIDTH are only checked during the first video variant selection in run().
     */
    public static final int TRACK_AUTO = -1;
    public static final int TRACK_DISCARD = -2;
    /**
     * This is Integer.MIN_VALUE, the same "nothing requested / unknown" sentinel that the code
     * writes as 0x80000000 in the select fields and in reported positions.
     */
    public static final int TRACK_NOT_SET = 0x80000000;
    public static final int TRACK_LOWEST_BANDWIDTH = -3;
    public static final int TRACK_HIGHEST_BANDWIDTH = -4;

    /**
     * These callbacks are invoked from the controller thread and from downloaders handed the
     * listener, not from the UI thread.
     */
    public interface OnStreamEventsListener {
        /**
         * The selected indexes point into the arrays passed with them. A subtitle index below 1 is
         * reported as 0, which is the "None" entry.
         */
        public void onStreamUpdate(String[] videoTracks, int selectedVideoTrack,
                                   String[] audioTracks, int selectedAudioTrack,
                                   String[] subtitleTracks, int selectedSubtitleTrack);
        /**
         * Values are whole seconds, taken from queue times kept in millionths of a second.
         * Integer.MIN_VALUE means unknown, and the controller calls this only when a value
         * changes.
         */
        public void onPositionChanged(int position, int duration, int bufferPosition);
        public void onPlayerStat(PlayerStatistics stat);
        public void onPlayerError(ErrorCode error);
    }

    /**
     * The listener is passed to each SubtitlePlayer that the controller creates.
     */
    public interface OnSubtitleListener {
        public void onSubtitle(SubtitleEvent subtitle);
        public void onSubtitles(ArrayList<SubtitleEvent> subtitles);
    }

    /**
     * The shared counter gives each controller a unique id, guarded by the lock object. The id
     * names the "c<id>" cache and live-buffer folders, so two controllers never share them.
     */
    private static int controllerInstanceCounter = 0;
    private static Object controllerInstanceCounterLock = new Object();

    /**
     * Cleared by close() to end the main loop and the startup wait loop.
     */
    public volatile boolean running = true;
    /**
     * Set at the start of run(). After that, setDownload throws, and the select methods are
     * ignored while a download is active.
     */
    public volatile boolean threadStarted = false;
    private int controllerId = 0;
    private Activity activity = null;
    public SurfaceView surfaceView = null;
    private Rect surfaceRect = null;
    /**
     * originalUri is passed unchanged to every downloader. uri is replaced by the first
     * downloader's currentUri once parsing finishes.
     */
    private String originalUri;
    private String uri;

    private OnStreamEventsListener onStreamEventsListener = null;
    private OnSubtitleListener onSubtitleListener = null;

    /**
     * A negative value is a track policy (for example TRACK_LOWEST_BANDWIDTH). A positive value is
     * the bandwidth target for automatic variant choice. Zero makes automatic choice keep the
     * first variant.
     */
    private int defaultVideoBandwidth = 0;
    /**
     * The value 1 asks the first audio selection to prefer a "Described Video" rendition or the
     * second audio rendition.
     */
    private int defaultAudioChannel = 0;
    /**
     * The value 1 lets the default SUBTITLES rendition load automatically.
     */
    private int defaultClosedCaptions = 0;
    private String defaultPvrFolder = null;

    /**
     * These are the display names sent to onStreamUpdate. Index 0 of subtitleStreams is always
     * "None", so subtitle track numbers are 1-based over the SUBTITLES renditions.
     */
    private ArrayList<String> videoStreams;
    private ArrayList<String> audioStreams;
    private ArrayList<String> subtitleStreams;
    /**
     * These hold the tracks actually in use. The selected*Track values can keep a policy or
     * sentinel value when no rendition matched.
     */
    private HlsVariantStream selectedVideoStream;
    private String selectedAudioUri;
    private String selectedSubtitleUri;
    private String selectedAudio2Uri;
    private int selectedVideoTrack = TRACK_AUTO;
    private int selectedAudioTrack = TRACK_AUTO;
    private int selectedAudio2Track = TRACK_AUTO;
    private int selectedSubtitleTrack = TRACK_AUTO;

    /**
     * Set when an AUDIO rendition has no URI, meaning its audio comes inside the video segments.
     */
    private boolean haveIntegratedAudioTrack = false;
    /**
     * Set when an AUDIO rendition at position 1 or later has its own URI.
     */
    private boolean haveAdditionalAudioTrack = false;

    /**
     * Holds the first client when it parsed a master index. Its renditions and variantStreams
     * drive every later track switch.
     */
    private HlsClient masterDownloader = null;
    private HlsClient videoDownloader = null;
    private HlsClient audioDownloader = null;
    private HlsClient audio2Downloader = null;
    private HlsClient subtitleDownloader = null;

    /**
     * Each queue carries data from a downloader to a player and also serves as the lock for its
     * own state. Nested locks take videoPlaybackQueue first.
     */
    private PlaybackQueue videoPlaybackQueue = new PlaybackQueue();
    private PlaybackQueue audioPlaybackQueue = new PlaybackQueue();
    private PlaybackQueue audio2PlaybackQueue = new PlaybackQueue();
    private PlaybackQueue subtitlePlaybackQueue = new PlaybackQueue();

    /**
     * These stay null until run() creates them. cleanup() stops them and sets them back to null.
     */
    private PlaylistPlayer videoPlayer = null;
    private PlaylistPlayer audioPlayer = null;
    private SubtitlePlayer subtitlePlayer = null;

    /**
     * Incremented for each client or player created. Its value builds cache subpaths such as
     * "c3/v2", and instanceCounter - 1 gives the instance number of the players just created.
     */
    private int instanceCounter = 0;

    /**
     * Guards the one-time onStreamUpdate for media playlists, which waits until the player has
     * parsed.
     */
    private boolean trackInfoReported = false;

    /**
     * Created with the number of cooperating players. A queue whose synchronizer is null is
     * skipped by seekImpl.
     */
    private TimestampSynchronizer timestampSynchronizer = null;
    /**
     * Fixed after the master index is processed, so subtitle switches reuse the same instance
     * number.
     */
    private int subtitlePlayerInstanceNo = 0;

    /**
     * The cache folder is checked once a second and recreated if something removed it.
     */
    private String cacheFolder = null;
    private long lastCacheFolderChecked = 0;

    /**
     * Maps bandwidth to variant, sorted by bandwidth, for automatic up and down switching.
     * Variants without a bandwidth share key 0, and a later variant replaces an earlier one with
     * the same key.
     */
    private ConcurrentSkipListMap<Long, HlsVariantStream> bandwidth2VariantStream = null;

    /**
     * Enabled only when the video request is TRACK_AUTO at startup, and turned off in download
     * mode.
     */
    private boolean autoSwitchVideoBandwidth = false;

    /**
     * These start at Integer.MIN_VALUE, so the first values are reported only if they differ.
     * During live play all three stay MIN_VALUE, so nothing is reported.
     */
    private int lastReportedPlaybackPosition = 0x80000000;
    private int lastReportedDownloadPosition = 0x80000000;
    private int lastReportedDuration = 0x80000000;

    /**
     * A non-null value means download mode: play, seek and speed changes are refused, and pause
     * returns true without pausing.
     */
    private String downloadFolder = null;

    /**
     * Limits the live-pause disk-space check to once a second.
     */
    private long lastFreeSpaceChecked = 0;

    /**
     * Set by pause() while in Live. The main loop compares the pause's age with liveDuration
     * before switching back to live.
     */
    private long lastLivePauseStarted = 0;

    /**
     * Requests posted by other threads. The main loop applies each one and resets it to
     * Integer.MIN_VALUE, and values set before start() act as the initial selection.
     */
    private volatile int selectVideoTrack = 0x80000000;
    private volatile int selectAudioTrack = 0x80000000;
    /**
     * Starts at TRACK_DISCARD, so no second audio track is picked unless download mode resets it
     * to the sentinel. The sentinel enables the "Described Video" or second-rendition rule.
     */
    private volatile int selectAudio2Track = TRACK_DISCARD;
    private volatile int selectSubtitleTrack = 0x80000000;

    /**
     * The PVR root goes on external storage when it is mounted, otherwise in the app's files
     * directory. Any exception from the storage query also leads to the internal path.
     */
    public PlayerController(Activity activity, SurfaceView surfaceView, Rect surfaceRect, String uri) {
        // The lock makes the read and increment atomic, so two controllers built at once get
        // different ids.
        synchronized (controllerInstanceCounterLock) {
            controllerId = controllerInstanceCounter++;
        }
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.surfaceRect = surfaceRect;
        this.originalUri = uri;
        this.uri = uri;

        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                defaultPvrFolder = Environment.getExternalStorageDirectory()
                        + PVR_FOLDER_EXTERNAL;
            } else {
                defaultPvrFolder = GlobalContext.context.getFilesDir().getPath()
                        + PVR_FOLDER_INTERNAL;
            }
        } catch (Exception ex) {
            defaultPvrFolder = GlobalContext.context.getFilesDir().getPath()
                    + PVR_FOLDER_INTERNAL;
        }

        // Minimum priority keeps the coordinating loop from competing with the downloader and
        // player threads.
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Relies on close(), which joins this thread and releases all workers when the object is
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Must not be called from the controller thread itself, because join() would then wait on its
     * own thread. If run() already cleaned up, only the cache trim does anything here.
     */
    public void close() {
        running = false;

        // waiting graceful exit
        try {
            // Waits for run() to see running == false. run() sleeps 100 ms per loop, so the wait
            // is roughly one loop pass plus its own cleanup.
            join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs cleanup on the caller's thread, so workers are released even if run() never
        // started.
        try {
            cleanup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getUri() {
        return uri;
    }

    /**
     * The folder is replaced only by a non-empty string, so passing null or "" keeps the
     * storage-based choice made by the constructor.
     */
    public void setDefaults(
            int defaultVideoBandwidth,
            int defaultAudioChannel,
            int defaultClosedCaptions,
            String defaultPvrFolder) {
        this.defaultVideoBandwidth = defaultVideoBandwidth;
        this.defaultAudioChannel = defaultAudioChannel;
        this.defaultClosedCaptions = defaultClosedCaptions;
        if (defaultPvrFolder != null && !defaultPvrFolder.isEmpty()) {
            this.defaultPvrFolder = defaultPvrFolder;
        }
    }

    /**
     * Must be called before start(). Enabling creates Programs/<uuid> and points the four queues
     * at it. The a, a2 and s subfolders are only created in run() for master indexes.
     */
    public void setDownload(boolean download) {
        // After run() begins, the queues and folders are already in use, so the flag can no longer
        // change.
        if (threadStarted) {
            throw new IllegalStateException("Download flag must be set before starting the thread");
        }
        // For a master index, run() later moves video to <folder>/v. For a plain media playlist,
        // video is written directly into <folder>.
        if (download) {
            downloadFolder = defaultPvrFolder + PVR_SUBFOLDER_PROGRAM + "/"
                    + UUID.randomUUID().toString();
            new File(downloadFolder).mkdirs();

            // Queues start Paused in download mode, and play() refuses while downloadFolder is
            // set, so playback stays paused.
            videoPlaybackQueue.downloadState = DownloadState.Downloading;
            videoPlaybackQueue.downloadFolder = downloadFolder;
            videoPlaybackQueue.playbackState = PlaybackQueue.State.Paused;

            audioPlaybackQueue.downloadState = DownloadState.Downloading;
            audioPlaybackQueue.downloadFolder = downloadFolder + "/a";
            audioPlaybackQueue.playbackState = PlaybackQueue.State.Paused;

            audio2PlaybackQueue.downloadState = DownloadState.Downloading;
            audio2PlaybackQueue.downloadFolder = downloadFolder + "/a2";
            audio2PlaybackQueue.playbackState = PlaybackQueue.State.Paused;

            subtitlePlaybackQueue.downloadState = DownloadState.Downloading;
            subtitlePlaybackQueue.downloadFolder = downloadFolder + "/s";
            subtitlePlaybackQueue.playbackState = PlaybackQueue.State.Paused;

            FileLog.Logd("PlayerController", "Download enabled to folder %s", downloadFolder);

        } else {
            // File.delete removes a directory only if it is empty, so folders that already hold
            // files are left in place.
            if (videoPlaybackQueue.downloadFolder != null) {
                new File(videoPlaybackQueue.downloadFolder).delete();
            }
            videoPlaybackQueue.downloadState = DownloadState.None;
            videoPlaybackQueue.downloadFolder = null;
            videoPlaybackQueue.playbackState = PlaybackQueue.State.Playing;

            if (audioPlaybackQueue.downloadFolder != null) {
                new File(audioPlaybackQueue.downloadFolder).delete();
            }
            audioPlaybackQueue.downloadState = DownloadState.None;
            audioPlaybackQueue.downloadFolder = null;
            audioPlaybackQueue.playbackState = PlaybackQueue.State.Playing;

            if (audio2PlaybackQueue.downloadFolder != null) {
                new File(audio2PlaybackQueue.downloadFolder).delete();
            }
            audio2PlaybackQueue.downloadState = DownloadState.None;
            audio2PlaybackQueue.downloadFolder = null;
            audio2PlaybackQueue.playbackState = PlaybackQueue.State.Playing;

            if (subtitlePlaybackQueue.downloadFolder != null) {
                new File(subtitlePlaybackQueue.downloadFolder).delete();
            }
            subtitlePlaybackQueue.downloadState = DownloadState.None;
            subtitlePlaybackQueue.downloadFolder = null;
            subtitlePlaybackQueue.playbackState = PlaybackQueue.State.Playing;

            // The folder is deleted last, after its per-track subfolders, which gives it the
            // chance to be empty.
            if (downloadFolder != null) {
                new File(downloadFolder).delete();
            }
            downloadFolder = null;
            FileLog.Logd("PlayerController", "Download disabled");
        }
    }

    /**
     * Returns null when not downloading. For a master index, run() writes this index file after
     * the track downloaders start.
     */
    public String getDownloadedPath() {
        synchronized (videoPlaybackQueue) {
            return (downloadFolder != null) ? downloadFolder + "/index.m3u8" : null;
        }
    }

    /**
     * Forwarded to the current video downloader. Downloaders created later in run() get the
     * listener from this field.
     */
    public void setOnStreamEventsListener(OnStreamEventsListener listener) {
        onStreamEventsListener = listener;
        if (videoDownloader != null) {
            videoDownloader.setOnStreamEventsListener(listener);
        }
    }

    /**
     * Forwarded only if a subtitle player already exists. Players created later get the value from
     * this field.
     */
    public void setOnSubtitleListener(OnSubtitleListener listener) {
        onSubtitleListener = listener;
        if (subtitlePlayer != null) {
            subtitlePlayer.setOnSubtitleListener(listener);
        }
    }

    /**
     * Deletes every subdirectory of the app cache, including other controllers' "c<id>" folders,
     * so it is best run when no controller is active. Plain files at the top level are kept, and
     * any exception, such as list() returning null, is ignored.
     */
    public static void cleanupCache() {
        try {
            File dir = GlobalContext.context.getCacheDir();
            String[] children = dir.list();
            // Each subdirectory is removed with its contents. deleteDir keeps the contents of
            // directories whose path contains "picasso".
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                if (file.isDirectory()) {
                    deleteDir(file, true);
                    FileLog.Logd("PlayerController", "Deleted cache folder %s", file.getPath());
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Runs the whole session: setup, the first parse, track selection and worker creation, the 100
     * ms control loop, then marking of unfinished downloads and cleanup.
     */
    @Override
    public void run() {
        FileLog.Logd("PlayerController", "Player controller %s thread started", uri);

        // Set first, so setDownload calls racing with startup throw instead of changing folders
        // that are about to be used.
        threadStarted = true;

        // A per-controller cache folder under the app cache. Downloaders get subpaths such as
        // "c<id>/v0" inside it.
        cacheFolder = GlobalContext.context.getCacheDir().getPath() + "/c" + controllerId;
        File f = new File(cacheFolder);
        if (!f.exists()) {
            f.mkdir();
        }

        String pvrFolder = null;
        try {
            // Creating Live/c<id> tests whether the PVR root can be written. On failure pvrFolder
            // stays null and defaultPvrFolder is cleared.
            File file = new File(defaultPvrFolder + PVR_SUBFOLDER_LIVE + "/c" + controllerId);
            if (file.exists()) {
                pvrFolder = defaultPvrFolder + PVR_SUBFOLDER_LIVE;
            } else {
                if (file.mkdirs()) {
                    pvrFolder = defaultPvrFolder + PVR_SUBFOLDER_LIVE;
                } else {
                    FileLog.Logd("PlayerController", "Failed to create PVR directory");
                    defaultPvrFolder = null;
                }
            }
        } catch (Exception ex) {
            FileLog.Logd("PlayerController", "Failed to create PVR directory: %s", ex.toString());
            defaultPvrFolder = null;
        }
        // The queues get the Live folder itself, not the c<id> subfolder created above.
        videoPlaybackQueue.pvrFolder = pvrFolder;
        audioPlaybackQueue.pvrFolder = pvrFolder;
        subtitlePlaybackQueue.pvrFolder = pvrFolder;

        lastCacheFolderChecked = System.currentTimeMillis();

        // With del false, leftover contents are emptied from an earlier controller with the same
        // id while both folders are kept.
        trimCache(false);

        // Create video downloader
        HlsClient.ContentType contentType = HlsClient.ContentType.BinaryData;
        HlsClient.ContentType subtitleContentType = HlsClient.ContentType.StringData;
        // Download mode writes segments as files. Otherwise video stays in memory, and subtitles
        // stay as strings for SubtitlePlayer.
        if (videoPlaybackQueue.downloadState == DownloadState.Downloading) {
            contentType = HlsClient.ContentType.BinaryFile;
            subtitleContentType = HlsClient.ContentType.BinaryFile;
        }
        // Instance 0 with cache path "c<id>/v0". The post-increment leaves instanceCounter at 1,
        // so the players created next get instance 0 again through instanceCounter - 1.
        videoDownloader = new HlsClient(
                0, uri, originalUri, 0, videoPlaybackQueue,
                "c" + controllerId + "/v" + instanceCounter++,
                contentType);
        videoDownloader.setOnStreamEventsListener(onStreamEventsListener);
        videoDownloader.start();

        // Waiting for video downloader to be initialized
        while (!videoDownloader.parsed) {
            // A downloader error before parsing ends the session with UnrecognizedFormat. Workers
            // are released before returning.
            if (videoDownloader.error) {
                if (onStreamEventsListener != null) {
                    onStreamEventsListener.onPlayerError(ErrorCode.UnrecognizedFormat);
                }
                cleanup();
                return;
            }
            // A stop request during the wait exits quietly, without an error callback.
            if (!running || Thread.interrupted()) {
                cleanup();
                return;
            }
            try {
                sleep(10);
            } catch (InterruptedException ex) {
            }
        }

        // After parsing, currentUri replaces uri, so getUri returns the URI the client actually
        // loaded.
        uri = videoDownloader.currentUri;

        // Master index: enumerate tracks, then start downloaders and players for the selected ones
        if (videoDownloader.isMasterIndex) {
            // The first client only provides the master index from here on. videoDownloader is
            // cleared so a new client can be created for the chosen variant.
            masterDownloader = videoDownloader;
            videoDownloader = null;

            videoStreams = new ArrayList<String>();
            audioStreams = new ArrayList<String>();
            subtitleStreams = new ArrayList<String>();
            // The "None" entry makes position i in this list stand for the i-th subtitle
            // rendition, counting from 1.
            subtitleStreams.add("None");

            // These flags turn the integer defaults into the two preference switches used in the
            // rendition loop below.
            boolean needLoadIntegratedAudioTrack = (defaultAudioChannel == 1);
            boolean needLoadIntegratedSubtitles = (defaultClosedCaptions == 1);

            // Set video track selecting policies
            int defaultBandwidth = defaultVideoBandwidth;
            // Example: a default of TRACK_LOWEST_BANDWIDTH (-3) with no caller request makes -3
            // the video request, while the auto target falls back to BANDWIDTH_HD_2M (2,500,000).
            if (defaultBandwidth < 0) {
                if (selectVideoTrack == 0x80000000) {
                    selectVideoTrack = defaultVideoBandwidth;
                }
                defaultBandwidth = BANDWIDTH_HD_2M;
            }
            // Automatic bandwidth switching is enabled only by an explicit or default TRACK_AUTO.
            // The sentinel still picks automatically by target but never switches.
            if (selectVideoTrack == TRACK_AUTO) {
                autoSwitchVideoBandwidth = true;
            }

            // Set downloading policies
            if (videoPlaybackQueue.downloadState == DownloadState.Downloading) {
                videoPlaybackQueue.downloadFolder = downloadFolder + "/v";
                new File(videoPlaybackQueue.downloadFolder).mkdir();
                new File(audioPlaybackQueue.downloadFolder).mkdir();
                new File(audio2PlaybackQueue.downloadFolder).mkdir();
                new File(subtitlePlaybackQueue.downloadFolder).mkdir();
                // With all requests at the sentinel, the rules below pick the default audio, a
                // "Described Video" or second rendition for audio2, and the default subtitles.
                autoSwitchVideoBandwidth = false;
                selectAudioTrack = 0x80000000;
                selectAudio2Track = 0x80000000;
                selectSubtitleTrack = 0x80000000;
                needLoadIntegratedAudioTrack = false;
                needLoadIntegratedSubtitles = true;
            }

            // Requests are copied as the initial selections. The loops below overwrite them when a
            // rendition or variant matches.
            selectedVideoTrack = selectVideoTrack;
            selectedAudioTrack = selectAudioTrack;
            selectedAudio2Track = selectAudio2Track;
            selectedSubtitleTrack = selectSubtitleTrack;
            haveIntegratedAudioTrack = false;
            haveAdditionalAudioTrack = false;

            // Load alternative tracks
            Iterator<Map.Entry<String, ArrayList<HlsRendition>>> it =
                    masterDownloader.renditions.entrySet().iterator();
            // Track numbers count AUDIO and SUBTITLES renditions across all groups in the map's
            // iteration order. The switch code in the main loop repeats this same order to turn an
            // index back into a URI.
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<HlsRendition>> entry = it.next();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    HlsRendition rendition = entry.getValue().get(i);
                    String trackName = rendition.name;
                    // For example, name "English" and language "en" become the label "English
                    // (en)".
                    if (rendition.language != null && !rendition.language.isEmpty()) {
                        trackName += " (" + rendition.language + ")";
                    }
                    // The label is always added. The URI then decides whether the track is
                    // integrated (no URI) or a separate playlist.
                    if (rendition.type.equals("AUDIO")) {
                        audioStreams.add(trackName);
                        if (rendition.uri != null && !rendition.uri.isEmpty()) {
                            if (audioStreams.size() > 1) {
                                haveAdditionalAudioTrack = true;
                            }
                        } else {
                            haveIntegratedAudioTrack = true;
                        }
                        // An explicit index matches when this rendition's position equals it.
                        // Later renditions cannot match the same index again.
                        if (selectAudioTrack >= 0) {
                            if (audioStreams.size() - 1 == selectAudioTrack) {
                                selectedAudioUri = rendition.uri;
                                selectedAudioTrack = audioStreams.size() - 1;
                            }
                        } else if (selectAudioTrack == TRACK_AUTO
                                || selectAudioTrack == 0x80000000) {
                            // Later matches overwrite earlier ones, so the last qualifying
                            // rendition wins. Example with needLoadIntegratedAudioTrack: [Main
                            // (default), Described Video] picks Main at 0, then Described Video at
                            // 1.
                            if (rendition.isDefault || (needLoadIntegratedAudioTrack
                                    && (rendition.name.equals("Described Video")
                                    || (audioStreams.size() - 1) == 1))) {
                                selectedAudioUri = rendition.uri;
                                selectedAudioTrack = audioStreams.size() - 1;
                            }
                        }

                        // Audio2 is chosen only when its request is TRACK_AUTO or the sentinel,
                        // and only from a rendition named "Described Video" or the one at position
                        // 1.
                        if ((selectAudio2Track == TRACK_AUTO
                                || selectAudio2Track == 0x80000000)
                                && (rendition.name.equals("Described Video")
                                || (audioStreams.size() - 1) == 1)) {
                            selectedAudio2Uri = rendition.uri;
                            selectedAudio2Track = audioStreams.size() - 1;
                        }

                    } else if (rendition.type.equals("SUBTITLES")) {
                        subtitleStreams.add(trackName);
                        // Subtitle indexes start at 1 because of "None". An explicit 0 or any
                        // negative value other than TRACK_AUTO selects nothing.
                        if (selectSubtitleTrack > 0) {
                            if (subtitleStreams.size() - 1 == selectSubtitleTrack) {
                                selectedSubtitleUri = rendition.uri;
                                selectedSubtitleTrack = subtitleStreams.size() - 1;
                            }
                        } else if (selectSubtitleTrack == TRACK_AUTO
                                || selectSubtitleTrack == 0x80000000) {
                            // Automatic choice needs both the DEFAULT attribute and the
                            // closed-caption preference, so default subtitles stay off unless
                            // asked for.
                            if (rendition.isDefault) {
                                if (needLoadIntegratedSubtitles) {
                                    selectedSubtitleUri = rendition.uri;
                                    selectedSubtitleTrack = subtitleStreams.size() - 1;
                                }
                            }
                        }
                    }
                }
            }

            // Select media track for playback
            bandwidth2VariantStream = new ConcurrentSkipListMap<Long, HlsVariantStream>();
            // These are starting extremes for the lowest and highest policies: the first variant
            // seen always beats them.
            long selectedVideoBandwidth = Long.MAX_VALUE;
            long maxBandwidth = Long.MIN_VALUE;
            for (int i = 0; i < masterDownloader.variantStreams.size(); i++) {
                HlsVariantStream v = masterDownloader.variantStreams.get(i);

                // Enumerate video tracks
                long bandwidth = 0;
                // With a video group, one label is added per VIDEO rendition in the group, so a
                // variant can add zero or several labels. The selection below compares against the
                // number of labels so far.
                if (v.videoGroup != null && !v.videoGroup.isEmpty()) {
                    ArrayList<HlsRendition> group =
                            masterDownloader.renditions.get(v.videoGroup);
                    if (group != null) {
                        for (int j = 0; j < group.size(); j++) {
                            HlsRendition rendition = group.get(j);
                            if (rendition.type.equals("VIDEO")) {
                                String trackName = rendition.name;
                                if (v.bandwidth > 0) {
                                    bandwidth = v.bandwidth;
                                    // 128,000 is taken off before labeling. Example: 2,628,000
                                    // gives 2,500,000, shown as "2.5M"; 900,000 gives 772,000,
                                    // shown as "772k".
                                    long videoBandwidth = bandwidth - 128000;
                                    if (videoBandwidth > 1000000) {
                                        DecimalFormat df = new DecimalFormat("#.#");
                                        trackName += " (" + df.format(
                                                (double)videoBandwidth / 1000000.0) + "M)";
                                    } else {
                                        trackName += " (" + videoBandwidth / 1000 + "k)";
                                    }
                                }
                                videoStreams.add(trackName);
                            }
                        }
                    }
                } else {
                    // Variants without a video group are labeled by their 1-based position, such
                    // as "Video 2 (2.5M)".
                    String trackName = "Video " + (i + 1);
                    if (v.bandwidth > 0) {
                        bandwidth = v.bandwidth;
                        long videoBandwidth = bandwidth - 128000;
                        if (videoBandwidth > 1000000) {
                            DecimalFormat df = new DecimalFormat("#.#");
                            trackName += " (" + df.format(
                                    (double)videoBandwidth / 1000000.0) + "M)";
                        } else {
                            trackName += " (" + videoBandwidth / 1000 + "k)";
                        }
                    }
                    videoStreams.add(trackName);
                }

                // Select default variant stream
                if (selectVideoTrack >= 0) {
                    if ((videoStreams.size() - 1) == selectVideoTrack) {
                        selectedVideoStream = v;
                        selectedVideoTrack = videoStreams.size() - 1;
                    }
                } else if (selectVideoTrack == TRACK_LOWEST_BANDWIDTH) {
                    // Strictly less, so on equal bandwidths the earliest variant stays selected.
                    if (bandwidth < selectedVideoBandwidth) {
                        selectedVideoStream = v;
                        selectedVideoTrack = videoStreams.size() - 1;
                        selectedVideoBandwidth = bandwidth;
                    }
                } else if (selectVideoTrack == TRACK_HIGHEST_BANDWIDTH) {
                    // Strictly greater, so on equal bandwidths the earliest variant stays
                    // selected.
                    if (bandwidth > maxBandwidth) {
                        selectedVideoStream = v;
                        selectedVideoTrack = videoStreams.size() - 1;
                        maxBandwidth = bandwidth;
                    }
                } else if (selectVideoTrack == TRACK_AUTO
                        || selectVideoTrack == 0x80000000) {
                    // The first variant is the fallback. A later one wins if it lies in [target,
                    // 1.25 × target). Example, target 2,500,000 and variants 800k, 2.6M, 4M: 800k
                    // is taken first, then 2.6M replaces it, and 4M is outside the window.
                    if (selectedVideoStream == null
                            || (bandwidth >= defaultBandwidth
                            && bandwidth < (defaultBandwidth * 5 / 4))) {
                        selectedVideoStream = v;
                        selectedVideoTrack = videoStreams.size() - 1;
                    }
                }

                // Every variant is added, including ones with bandwidth 0. Equal keys keep only
                // the last variant.
                bandwidth2VariantStream.put(bandwidth, v);
            }

            FileLog.Logd("PlayerController", "Selected tracks video %d, audio %d,"
                    + " audio2 %d, subtitle %d",
                    selectedVideoTrack, selectedAudioTrack, selectedAudio2Track, selectedSubtitleTrack);

            // The requests are cleared so the main loop does not treat the startup selection as a
            // user switch.
            selectVideoTrack = 0x80000000;
            selectAudioTrack = 0x80000000;
            selectAudio2Track = 0x80000000;
            selectSubtitleTrack = 0x80000000;

            // The first track report for a master index is sent here. Media playlists report
            // later, once the player has parsed.
            if (onStreamEventsListener != null) {
                onStreamEventsListener.onStreamUpdate(
                        videoStreams.toArray(new String[videoStreams.size()]),
                        selectedVideoTrack,
                        audioStreams.toArray(new String[audioStreams.size()]),
                        selectedAudioTrack,
                        subtitleStreams.toArray(new String[subtitleStreams.size()]),
                        (selectedSubtitleTrack >= 1) ? selectedSubtitleTrack : 0);
            }
            trackInfoReported = true;

            // Without a video variant or a separate audio URI there is nothing to play, so the
            // session ends with NoMediaFound.
            if (selectedVideoStream == null && selectedAudioUri == null) {
                if (onStreamEventsListener != null) {
                    onStreamEventsListener.onPlayerError(
                            PlayerController.ErrorCode.NoMediaFound);
                }
                cleanup();
                return;
            }

            // Counts the players that join the synchronizer. Example: video plus a separate audio
            // URI plus audio2 gives 1 + 1 + 1 = 3.
            boolean newAudioTrack = false;

            int playerInstanceCount = 1
                    + ((selectedAudio2Uri != null) ? 1 : 0);

            // A separate audio track is one whose URI differs from the variant's URI. An
            // integrated rendition has a null URI and never counts here.
            if (selectedAudioUri != null && selectedVideoStream != null
                    && !selectedVideoStream.uri.equals(selectedAudioUri)) {
                // additional audio track requested
                newAudioTrack = true;
                playerInstanceCount++;
            }

            // Video with its own audio player. An audio player is created even without a separate
            // URI when additional audio exists, so a later audio switch has a player to feed.
            if (selectedVideoStream != null
                    && (newAudioTrack || haveAdditionalAudioTrack)) {

                // The synchronizer is created before the players start, so both join the same
                // instance.
                timestampSynchronizer = new TimestampSynchronizer(playerInstanceCount);
                videoPlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                // Queued before any downloaded segment, this marker carries TRACK_DISCARD (-2) so
                // the video queue drops its integrated audio whenever another audio source, or
                // none, is chosen.
                if (haveIntegratedAudioTrack
                        && (selectedAudioTrack < 0 || newAudioTrack)) {
                    HlsSegment discardSegment = new HlsSegment(HlsSegment.Type.NewAudioTrack);
                    discardSegment.selectedAudioTrack = -2;
                    videoPlaybackQueue.queue.add(discardSegment);
                }

                // Trace: instanceCounter is 1 here, so the downloader gets instance 0 and cache
                // path "c<id>/v1". The video player also gets instance 0, then the counter moves
                // to 2 for audio.
                videoDownloader = new HlsClient(
                        instanceCounter - 1,
                        selectedVideoStream.uri,
                        originalUri,
                        selectedVideoStream.bandwidth,
                        videoPlaybackQueue,
                        "c" + controllerId + "/v" + instanceCounter,
                        contentType);
                videoDownloader.setOnStreamEventsListener(onStreamEventsListener);
                if (selectedVideoStream.iframesStream != null) {
                    videoDownloader.setIframeStream(
                            selectedVideoStream.iframesStream.uri,
                            selectedVideoStream.iframesStream.bandwidth);
                }
                videoDownloader.start();

                // The player consumes videoPlaybackQueue and renders into the given surface.
                videoPlayer = new PlaylistPlayer(
                        instanceCounter - 1, activity, surfaceView, surfaceRect,
                        videoPlaybackQueue, timestampSynchronizer);
                videoPlayer.start();

                instanceCounter++;

                // The audio queue gets the synchronizer even when no audio downloader starts yet,
                // so seekImpl includes it.
                audioPlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                // Separate audio segments are always stored as files, whatever the video content
                // type is.
                if (newAudioTrack) {
                    audioDownloader = new HlsClient(
                            instanceCounter - 1,
                            selectedAudioUri,
                            originalUri,
                            0,
                            audioPlaybackQueue,
                            "c" + controllerId + "/a" + instanceCounter,
                            HlsClient.ContentType.BinaryFile);
                    audioDownloader.start();
                }

                // This constructor has no surface, making an audio-only player on
                // audioPlaybackQueue.
                audioPlayer = new PlaylistPlayer(
                        instanceCounter - 1,
                        audioPlaybackQueue,
                        timestampSynchronizer);
                audioPlayer.start();

                instanceCounter++;

            } else {
                // Single-player case: integrated audio plays inside the video stream unless no
                // audio track was chosen.
                if (selectedVideoStream != null) {
                    // A negative audio selection means no audio was picked, so the integrated
                    // audio is discarded.
                    if (haveIntegratedAudioTrack && selectedAudioTrack < 0) {
                        HlsSegment discardSegment = new HlsSegment(HlsSegment.Type.NewAudioTrack);
                        discardSegment.selectedAudioTrack = -2;
                        videoPlaybackQueue.queue.add(discardSegment);
                    }
                    // Same instance numbering as the two-player branch: instance instanceCounter -
                    // 1, and the counter then increases once.
                    videoDownloader = new HlsClient(
                            instanceCounter - 1,
                            selectedVideoStream.uri,
                            originalUri,
                            selectedVideoStream.bandwidth,
                            videoPlaybackQueue,
                            "c" + controllerId + "/v" + instanceCounter,
                            contentType);
                    videoDownloader.setOnStreamEventsListener(onStreamEventsListener);
                    if (selectedVideoStream.iframesStream != null) {
                        videoDownloader.setIframeStream(
                                selectedVideoStream.iframesStream.uri,
                                selectedVideoStream.iframesStream.bandwidth);
                    }
                    videoDownloader.start();

                    // The synchronizer still counts an audio2 downloader if one is chosen below.
                    timestampSynchronizer = new TimestampSynchronizer(playerInstanceCount);
                    videoPlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                    // Audio will be played together
                    videoPlayer = new PlaylistPlayer(
                            instanceCounter - 1, activity, surfaceView, surfaceRect,
                            videoPlaybackQueue, timestampSynchronizer);
                    videoPlayer.start();

                    instanceCounter++;

                } else if (selectedAudioUri != null) {

                    // The audio-only case: no video variant, but an audio URI was selected.
                    audioDownloader = new HlsClient(
                            instanceCounter - 1,
                            selectedAudioUri,
                            originalUri,
                            0,
                            audioPlaybackQueue,
                            "c" + controllerId + "/a" + instanceCounter,
                            HlsClient.ContentType.BinaryFile);
                    audioDownloader.start();

                    timestampSynchronizer = new TimestampSynchronizer(playerInstanceCount);
                    audioPlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                    audioPlayer = new PlaylistPlayer(
                            instanceCounter - 1,
                            audioPlaybackQueue,
                            timestampSynchronizer);
                    audioPlayer.start();

                    instanceCounter++;
                }
            }

            // Audio2 gets only a downloader, with no player. The written master index refers to
            // its output as a2/index.m3u8.
            if (selectedAudio2Uri != null) {

                audio2PlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                // Audio2 uses the same synchronizer as the other queues and the next instance
                // number.
                audio2Downloader = new HlsClient(
                        instanceCounter - 1,
                        selectedAudio2Uri,
                        originalUri,
                        0,
                        audio2PlaybackQueue,
                        "c" + controllerId + "/a2" + instanceCounter,
                        HlsClient.ContentType.BinaryFile);
                audio2Downloader.start();

                instanceCounter++;
            }

            // Recorded even when no subtitle is selected, so a later subtitle switch reuses this
            // instance number.
            subtitlePlayerInstanceNo = instanceCounter - 1;
            // Subtitles get their own downloader and player. Strings are used for playback and
            // files for downloads.
            if (selectedSubtitleUri != null) {

                subtitlePlaybackQueue.timestampSynchronizer = timestampSynchronizer;

                // Both the subtitle downloader and the subtitle player use the same instance
                // number, subtitlePlayerInstanceNo.
                subtitleDownloader = new HlsClient(
                        subtitlePlayerInstanceNo,
                        selectedSubtitleUri,
                        originalUri,
                        0,
                        subtitlePlaybackQueue,
                        "c" + controllerId + "/s" + instanceCounter,
                        subtitleContentType);
                subtitleDownloader.start();

                // Connect player with downloader explicitly
                subtitlePlayer = new SubtitlePlayer(
                        subtitlePlayerInstanceNo,
                        onSubtitleListener,
                        subtitlePlaybackQueue,
                        timestampSynchronizer);
                subtitlePlayer.start();

                instanceCounter++;
            }

            // Write master index to download folder
            if (videoPlaybackQueue.downloadState == DownloadState.Downloading) {
                // Example output with audio and subtitles: #EXTM3U, then the AUDIO, SUBTITLES and
                // VIDEO #EXT-X-MEDIA lines, then #EXT-X-STREAM-INF with BANDWIDTH, VIDEO, AUDIO
                // and SUBTITLES attributes, then "v/index.m3u8".
                File indexFile = new File(downloadFolder + "/index.m3u8");
                try {
                    // The stream-info line is built separately so group attributes can be added
                    // only for the tracks actually downloaded.
                    StringBuilder playlistExt = new StringBuilder();
                    playlistExt.append("#EXT-X-STREAM-INF:BANDWIDTH=");
                    playlistExt.append(selectedVideoStream.bandwidth);
                    playlistExt.append(",VIDEO=\"video0\"");

                    StringBuilder sb = new StringBuilder();
                    sb.append("#EXTM3U\n");

                    if (audioDownloader != null) {
                        sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audiotracks\",NAME=\"");
                        sb.append(audioStreams.get(selectedAudioTrack));
                        sb.append("\",DEFAULT=YES,LANGUAGE=\"en\",URI=\"a/index.m3u8\"\n");
                        playlistExt.append(",AUDIO=\"audiotracks\"");
                    }
                    // Audio2 joins the same "audiotracks" group with DEFAULT=NO, so the group
                    // attribute is already on the stream line.
                    if (audio2Downloader != null) {
                        sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audiotracks\",NAME=\"");
                        sb.append(audioStreams.get(selectedAudio2Track));
                        sb.append("\",DEFAULT=NO,LANGUAGE=\"en\",URI=\"a2/index.m3u8\"\n");
                    }
                    if (subtitleDownloader != null) {
                        sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subtitletracks\",NAME=\"");
                        sb.append(subtitleStreams.get(selectedSubtitleTrack));
                        sb.append("\",DEFAULT=YES,LANGUAGE=\"en\",URI=\"s/index.m3u8\"\n");
                        playlistExt.append(",SUBTITLES=\"subtitletracks\"");
                    }
                    // Labels come from the selected indexes, so the written names match those
                    // shown to the listener.
                    sb.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"video0\",NAME=\"")
                            .append(videoStreams.get(selectedVideoTrack)).append("\",DEFAULT=YES\n")
                            .append(playlistExt.toString())
                            .append("\nv/index.m3u8\n");

                    indexFile.createNewFile();
                    BufferedWriter out = new BufferedWriter(new FileWriter(indexFile));
                    out.write(sb.toString());
                    out.close();

                } catch (Exception ex) {
                    // A failed index write marks all four queues Error, which makes cleanup delete
                    // the partial download.
                    FileLog.Logd("PlayerController",
                            "Write master index file exception: " + ex.toString());
                    synchronized (videoPlaybackQueue) {
                        videoPlaybackQueue.downloadState = DownloadState.Error;
                    }
                    synchronized (audioPlaybackQueue) {
                        audioPlaybackQueue.downloadState = DownloadState.Error;
                    }
                    synchronized (audio2PlaybackQueue) {
                        audio2PlaybackQueue.downloadState = DownloadState.Error;
                    }
                    synchronized (subtitlePlaybackQueue) {
                        subtitlePlaybackQueue.downloadState = DownloadState.Error;
                    }
                }
            }

        } else {
            // Connect player with downloader explicitly
            timestampSynchronizer = new TimestampSynchronizer(1);
            // Media playlist case: the first client keeps feeding videoPlaybackQueue, and one
            // player plays it alone.
            videoPlaybackQueue.timestampSynchronizer = timestampSynchronizer;

            // A TRACK_DISCARD audio request made before start is passed to the player as a marker
            // ahead of the segments.
            if (selectAudioTrack == TRACK_DISCARD) {
                selectedAudioTrack = selectAudioTrack;
                HlsSegment discardSegment = new HlsSegment(HlsSegment.Type.NewAudioTrack);
                discardSegment.selectedAudioTrack = selectedAudioTrack;
                videoPlaybackQueue.queue.add(discardSegment);
            }

            // instanceCounter is still 1, so the player gets instance 0, the same as the first
            // downloader.
            videoPlayer = new PlaylistPlayer(
                    instanceCounter - 1, activity, surfaceView, surfaceRect,
                    videoPlaybackQueue, timestampSynchronizer);
            videoPlayer.start();

            instanceCounter++;
        }

        // The 30-second low-bandwidth warning is timed from here, so the first warning comes no
        // sooner than 30 s after startup.
        long lastTimeReported = System.currentTimeMillis();
        // Starting at 0 lets the first bandwidth check run on the first loop pass.
        long lastBandwidthSwitch = 0;

        while (running) {
            if (Thread.interrupted()) {
                break;
            }

            // Media playlists send their track report once, after the player has parsed: one name
            // each for video and audio, or -1 when missing, and subtitles only "None".
            if (masterDownloader == null && !trackInfoReported && videoPlayer.parsed) {

                videoStreams = new ArrayList<String>();
                if (videoPlayer.haveVideo()) {
                    videoStreams.add(videoPlayer.getVideoTrackName());
                } else {
                    selectedVideoTrack = -1;
                }

                audioStreams = new ArrayList<String>();
                if (videoPlayer.haveAudio()) {
                    audioStreams.add(videoPlayer.getAudioTrackName());
                } else {
                    selectedAudioTrack = -1;
                }

                subtitleStreams = new ArrayList<String>();
                subtitleStreams.add("None");
                // Media playlists have no subtitle renditions, so the selection is TRACK_DISCARD
                // and is reported as 0.
                selectedSubtitleTrack = TRACK_DISCARD;

                if (onStreamEventsListener != null) {
                    onStreamEventsListener.onStreamUpdate(
                            videoStreams.toArray(new String[videoStreams.size()]),
                            selectedVideoTrack,
                            audioStreams.toArray(new String[audioStreams.size()]),
                            selectedAudioTrack,
                            subtitleStreams.toArray(new String[subtitleStreams.size()]),
                            (selectedSubtitleTrack >= 1) ? selectedSubtitleTrack : 0);
                }
                trackInfoReported = true;
            }

            // Applies a posted video request: it leaves live pause first, then replaces the
            // downloader. A request equal to the current track is just cleared.
            if (selectVideoTrack != 0x80000000) {
                if (selectedVideoTrack != selectVideoTrack) {
                    switchToLive();
                    selectedVideoTrack = selectVideoTrack;
                    // The index is used on variantStreams directly. Without a master index, only
                    // selectedVideoTrack changes.
                    if (masterDownloader != null
                            && masterDownloader.variantStreams.size() > selectedVideoTrack)
                    {
                        selectedVideoStream =
                                masterDownloader.variantStreams.get(selectedVideoTrack);

                        // The old downloader is joined before the new one starts, so two clients
                        // never write to videoPlaybackQueue at once.
                        if (videoDownloader != null) {
                            try {
                                videoDownloader.running = false;
                                videoDownloader.join();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            videoDownloader = null;
                        }

                        // The new downloader resumes at the current playback position instead of
                        // the start of the playlist.
                        synchronized (videoPlaybackQueue) {
                            videoPlaybackQueue.newPosition = videoPlaybackQueue.position;
                        }

                        // The new client reuses the video player's instance number and always
                        // stores segments as files.
                        videoDownloader = new HlsClient(
                                videoPlayer.getInstanceNo(),
                                selectedVideoStream.uri,
                                originalUri,
                                selectedVideoStream.bandwidth,
                                videoPlaybackQueue,
                                "c" + controllerId + "/v" + instanceCounter++,
                                HlsClient.ContentType.BinaryFile);
                        videoDownloader.setOnStreamEventsListener(onStreamEventsListener);
                        if (selectedVideoStream.iframesStream != null) {
                            videoDownloader.setIframeStream(
                                    selectedVideoStream.iframesStream.uri,
                                    selectedVideoStream.iframesStream.bandwidth);
                        }
                        videoDownloader.start();
                    }
                }
                selectVideoTrack = 0x80000000;
            }

            // Applies a posted audio request after leaving live pause. The old downloader is
            // stopped, and the index is turned back into a URI by counting AUDIO renditions in the
            // same order used at startup.
            if (selectAudioTrack != 0x80000000) {
                if (selectedAudioTrack != selectAudioTrack) {
                    switchToLive();
                    selectedAudioTrack = selectAudioTrack;
                    if (masterDownloader != null
                            && masterDownloader.renditions.size() > selectedAudioTrack)
                    {
                        if (audioDownloader != null) {
                            try {
                                audioDownloader.running = false;
                                audioDownloader.join();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            audioDownloader = null;
                        }
                        // Cleared first, so an index that matches nothing, or a rendition without
                        // a URI, leaves it null.
                        selectedAudioUri = null;
                        int audioCounter = 0;
                        Iterator<Map.Entry<String, ArrayList<HlsRendition>>> it =
                                masterDownloader.renditions.entrySet().iterator();
                        while (it.hasNext() && selectedAudioUri == null) {
                            Map.Entry<String, ArrayList<HlsRendition>> entry = it.next();
                            for (int i = 0;
                                    i < entry.getValue().size() && selectedAudioUri == null;
                                    i++)
                            {
                                HlsRendition rendition = entry.getValue().get(i);
                                if (rendition.type.equals("AUDIO")) {
                                    if (audioCounter == selectedAudioTrack) {
                                        selectedAudioUri = rendition.uri;
                                    }
                                    audioCounter++;
                                }
                            }
                        }

                        // The synchronizer is resized for the players feeding it: the video player
                        // if present, plus one when a separate audio URI was found.
                        timestampSynchronizer.reset((videoPlayer != null ? 1 : 0) +
                                (selectedAudioUri != null ? 1 : 0));

                        // With no URI, the index itself goes to the video queue as a marker, for
                        // integrated audio or TRACK_DISCARD.
                        if (selectedAudioUri == null) {
                            HlsSegment discardSegment =
                                    new HlsSegment(HlsSegment.Type.NewAudioTrack);
                            discardSegment.selectedAudioTrack = selectedAudioTrack;
                            videoPlaybackQueue.queue.add(discardSegment);
                        } else {
                            // A separate track was chosen, so integrated audio is discarded with a
                            // TRACK_DISCARD (-2) marker.
                            if (haveIntegratedAudioTrack) {
                                HlsSegment discardSegment =
                                        new HlsSegment(HlsSegment.Type.NewAudioTrack);
                                discardSegment.selectedAudioTrack = -2;
                                videoPlaybackQueue.queue.add(discardSegment);
                            }
                            // Locks are taken video first, then audio, matching the order used
                            // elsewhere, and the audio downloader starts at the video position.
                            synchronized (videoPlaybackQueue) {
                                synchronized (audioPlaybackQueue) {
                                    audioPlaybackQueue.newPosition = videoPlaybackQueue.position;
                                }
                            }
                            // Uses the existing audio player's instance number, so the new
                            // segments feed the player created at startup.
                            audioDownloader = new HlsClient(
                                    audioPlayer.getInstanceNo(),
                                    selectedAudioUri,
                                    originalUri,
                                    0,
                                    audioPlaybackQueue,
                                    "c" + controllerId + "/a" + instanceCounter++,
                                    HlsClient.ContentType.BinaryFile);
                            audioDownloader.start();
                        }
                    }
                }
                selectAudioTrack = 0x80000000;
            }

            // Applies a posted subtitle request after leaving live pause. The synchronizer is
            // detached first, so a seek in the meantime skips this queue, and it is reattached
            // only when a URI is found.
            if (selectSubtitleTrack != 0x80000000) {
                if (selectedSubtitleTrack != selectSubtitleTrack) {
                    switchToLive();
                    selectedSubtitleTrack = selectSubtitleTrack;
                    subtitlePlaybackQueue.timestampSynchronizer = null;
                    if (masterDownloader != null
                            && masterDownloader.renditions.size() > selectedSubtitleTrack)
                    {
                        // TRACK_DISCARD stops both subtitle threads. The synchronizer stays
                        // detached.
                        if (selectedSubtitleTrack == TRACK_DISCARD) {
                            cleanupSubtitles();

                        } else {
                            // TRACK_AUTO maps to track 1, the first SUBTITLES rendition after
                            // "None".
                            if (selectedSubtitleTrack == TRACK_AUTO) {
                                selectedSubtitleTrack = 1;
                            }
                            // The counter is 0-based and the selection is 1-based. Example:
                            // selection 2 matches the second SUBTITLES rendition, where
                            // subtitleCounter == 1.
                            int subtitleCounter = 0;
                            String subtitleUri = null;
                            Iterator<Map.Entry<String, ArrayList<HlsRendition>>> it =
                                    masterDownloader.renditions.entrySet().iterator();
                            while (it.hasNext() && subtitleUri == null) {
                                Map.Entry<String, ArrayList<HlsRendition>> entry = it.next();
                                for (int i = 0;
                                        i < entry.getValue().size() && subtitleUri == null;
                                        i++)
                                {
                                    HlsRendition rendition = entry.getValue().get(i);
                                    if (rendition.type.equals("SUBTITLES")) {
                                        if (subtitleCounter == selectedSubtitleTrack - 1) {
                                            subtitleUri = rendition.uri;
                                        }
                                        subtitleCounter++;
                                    }
                                }
                            }

                            if (subtitleUri != null) {
                                selectedSubtitleUri = subtitleUri;
                                subtitlePlaybackQueue.timestampSynchronizer = timestampSynchronizer;
                                // The first subtitle selection creates both threads. Later ones
                                // keep the player and replace only the downloader.
                                if (subtitlePlayer == null) {
                                    synchronized (videoPlaybackQueue) {
                                        synchronized (subtitlePlaybackQueue) {
                                            subtitlePlaybackQueue.newPosition =
                                                    videoPlaybackQueue.position;
                                        }
                                    }
                                    subtitleDownloader = new HlsClient(
                                            subtitlePlayerInstanceNo,
                                            selectedSubtitleUri,
                                            originalUri,
                                            0,
                                            subtitlePlaybackQueue,
                                            "c" + controllerId + "/s" + instanceCounter++,
                                            HlsClient.ContentType.StringData);
                                    subtitleDownloader.start();

                                    // Connect player with downloader explicitly
                                    subtitlePlayer = new SubtitlePlayer(
                                            subtitlePlayerInstanceNo,
                                            onSubtitleListener,
                                            subtitlePlaybackQueue,
                                            timestampSynchronizer);
                                    subtitlePlayer.start();

                                } else {
                                    // The old downloader is joined before its replacement starts,
                                    // so only one feeds subtitlePlaybackQueue.
                                    if (subtitleDownloader != null) {
                                        try {
                                            subtitleDownloader.running = false;
                                            subtitleDownloader.join();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        subtitleDownloader = null;
                                    }

                                    // The new subtitle downloader starts at the video's current
                                    // position, keeping the video-then-subtitle lock order.
                                    synchronized (videoPlaybackQueue) {
                                        synchronized (subtitlePlaybackQueue) {
                                            subtitlePlaybackQueue.newPosition =
                                                    videoPlaybackQueue.position;
                                        }
                                    }
                                    subtitleDownloader = new HlsClient(
                                            subtitlePlayerInstanceNo,
                                            selectedSubtitleUri,
                                            originalUri,
                                            0,
                                            subtitlePlaybackQueue,
                                            "c" + controllerId + "/s" + instanceCounter++,
                                            HlsClient.ContentType.StringData);
                                    subtitleDownloader.start();
                                }
                            }
                        }
                    }
                }
                selectSubtitleTrack = 0x80000000;
            }

            long currentTime = System.currentTimeMillis();

            // Automatic bandwidth runs only in Live, with a master index and an active video
            // downloader, and at most once a second.
            if (autoSwitchVideoBandwidth
                    && masterDownloader != null
                    && selectedVideoStream != null
                    && videoDownloader != null
                    && videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live
                    && (currentTime - lastBandwidthSwitch >= 1000))
            {
                // A negative speed skips the decision for this pass, but still counts as a check
                // for the one-second spacing.
                long downloadSpeedBps = videoDownloader.getDownloadSpeed();
                if (downloadSpeedBps >= 0) {
                    // Switch down when measured speed is below 110% of the current bandwidth, in
                    // integer math (bandwidth × 11 / 10).
                    if (downloadSpeedBps < selectedVideoStream.bandwidth * 11 / 10) {
                        if (bandwidth2VariantStream.firstKey() < selectedVideoStream.bandwidth) {
                            // Walk down while a lower key exists and still needs more than the
                            // speed. Example: keys 800k/2.6M/4M, current 4M, speed 2,000,000: 2.6M
                            // needs 2,860,000, so step down to 800k, which is the first key.
                            long newVideoBandwidth = bandwidth2VariantStream.lowerKey(
                                    selectedVideoStream.bandwidth);
                            while (bandwidth2VariantStream.firstKey() < newVideoBandwidth
                                    && (newVideoBandwidth * 11 / 10) > downloadSpeedBps)
                            {
                                newVideoBandwidth = bandwidth2VariantStream.lowerKey(
                                        newVideoBandwidth);
                            }
                            // The request is applied on the next loop pass by the normal
                            // video-switch code. Here it only becomes the pending value.
                            selectVideoTrack =
                                    (int)bandwidth2VariantStream.get(newVideoBandwidth).index;

                            // The listener hears the new index at once, before the switch is
                            // carried out.
                            if (onStreamEventsListener != null) {
                                onStreamEventsListener.onStreamUpdate(
                                        videoStreams.toArray(
                                                new String[videoStreams.size()]),
                                        selectVideoTrack,
                                        audioStreams.toArray(
                                                new String[audioStreams.size()]),
                                        selectedAudioTrack,
                                        subtitleStreams.toArray(
                                                new String[subtitleStreams.size()]),
                                        (selectedSubtitleTrack >= 1) ?
                                                selectedSubtitleTrack : 0);
                            }

                            // Toast must be shown on the UI thread, so it is posted through the
                            // activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(
                                            activity,
                                            R.string.warning_switch_bandwidth_down,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });

                            FileLog.Logd("PlayerController",
                                    "Download speed %d is slower than current stream bandwidth %d," +
                                    " switching to %d",
                                    downloadSpeedBps,
                                    selectedVideoStream.bandwidth,
                                    newVideoBandwidth);

                        } else {
                            // Already at the lowest key, so only a warning is given, and the toast
                            // is limited to once every 30 s.
                            FileLog.Logd("PlayerController",
                                    "Download speed %d is slower than lowest bandwidth %d",
                                    downloadSpeedBps,
                                    selectedVideoStream.bandwidth);
                            if (currentTime - lastTimeReported >= 30000) {
                                lastTimeReported = currentTime;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(
                                                activity,
                                                R.string.warning_low_bandwidth,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }

                    } else if (bandwidth2VariantStream.lastKey() > selectedVideoStream.bandwidth) {
                        // Switch up: start from the next higher key and keep climbing while the
                        // key above is still under the speed. Example: current 800k, speed
                        // 3,000,000: 2.6M is next, and 4M would need 4,400,000, so stop.
                        long newVideoBandwidth = bandwidth2VariantStream.higherKey(
                                selectedVideoStream.bandwidth);
                        while (bandwidth2VariantStream.lastKey() > newVideoBandwidth
                                && (bandwidth2VariantStream.higherKey(newVideoBandwidth) * 11 / 10)
                                        < downloadSpeedBps)
                        {
                            newVideoBandwidth = bandwidth2VariantStream.higherKey(
                                    newVideoBandwidth);
                        }
                        // Switch only if the candidate fits. In the example, 2,860,000 < 3,000,000
                        // switches to 2.6M; at speed 2,000,000 nothing changes.
                        if ((newVideoBandwidth * 11 / 10) < downloadSpeedBps) {
                            selectVideoTrack =
                                    (int)bandwidth2VariantStream.get(newVideoBandwidth).index;

                            if (onStreamEventsListener != null) {
                                onStreamEventsListener.onStreamUpdate(
                                        videoStreams.toArray(new String[videoStreams.size()]),
                                        selectVideoTrack,
                                        audioStreams.toArray(new String[audioStreams.size()]),
                                        selectedAudioTrack,
                                        subtitleStreams.toArray(new String[subtitleStreams.size()]),
                                        (selectedSubtitleTrack >= 1) ? selectedSubtitleTrack : 0);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(
                                            activity,
                                            R.string.warning_switch_bandwidth_up,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });

                            FileLog.Logd("PlayerController",
                                    "Download speed %d is faster than current stream bandwidth" +
                                            " %d, switching to %d",
                                    downloadSpeedBps,
                                    selectedVideoStream.bandwidth,
                                    newVideoBandwidth);
                        }
                    }
                }

                // Updated after every check, which spaces bandwidth checks one second apart.
                lastBandwidthSwitch = currentTime;
            }

            // Recreates the cache folder once a second if it disappeared. f is the File made for
            // cacheFolder at startup.
            if (currentTime - lastCacheFolderChecked >= 1000) {
                if (!(new File(cacheFolder).exists())) {
                    f.mkdir();
                    FileLog.Logd("PlayerController", "Cache folder %s re-created", cacheFolder);
                }
                lastCacheFolderChecked = System.currentTimeMillis();
            }

            // Any player error ends the loop. The code after the loop then marks downloads and
            // runs cleanup.
            if ((videoPlayer != null && videoPlayer.error)
                    || (audioPlayer != null && audioPlayer.error)
                    || (subtitlePlayer != null && subtitlePlayer.error))
            {
                if (onStreamEventsListener != null) {
                    onStreamEventsListener.onPlayerError(
                            PlayerController.ErrorCode.CriticalPlaybackError);
                }
                break;
            }

            // MIN_VALUE means unknown. The values stay that way in Live and are reported that way.
            int playbackPosition = 0x80000000;
            int downloadPosition = 0x80000000;
            int duration = 0x80000000;

            // The actions are decided while holding the queue lock but carried out after it is
            // released, so seekImpl's wait for drained queues does not hold videoPlaybackQueue.
            boolean switchToLive = false;
            boolean playPlayback = false;
            boolean setPlaybackSpeed = false;

            synchronized (videoPlaybackQueue) {

                // During live pause, free space is checked once a second against the average
                // segment size.
                if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.LivePause &&
                        (System.currentTimeMillis() - lastFreeSpaceChecked >= 1000))
                {
                    // StatFs reads the file system that holds the live buffer folder.
                    StatFs stat = new StatFs(videoPlaybackQueue.pvrFolder);
                    long diskSpace;
                    // The long-returning StatFs methods exist only from API 18 (JELLY_BEAN_MR2).
                    // Older devices use the int versions, cast to long before multiplying.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        diskSpace = (long)stat.getAvailableBlocks() *
                                (long)stat.getBlockSize();
                    } else {
                        diskSpace = (long)stat.getAvailableBlocksLong() *
                                (long)stat.getBlockSizeLong();
                    }

                    // Example with an average segment of 2 MB: at 20 MB or less free, a paused
                    // session resumes and the buffer is capped at its current duration.
                    if (diskSpace <= videoPlaybackQueue.avgSegmentSize * 10) {
                        if (videoPlaybackQueue.playbackState == PlaybackQueue.State.Paused) {
                            playPlayback = true;
                        }
                        // A cap of 0 means no limit. The first low reading fixes the cap at the
                        // current buffered duration.
                        if (videoPlaybackQueue.maxDuration == 0) {
                            videoPlaybackQueue.maxDuration = videoPlaybackQueue.duration;
                            FileLog.Logd("PlayerController", "Live pause: disk space becoming low"
                                    + " %f Mb, avg segment size %f Mb, max duration %d,"
                                    + " start deleting segments from the beginning...",
                                    (double)diskSpace / (1024.0 * 1024.0),
                                    (double)videoPlaybackQueue.avgSegmentSize / (1024.0 * 1024.0),
                                    videoPlaybackQueue.maxDuration);
                        } else if (diskSpace <= videoPlaybackQueue.avgSegmentSize * 5) {
                            // At 10 MB or less in the example, the cap grows by one maximum
                            // segment duration on each check. Once it reaches -liveDuration, the
                            // cap is cleared and the session returns to live.
                            videoPlaybackQueue.maxDuration += videoPlaybackQueue.maxSegmentDuration;
                            if (videoPlaybackQueue.maxDuration >= -videoPlaybackQueue.liveDuration) {
                                videoPlaybackQueue.maxDuration = 0;
                                switchToLive = true;
                                FileLog.Logd("PlayerController", "Live pause: disk space become"
                                        + " extremely low %f Mb, avg segment size %f Mb,"
                                        + " switch to live...",
                                        (double)diskSpace / (1024.0 * 1024.0),
                                        (double)videoPlaybackQueue.avgSegmentSize / (1024.0 * 1024.0),
                                        videoPlaybackQueue.maxDuration);
                            } else {
                                FileLog.Logd("PlayerController", "Live pause: disk space becoming"
                                        + " very low %f Mb, avg segment size %f Mb, max duration"
                                        + " %d, start deleting segments from the beginning...",
                                        (double)diskSpace / (1024.0 * 1024.0),
                                        (double)videoPlaybackQueue.avgSegmentSize / (1024.0 * 1024.0),
                                        videoPlaybackQueue.maxDuration);
                            }
                        }
                    } else {
                        // Once space is above ten average segments again, the cap is removed.
                        if (videoPlaybackQueue.maxDuration != 0) {
                            videoPlaybackQueue.maxDuration = 0;
                            FileLog.Logd("PlayerController", "Live pause: available disk space %f Mb,"
                                    + " avg segment size %f Mb, removing space limitation",
                                    (double)diskSpace / (1024.0 * 1024.0),
                                    (double)videoPlaybackQueue.avgSegmentSize / (1024.0 * 1024.0));
                        }
                    }
                    lastFreeSpaceChecked = System.currentTimeMillis();
                }

                // For non-Live types, duration and download position are whole seconds of the
                // buffered duration.
                if (videoPlaybackQueue.playbackType != PlaybackQueue.Type.Live) {
                    duration = (int)(videoPlaybackQueue.duration / 1000000L);
                    downloadPosition = (int)(videoPlaybackQueue.duration / 1000000L);
                    if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.LivePause ||
                            videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live)
                    {
                        // With a known end, the position is reported relative to end, clamped so
                        // it is never below the reported duration.
                        if (videoPlaybackQueue.end != 0) {
                            playbackPosition = (int)((videoPlaybackQueue.position -
                                    videoPlaybackQueue.end) / 1000000L);
                            if (playbackPosition < duration) {
                                playbackPosition = duration;
                            }
                            // Return to live once the pause has lasted longer than liveDuration
                            // (ms × 1000 gives the queue's units) and the position is within
                            // liveDuration of end.
                            if ((System.currentTimeMillis() - lastLivePauseStarted) * 1000L >
                                    videoPlaybackQueue.liveDuration &&
                                    videoPlaybackQueue.position >= (videoPlaybackQueue.end -
                                            videoPlaybackQueue.liveDuration))
                            {
                                switchToLive = true;
                                FileLog.Logd("PlayerController", "Live pause: switching to live"
                                        + " because new position is within live buffer,"
                                        + " pos %d, end %d, dur %d",
                                        videoPlaybackQueue.position,
                                        videoPlaybackQueue.end,
                                        videoPlaybackQueue.liveDuration);
                            } else {
                                // Near the oldest buffered point, which is end + duration plus one
                                // segment of margin, rewinding is stopped by returning to normal
                                // speed.
                                if (videoPlaybackQueue.position <
                                        (videoPlaybackQueue.end + videoPlaybackQueue.duration +
                                        videoPlaybackQueue.maxSegmentDuration))
                                {
                                    // Only rewinding runs into the oldest point; fast forward
                                    // leaves it.
                                    if (videoPlaybackQueue.playbackSpeed < 0) {
                                        setPlaybackSpeed = true;
                                        FileLog.Logd("PlayerController",
                                                "Switch to real-time playback speed because " +
                                                "we're near the border");
                                    }
                                }
                            }
                        } else {
                            // Without a known end the position cannot be placed, so any non-normal
                            // speed is reset.
                            playbackPosition = 0x80000000;
                            if (videoPlaybackQueue.playbackSpeed != 1.0f) {
                                setPlaybackSpeed = true;
                                FileLog.Logd("PlayerController",
                                        "Switch to real-time playback speed because " +
                                        "we're near the border");
                            }
                        }
                    } else {
                        // This line sits inside a non-Live check whose inner test also accepts
                        // Live, so it is not reached.
                        playbackPosition = (int)(videoPlaybackQueue.position / 1000000L);
                    }
                    if (videoPlaybackQueue.playbackType != PlaybackQueue.Type.LivePause &&
                            videoPlaybackQueue.playbackType != PlaybackQueue.Type.Live)
                    {
                        // For seekable content, any speed other than 1.0 within one maximum
                        // segment duration of either end returns to normal speed.
                        if (videoPlaybackQueue.position < videoPlaybackQueue.maxSegmentDuration ||
                                videoPlaybackQueue.position >
                                (videoPlaybackQueue.duration - videoPlaybackQueue.maxSegmentDuration))
                        {
                            if (videoPlaybackQueue.playbackSpeed != 1.0f) {
                                setPlaybackSpeed = true;
                                FileLog.Logd("PlayerController",
                                        "Switch to real-time playback speed because " +
                                        "we're near the border");
                            }
                        }
                    }

                } else {
                    // Live has no position, duration or download position, so all three are
                    // reported as unknown.
                    playbackPosition = 0x80000000;
                    downloadPosition = 0x80000000;
                    duration = 0x80000000;
                }

                // In download mode the download position is the smallest progress among the
                // downloading queues. Example: video at 120 s and audio at 90 s report 90.
                if (downloadFolder != null) {
                    // A finished video download counts as the full duration. Only a queue still
                    // downloading limits the position.
                    long maxDownloadPosition = videoPlaybackQueue.duration;
                    if (videoPlaybackQueue.downloadState == DownloadState.Downloading) {
                        maxDownloadPosition = videoPlaybackQueue.downloadPosition;
                    }
                    boolean setErrorStatus = false;
                    if (videoPlaybackQueue.downloadState == DownloadState.Error) {
                        setErrorStatus = true;
                    }
                    if (audioDownloader != null) {
                        synchronized (audioPlaybackQueue) {
                            // A queue that is ahead, or not downloading, is checked for Error
                            // instead.
                            if (audioPlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > audioPlaybackQueue.downloadPosition) {
                                maxDownloadPosition = audioPlaybackQueue.downloadPosition;
                            } else {
                                if (audioPlaybackQueue.downloadState == DownloadState.Error) {
                                    setErrorStatus = true;
                                }
                            }
                        }
                    }
                    if (audio2Downloader != null) {
                        synchronized (audio2PlaybackQueue) {
                            if (audio2PlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > audio2PlaybackQueue.downloadPosition) {
                                maxDownloadPosition = audio2PlaybackQueue.downloadPosition;
                            } else {
                                if (audio2PlaybackQueue.downloadState == DownloadState.Error) {
                                    setErrorStatus = true;
                                }
                            }
                        }
                    }
                    if (subtitleDownloader != null) {
                        synchronized (subtitlePlaybackQueue) {
                            if (subtitlePlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > subtitlePlaybackQueue.downloadPosition) {
                                maxDownloadPosition = subtitlePlaybackQueue.downloadPosition;
                            } else {
                                if (subtitlePlaybackQueue.downloadState == DownloadState.Error) {
                                    setErrorStatus = true;
                                }
                            }
                        }
                    }

                    // The queue value is converted to whole seconds for the listener.
                    downloadPosition = (int) (maxDownloadPosition / 1000000L);

                    // An error on any track marks all four queues Error, so cleanup later removes
                    // the whole download.
                    if (setErrorStatus) {
                        videoPlaybackQueue.downloadState = DownloadState.Error;
                        synchronized (audioPlaybackQueue) {
                            audioPlaybackQueue.downloadState = DownloadState.Error;
                        }
                        synchronized (audio2PlaybackQueue) {
                            audio2PlaybackQueue.downloadState = DownloadState.Error;
                        }
                        synchronized (subtitlePlaybackQueue) {
                            subtitlePlaybackQueue.downloadState = DownloadState.Error;
                        }
                    }
                }

                // The live-pause cap is copied to the other queues, so every track trims its
                // buffer to the same limit.
                synchronized (audioPlaybackQueue) {
                    audioPlaybackQueue.maxDuration = videoPlaybackQueue.maxDuration;
                }
                synchronized (audio2PlaybackQueue) {
                    audio2PlaybackQueue.maxDuration = videoPlaybackQueue.maxDuration;
                }
                synchronized (subtitlePlaybackQueue) {
                    subtitlePlaybackQueue.maxDuration = videoPlaybackQueue.maxDuration;
                }
            }

            // Sent only on change, so listeners get at most one callback per 100 ms pass.
            if (onStreamEventsListener != null) {
                if (playbackPosition != lastReportedPlaybackPosition
                        || downloadPosition != lastReportedDownloadPosition
                        || duration != lastReportedDuration)
                {
                    onStreamEventsListener.onPositionChanged(
                            playbackPosition, duration, downloadPosition);
                    lastReportedPlaybackPosition = playbackPosition;
                    lastReportedDownloadPosition = downloadPosition;
                    lastReportedDuration = duration;
                }
            }

            // At most one action per pass. Returning to live comes first, then resuming, then
            // resetting speed.
            if (switchToLive) {
                seek(0);
            } else if (playPlayback) {
                play();
            } else if (setPlaybackSpeed) {
                setPlaybackSpeed(1.0f);
            }

            try {
                // The 100 ms sleep paces the loop. An interrupt ends the session like a stop
                // request.
                sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                break;
            }
        }

        // A download still running or failed when the loop ends is marked Error on every queue, so
        // cleanup deletes the partial files.
        DownloadState downloadState = getDownloadState();
        if (downloadState == DownloadState.Downloading || downloadState == DownloadState.Error) {
            synchronized (videoPlaybackQueue) {
                videoPlaybackQueue.downloadState = DownloadState.Error;
            }
            synchronized (audioPlaybackQueue) {
                audioPlaybackQueue.downloadState = DownloadState.Error;
            }
            synchronized (audio2PlaybackQueue) {
                audio2PlaybackQueue.downloadState = DownloadState.Error;
            }
            synchronized (subtitlePlaybackQueue) {
                subtitlePlaybackQueue.downloadState = DownloadState.Error;
            }
        }

        // Also reached after a player error, so workers are released on every loop exit.
        cleanup();

        FileLog.Logd("PlayerController", "Player controller %s thread finished", uri);
    }

    /**
     * Before start the value is the initial request. After start it is picked up by the main loop.
     * During a download it is ignored. The value indexes variantStreams when switching.
     */
    public void selectVideoTrack(int optionIndex) {
        FileLog.Logd("PlayerController", "Selected video track %d", optionIndex);
        // The track set of a download is fixed once run() begins, so requests are taken only
        // before start or when not downloading.
        if (!threadStarted || downloadFolder == null) {
            selectVideoTrack = optionIndex;
        }
    }

    public void selectAudioTrack(int optionIndex) {
        FileLog.Logd("PlayerController", "Selected audio track %d", optionIndex);
        if (!threadStarted || downloadFolder == null) {
            selectAudioTrack = optionIndex;
        }
    }

    public void selectSubtitleTrack(int optionIndex) {
        FileLog.Logd("PlayerController", "Selected subtitle track %d", optionIndex);
        if (!threadStarted || downloadFolder == null) {
            selectSubtitleTrack = optionIndex;
        }
    }

    /**
     * Returns false in Live or download mode. Otherwise it resumes the synchronizer and sets
     * Playing at speed 1.0 on the video, audio and subtitle queues.
     */
    public boolean play() {
        FileLog.Logd("PlayerController", "Called play()");
        synchronized (videoPlaybackQueue) {
            // Live cannot be resumed from a position, and downloads stay paused, so both are
            // refused before any state changes.
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live || downloadFolder != null) {
                return false;
            } else {
                if (videoPlaybackQueue.timestampSynchronizer != null) {
                    videoPlaybackQueue.timestampSynchronizer.resume();
                }
                videoPlaybackQueue.playbackState = PlaybackQueue.State.Playing;
                videoPlaybackQueue.playbackSpeed = 1.0f;

                synchronized (audioPlaybackQueue) {
                    if (audioPlaybackQueue.timestampSynchronizer != null) {
                        audioPlaybackQueue.timestampSynchronizer.resume();
                    }
                    audioPlaybackQueue.playbackState = PlaybackQueue.State.Playing;
                    audioPlaybackQueue.playbackSpeed = 1.0f;
                }

                synchronized (subtitlePlaybackQueue) {
                    if (subtitlePlaybackQueue.timestampSynchronizer != null) {
                        subtitlePlaybackQueue.timestampSynchronizer.resume();
                    }
                    subtitlePlaybackQueue.playbackState = PlaybackQueue.State.Playing;
                    subtitlePlaybackQueue.playbackSpeed = 1.0f;
                }

                return true;
            }
        }
    }

    /**
     * Returns true without changing anything in download mode. Live needs room for more than ten
     * average segments. Because it shows a Toast directly, it must be called on a thread with a
     * Looper, normally the UI thread.
     */
    public boolean pause() {
        FileLog.Logd("PlayerController", "Called pause()");
        // Download queues stay as they are. true is returned so callers treat the session as
        // paused.
        if (downloadFolder != null) {
            return true;
        }
        synchronized (videoPlaybackQueue) {

            // Pausing live starts buffering to disk, so free space is checked first with the same
            // ten-segment threshold the main loop uses.
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live) {
                StatFs stat = new StatFs(videoPlaybackQueue.pvrFolder);
                long diskSpace;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    diskSpace = (long)stat.getAvailableBlocks() *
                            (long)stat.getBlockSize();
                } else {
                    diskSpace = (long)stat.getAvailableBlocksLong() *
                            (long)stat.getBlockSizeLong();
                }

                // Example: with 2 MB average segments, 20 MB or less free refuses the pause and
                // shows a warning.
                if (diskSpace <= videoPlaybackQueue.avgSegmentSize * 10) {
                    FileLog.Logd("PlayerController", "Not enough disk space for live pause"
                            + " %f Mb, avg segment size %f Mb",
                            (double)diskSpace / (1024.0 * 1024.0),
                            (double)videoPlaybackQueue.avgSegmentSize / (1024.0 * 1024.0));
                    Toast.makeText(activity,
                            R.string.warning_live_pause_not_enough_disk_space,
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                // The main loop measures how long the pause has lasted from this time before
                // returning to live.
                lastLivePauseStarted = System.currentTimeMillis();
            }

            if (videoPlaybackQueue.timestampSynchronizer != null) {
                videoPlaybackQueue.timestampSynchronizer.pause();
            }
            videoPlaybackQueue.playbackState = PlaybackQueue.State.Paused;
            videoPlaybackQueue.playbackSpeed = 1.0f;

            synchronized (audioPlaybackQueue) {
                if (audioPlaybackQueue.timestampSynchronizer != null) {
                    audioPlaybackQueue.timestampSynchronizer.pause();
                }
                audioPlaybackQueue.playbackState = PlaybackQueue.State.Paused;
                audioPlaybackQueue.playbackSpeed = 1.0f;
            }

            synchronized (subtitlePlaybackQueue) {
                if (subtitlePlaybackQueue.timestampSynchronizer != null) {
                    subtitlePlaybackQueue.timestampSynchronizer.pause();
                }
                subtitlePlaybackQueue.playbackState = PlaybackQueue.State.Paused;
                subtitlePlaybackQueue.playbackSpeed = 1.0f;
            }

            return true;
        }
    }

    /**
     * The position is in seconds and becomes the queues' millionths of a second. In live pause it
     * is an offset from the live edge, 0 or negative. The lock on this controller serializes seeks
     * from the UI and the main loop.
     */
    public boolean seek(int position) {
        // Both seek() and setPlaybackSpeed's seek path end in seekImpl. Only calls through seek()
        // are serialized here.
        synchronized (this) {
            return seekImpl((long)position * 1000000L);
        }
    }

    /**
     * Four steps: check and prepare under the video lock; clear the queues and queue markers; wait
     * until each synchronized queue is drained; then publish the new positions and playback type.
     */
    private boolean seekImpl(long position) {

        FileLog.Logd("PlayerController", "Called seek to %d", position);

        PlaybackQueue.Type newPlaybackType = PlaybackQueue.Type.Undetermined;
        PlaybackQueue.State newPlaybackState = PlaybackQueue.State.Playing;
        boolean addSegmentDiscontinuity = false;

        long oldRemappedPosition = 0;
        long newPlayerPosition = 0;
        synchronized (videoPlaybackQueue) {
            // Live and download mode cannot seek. Live pause accepts only offsets at or before the
            // edge, and other types accept only positions at or after 0.
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live || downloadFolder != null) {
                return false;
            }

            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.LivePause) {
                if (position > 0) {
                    return false;
                }
            } else {
                if (position < 0) {
                    return false;
                }
            }

            // While downloading, the target is clamped to what has already been downloaded.
            if (videoPlaybackQueue.downloadState == DownloadState.Downloading &&
                    position > videoPlaybackQueue.downloadPosition) {
                position = videoPlaybackQueue.downloadPosition;
            }

            // At normal speed, a jump of under one second is refused. At other speeds a short seek
            // is allowed, which lets setPlaybackSpeed return to 1.0 at the current spot.
            if (Math.abs(position - videoPlaybackQueue.position) < 1000000L &&
                    videoPlaybackQueue.playbackSpeed == 1.0f)
            {
                FileLog.Logd("PlayerController", "Seek rejected (too short distance)", position);
                return false;
            }

            // The flag set on each queue signals that the player position is being reset. Playback
            // is resumed at speed 1.0.
            videoPlaybackQueue.queueLocked = true;
            videoPlaybackQueue.newPlayerPosition = 1;
            newPlaybackType = videoPlaybackQueue.playbackType;
            if (videoPlaybackQueue.timestampSynchronizer != null) {
                videoPlaybackQueue.timestampSynchronizer.resume();
            }
            videoPlaybackQueue.playbackState = newPlaybackState;
            videoPlaybackQueue.playbackSpeed = 1.0f;

            // In live pause the player position is absolute (end + offset), while downloaders get
            // the offset. Example: seek(0) from switchToLive switches to Live whenever
            // liveDuration is not negative.
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.LivePause) {
                newPlayerPosition = videoPlaybackQueue.end + position;
                // An offset inside the live window ends the pause. The offset is clamped to
                // -liveDuration, and a NewFormat marker is queued.
                if (position >= -videoPlaybackQueue.liveDuration) {
                    addSegmentDiscontinuity = true;
                    newPlaybackType = PlaybackQueue.Type.Live;
                    position = -videoPlaybackQueue.liveDuration;
                    FileLog.Logd("PlayerController", "Switching to live");
                }
                oldRemappedPosition = position;
            } else {
                // For seekable content, the player and downloader positions are the same value.
                newPlayerPosition = position;
                oldRemappedPosition = position;
            }

            synchronized (audioPlaybackQueue) {
                audioPlaybackQueue.queueLocked = true;
                audioPlaybackQueue.newPlayerPosition = 1;
                if (audioPlaybackQueue.timestampSynchronizer != null) {
                    audioPlaybackQueue.timestampSynchronizer.resume();
                }
                audioPlaybackQueue.playbackState = newPlaybackState;
                audioPlaybackQueue.playbackSpeed = 1.0f;
            }

            synchronized (subtitlePlaybackQueue) {
                subtitlePlaybackQueue.queueLocked = true;
                subtitlePlaybackQueue.newPlayerPosition = 1;
                if (subtitlePlaybackQueue.timestampSynchronizer != null) {
                    subtitlePlaybackQueue.timestampSynchronizer.resume();
                }
                subtitlePlaybackQueue.playbackState = newPlaybackState;
                subtitlePlaybackQueue.playbackSpeed = 1.0f;
            }
        }

        // Each queue is cleared and gets two markers: NewFormat and Discontinuity when entering
        // Live, otherwise two Discontinuities.
        videoPlaybackQueue.queueLocked = true;
        videoPlaybackQueue.clearQueue();
        if (addSegmentDiscontinuity) {
            videoPlaybackQueue.queue.add(
                    new HlsSegment(HlsSegment.Type.NewFormat));
        } else {
            videoPlaybackQueue.queue.add(
                    new HlsSegment(HlsSegment.Type.Discontinuity));
        }
        videoPlaybackQueue.queue.add(
                new HlsSegment(HlsSegment.Type.Discontinuity));

        // Audio and subtitle queues get markers only when a synchronizer is attached, so detached
        // queues stay empty.
        audioPlaybackQueue.clearQueue();
        if (audioPlaybackQueue.timestampSynchronizer != null) {
            if (addSegmentDiscontinuity) {
                audioPlaybackQueue.queue.add(
                        new HlsSegment(HlsSegment.Type.NewFormat));
            } else {
                audioPlaybackQueue.queue.add(
                        new HlsSegment(HlsSegment.Type.Discontinuity));
            }
            audioPlaybackQueue.queue.add(
                    new HlsSegment(HlsSegment.Type.Discontinuity));
        }

        subtitlePlaybackQueue.clearQueue();
        if (subtitlePlaybackQueue.timestampSynchronizer != null) {
            if (addSegmentDiscontinuity) {
                subtitlePlaybackQueue.queue.add(
                        new HlsSegment(HlsSegment.Type.NewFormat));
            } else {
                subtitlePlaybackQueue.queue.add(
                        new HlsSegment(HlsSegment.Type.Discontinuity));
            }
            subtitlePlaybackQueue.queue.add(
                    new HlsSegment(HlsSegment.Type.Discontinuity));
        }

        // Wait until every active player has consumed its queue
        while (true) {
            // Counts the queues that have a synchronizer and still hold items, and loops until
            // that count is 0. There is no timeout, and interrupts are ignored.
            int target = 3;
            if (videoPlaybackQueue.timestampSynchronizer == null ||
                    videoPlaybackQueue.queue.size() == 0) {
                target--;
            }
            if (audioPlaybackQueue.timestampSynchronizer == null ||
                    audioPlaybackQueue.queue.size() == 0) {
                target--;
            }
            if (subtitlePlaybackQueue.timestampSynchronizer == null ||
                    subtitlePlaybackQueue.queue.size() == 0) {
                target--;
            }
            if (target == 0) {
                break;
            }
            try {
                sleep(100);
            } catch (InterruptedException ex) {
            }
        }

        FileLog.Logd("PlayerController", "Seek: playback has been stopped");

        synchronized (videoPlaybackQueue) {
            FileLog.Logd("PlayerController", "Seek: Set current position %d (%d), new position %d",
                    newPlayerPosition - videoPlaybackQueue.end,
                    newPlayerPosition,
                    oldRemappedPosition);

            // Published only after the queues have drained: the players' absolute position, the
            // downloaders' offset, and the new type and state.
            videoPlaybackQueue.position = newPlayerPosition;
            videoPlaybackQueue.newPosition = oldRemappedPosition;
            videoPlaybackQueue.playbackType = newPlaybackType;
            videoPlaybackQueue.playbackState = newPlaybackState;

            synchronized (audioPlaybackQueue) {
                audioPlaybackQueue.newPosition = oldRemappedPosition;
                audioPlaybackQueue.playbackType = newPlaybackType;
                audioPlaybackQueue.playbackState = newPlaybackState;
            }
            synchronized (subtitlePlaybackQueue) {
                subtitlePlaybackQueue.newPosition = oldRemappedPosition;
                subtitlePlaybackQueue.playbackType = newPlaybackType;
                subtitlePlaybackQueue.playbackState = newPlaybackState;
            }
        }
        return true;
    }

    /**
     * Live here means playing at the live edge, not live pause.
     */
    public boolean isLive() {
        synchronized (videoPlaybackQueue) {
            return videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live;
        }
    }

    /**
     * Live reports 0. Live pause returns the absolute queue position, while the main loop reports
     * it relative to end.
     */
    public int getPosition() {
        synchronized (videoPlaybackQueue) {
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live) {
                return 0;
            } else {
                return (int)(videoPlaybackQueue.position / 1000000L);
            }
        }
    }

    /**
     * Live reports 0. Otherwise the buffered duration in whole seconds.
     */
    public int getDuration() {
        synchronized (videoPlaybackQueue) {
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live) {
                return 0;
            } else {
                return (int)(videoPlaybackQueue.duration / 1000000L);
            }
        }
    }

    /**
     * For Vod, the smallest progress among downloading tracks, as in the main loop but without
     * propagating errors. Other types report the buffered duration.
     */
    public int getDownloadPosition() {
        synchronized (videoPlaybackQueue) {
            switch (videoPlaybackQueue.playbackType) {
                case Vod: {
                    long maxDownloadPosition = videoPlaybackQueue.duration;
                    if (videoPlaybackQueue.downloadState == DownloadState.Downloading) {
                        maxDownloadPosition = videoPlaybackQueue.downloadPosition;
                    }
                    if (audioDownloader != null) {
                        synchronized (audioPlaybackQueue) {
                            if (audioPlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > audioPlaybackQueue.downloadPosition) {
                                maxDownloadPosition = audioPlaybackQueue.downloadPosition;
                            }
                        }
                    }
                    if (audio2Downloader != null) {
                        synchronized (audio2PlaybackQueue) {
                            if (audio2PlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > audio2PlaybackQueue.downloadPosition) {
                                maxDownloadPosition = audio2PlaybackQueue.downloadPosition;
                            }
                        }
                    }
                    if (subtitleDownloader != null) {
                        synchronized (subtitlePlaybackQueue) {
                            if (subtitlePlaybackQueue.downloadState == DownloadState.Downloading &&
                                    maxDownloadPosition > subtitlePlaybackQueue.downloadPosition) {
                                maxDownloadPosition = subtitlePlaybackQueue.downloadPosition;
                            }
                        }
                    }
                    return (int) (maxDownloadPosition / 1000000L);
                }

                case LivePause:
                case Live:
                default:
                    return (int)(videoPlaybackQueue.duration / 1000000L);
            }
        }
    }

    /**
     * Merges the track states, starting from the video queue. An extra track that is Finished
     * replaces only None, while Downloading or Error from any later track replaces whatever came
     * before.
     */
    @SuppressWarnings("incomplete-switch")
    public DownloadState getDownloadState() {
        synchronized (videoPlaybackQueue) {
            DownloadState downloadState = videoPlaybackQueue.downloadState;
            // Example: video Finished, audio Downloading, subtitles Finished gives Downloading.
            // Video None, audio Finished gives Finished.
            if (audioDownloader != null) {
                synchronized (audioPlaybackQueue) {
                    switch (audioPlaybackQueue.downloadState) {
                        case Finished:
                            switch (downloadState) {
                                case None:
                                    downloadState = audioPlaybackQueue.downloadState;
                            }
                            break;

                        case Downloading:
                        case Error:
                            downloadState = audioPlaybackQueue.downloadState;
                            break;
                    }
                }
            }
            if (audio2Downloader != null) {
                synchronized (audio2PlaybackQueue) {
                    switch (audio2PlaybackQueue.downloadState) {
                        case Finished:
                            switch (downloadState) {
                                case None:
                                    downloadState = audio2PlaybackQueue.downloadState;
                            }
                            break;

                        case Downloading:
                        case Error:
                            downloadState = audio2PlaybackQueue.downloadState;
                            break;
                    }
                }
            }
            if (subtitleDownloader != null) {
                synchronized (subtitlePlaybackQueue) {
                    switch (subtitlePlaybackQueue.downloadState) {
                        case Finished:
                            switch (downloadState) {
                                case None:
                                    downloadState = subtitlePlaybackQueue.downloadState;
                            }
                            break;

                        case Downloading:
                        case Error:
                            downloadState = subtitlePlaybackQueue.downloadState;
                            break;
                    }
                }
            }
            return downloadState;
        }
    }

    /**
     * Reads the video queue, whose speed is kept equal to the audio and subtitle queues.
     */
    public float getPlaybackSpeed() {
        synchronized (videoPlaybackQueue) {
            return videoPlaybackQueue.playbackSpeed;
        }
    }

    /**
     * Refused in Live or when not Playing. Other speeds are set directly on three queues.
     * Returning to 1.0 from another speed goes through seekImpl at the current position.
     */
    public boolean setPlaybackSpeed(float factor) {
        FileLog.Logd("PlayerController", "Called setPlaybackSpeed(%f)", factor);
        long position = 0;
        boolean doSeek = false;
        synchronized (videoPlaybackQueue) {
            if (videoPlaybackQueue.playbackType == PlaybackQueue.Type.Live ||
                    videoPlaybackQueue.playbackState != PlaybackQueue.State.Playing) {
                return false;
            } else {
                // Returning from a changed speed to 1.0 is done by seeking to the current position,
                // which seekImpl takes in live pause as an offset from the live edge
                if (videoPlaybackQueue.playbackSpeed == 1.0f || factor != 1.0f) {
                    // The factor is copied to the audio and subtitle queues. The audio2 queue
                    // keeps its own value.
                    videoPlaybackQueue.playbackSpeed = factor;
                    synchronized (audioPlaybackQueue) {
                        audioPlaybackQueue.playbackSpeed = factor;
                    }
                    synchronized (subtitlePlaybackQueue) {
                        subtitlePlaybackQueue.playbackSpeed = factor;
                    }
                    return true;
                } else {
                    // Example: in live pause with position end - 30 s, the offset -30 s goes to
                    // seekImpl, which is not refused for distance because the speed is still not
                    // 1.0.
                    position = videoPlaybackQueue.position - (videoPlaybackQueue.playbackType ==
                            PlaybackQueue.Type.LivePause ? videoPlaybackQueue.end : 0);
                    doSeek = true;
                }
            }
        }
        if (doSeek) {
            return seekImpl(position);
        } else {
            return false;
        }
    }

    /**
     * With del false, both folders are emptied but kept. With true, they are removed too. Each
     * folder has its own try, so a failure on one does not skip the other.
     */
    private void trimCache(boolean del) {
        try {
            File f = new File(cacheFolder);
            if (f.isDirectory()) {
                deleteDir(f, del);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            File f = new File(defaultPvrFolder + PVR_SUBFOLDER_LIVE + "/c" + controllerId);
            if (f.isDirectory()) {
                deleteDir(f, del);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes recursively, stopping at the first child that fails. A directory whose absolute path
     * contains "picasso" keeps its children. A plain file goes straight to the del branch and is
     * deleted.
     */
    private static boolean deleteDir(File rootDir, boolean del) {
        if (rootDir != null && rootDir.isDirectory()) {
            String[] children = rootDir.list();
            if (children == null) {
                return true;
            }
            for (int i = 0; i < children.length; i++) {

                // The check uses the parent's path, so all of that directory's children are
                // skipped, and a later delete of the directory itself fails while it still has
                // contents.
                if (rootDir.getAbsolutePath().contains("picasso")) {
                    continue;
                }

                // Children are always removed with del true, so only the top directory can be
                // kept.
                if (!deleteDir(new File(rootDir, children[i]), true)) {
                    return false;
                }
                FileLog.Logd("PlayerController", "Deleted cache file %s/%s",
                        rootDir.getPath(), children[i]);
            }
        }
        // Example: deleteDir(cache, false) removes everything inside the cache folder and returns
        // true without deleting the folder.
        if (del) {
            return rootDir.delete();
        } else {
            return true;
        }
    }

    /**
     * Stops players first, then the master, video, audio and audio2 downloaders, then the subtitle
     * threads. It then deletes an unfinished download and finally removes the cache and
     * live-buffer folders. Each stop sets running false and joins, and clearing the fields lets a
     * second call skip them.
     */
    private void cleanup() {
        // An exception while stopping one worker is printed, and cleanup continues with the next
        // one.
        if (videoPlayer != null) {
            try {
                videoPlayer.running = false;
                videoPlayer.join();
                videoPlayer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            videoPlayer = null;
        }
        if (audioPlayer != null) {
            try {
                audioPlayer.running = false;
                audioPlayer.join();
                audioPlayer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            audioPlayer = null;
        }

        // Only a master index has per-track subfolders and a written index file to remove.
        boolean isHLS = false;
        if (masterDownloader != null) {
            try {
                masterDownloader.running = false;
                masterDownloader.join();
                masterDownloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            masterDownloader = null;
            isHLS = true;
        }
        if (videoDownloader != null) {
            try {
                videoDownloader.running = false;
                videoDownloader.join();
                videoDownloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            videoDownloader = null;
        }
        if (audioDownloader != null) {
            try {
                audioDownloader.running = false;
                audioDownloader.join();
                audioDownloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            audioDownloader = null;
        }
        if (audio2Downloader != null) {
            try {
                audio2Downloader.running = false;
                audio2Downloader.join();
                audio2Downloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            audio2Downloader = null;
        }

        // The same routine is used when subtitles are switched off at runtime.
        cleanupSubtitles();

        // The extra downloaders are already null here, so getDownloadState reflects only the video
        // queue's state.
        if (downloadFolder != null && getDownloadState() != DownloadState.Finished) {
            // we got an error or unfinished download
            if (isHLS) {
                // Per-track folders are deleted first, then the index file, and finally the whole
                // download folder below.
                try {
                    File file = new File(videoPlaybackQueue.downloadFolder);
                    if (file.exists()) {
                        deleteDir(file, true);
                        FileLog.Logd("HlsClient", "Deleted download folder %s on error/incomplete download",
                                file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
                try {
                    File file = new File(audioPlaybackQueue.downloadFolder);
                    if (file.exists()) {
                        deleteDir(file, true);
                        FileLog.Logd("HlsClient", "Deleted download folder %s on error/incomplete download",
                                file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
                try {
                    File file = new File(audio2PlaybackQueue.downloadFolder);
                    if (file.exists()) {
                        deleteDir(file, true);
                        FileLog.Logd("HlsClient", "Deleted download folder %s on error/incomplete download",
                                file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
                try {
                    File file = new File(subtitlePlaybackQueue.downloadFolder);
                    if (file.exists()) {
                        deleteDir(file, true);
                        FileLog.Logd("HlsClient", "Deleted download folder %s on error/incomplete download",
                                file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
                try {
                    File file = new File(downloadFolder + "/index.m3u8");
                    if (file.exists()) {
                        file.delete();
                        FileLog.Logd("HlsClient", "Deleted index file %s on error/incomplete download",
                                file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                }
            }
            // Also used for media playlists, whose segments sit directly in downloadFolder.
            try {
                File file = new File(downloadFolder);
                if (file.exists()) {
                    deleteDir(file, true);
                    FileLog.Logd("HlsClient", "Deleted download folder %s on error/incomplete download",
                            file.getAbsolutePath());
                }
            } catch (Exception ex) {
            }
        }

        // With del true, the cache folder and Live/c<id> are deleted as well, leaving no
        // per-controller folders.
        trimCache(true);
    }

    /**
     * Stops the subtitle player (joined only), then stops, joins and closes the subtitle
     * downloader, clearing both fields.
     */
    private void cleanupSubtitles() {
        if (subtitlePlayer != null) {
            try {
                subtitlePlayer.running = false;
                subtitlePlayer.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            subtitlePlayer = null;
        }
        if (subtitleDownloader != null) {
            try {
                subtitleDownloader.running = false;
                subtitleDownloader.join();
                subtitleDownloader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            subtitleDownloader = null;
        }
    }

    /**
     * Does nothing unless in live pause. The lock is released before seek(0) so that seekImpl can
     * take it again in its own order.
     */
    private void switchToLive() {
        synchronized (videoPlaybackQueue) {
            if (videoPlaybackQueue.playbackType != PlaybackQueue.Type.LivePause) {
                return;
            }
        }
        seek(0);
    }
}
