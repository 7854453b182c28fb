/*
 * Runs the player's single screen. It owns the full-screen live/replay player, the
 * picture-in-picture preview player, the on-demand player and every overlay fragment. Remote keys,
 * swipes and fragment callbacks funnel into showFragment, hideFragment, toggleFragment and
 * menuPressed. These show or hide wrapper layouts and keep selectedFragment and
 * selectedFragmentType on the overlay that receives keys next, while fragmentStack holds menu
 * screens for BACK. playStream, playPreviewStream and playVod build session URIs, apply parental
 * control and start a controller whose callbacks post back to the UI thread. InitializeActivity
 * must run before most methods, because it sets the layout and creates the fixed fragments.
 */
package com.brametor.player.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.brametor.common.GlobalContext;
import com.brametor.common.PacketBufferAllocator;
import com.brametor.common.Uri;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.database.SettingDataAdapter;
import com.brametor.database.VodCategoryDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.database.VodService;
import com.brametor.database.VodSmartCategoryDataAdapter;
import com.brametor.database.VodSubCategoryDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;
import com.brametor.elements.epg.EpgView;
import com.brametor.elements.epg.search.EpgSearchView;
import com.brametor.fragments.AboutFragment;
import com.brametor.fragments.AccountFragment;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.fragments.EpgBigFragment;
import com.brametor.fragments.EpgSearchBigFragment;
import com.brametor.fragments.FavoritesBigFragment;
import com.brametor.fragments.LivePausePlaybarFragment;
import com.brametor.fragments.OthersFragment;
import com.brametor.fragments.PlaybarFragment;
import com.brametor.fragments.PvrBigFragment;
import com.brametor.fragments.ReplayPlaybarFragment;
import com.brametor.fragments.SettingsFragment;
import com.brametor.fragments.VodsFragment;
import com.brametor.fragments.single.MenuFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.BusinessController;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.controller.PlayerController;
import com.brametor.player.controller.PlayerStatistics;
import com.brametor.player.controller.Subtitle;
import com.brametor.player.controller.SubtitleEvent;
import com.brametor.ts.TsGlobal;
import com.brametor.utils.Animations;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;
import com.brametor.utils.task.VodUpdateHelper;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.json.JSONArray;

public class MainActivity extends FragmentActivity
		implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback,
		EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener,
		EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

	/**
	 * Each value names one overlay screen, and showFragment, hideFragment and toggleFragment
	 * switch on it. selectedFragmentType holds the one that currently receives keys, and None
	 * means no overlay has focus and the video is bare. Playbar and PlaybarStripped share the same
	 * wrapper. Only Playbar takes the persisted channel-list and number-pad flags when it is
	 * populated, so the stripped form shows the bare channel information.
	 */
	private enum FragmentType {None, Menu, Favorites, Epg, Playbar, PlaybarStripped, Replay, Pvr, Vod, Others, Account, About, Settings, PlaybarReplay, EpgSearch}

	/**
	 * Live is a channel stream, Replay a finished programme or recording played through a dvr
	 * path, and OnDemand a VOD title on videoPlayerController. BACK, INFO, DPAD_CENTER and the
	 * swipe handlers all pick their target screen from this value, so it must change together with
	 * the player that is started.
	 */
	private enum PlaybackMode {Live, Replay, OnDemand}
	/**
	 * Decides whether channelUris refers to channelUrisAll or channelUrisFavorites. Channel
	 * up/down, the channel list, number tuning and the membership checks in the set-channel
	 * callbacks all follow the chosen set.
	 */
	private enum ChannelsType {Favorites, All}

	/**
	 * One second: the step of the on-screen countdown in displayTrafficSavingTimeDialog, in
	 * milliseconds.
	 */
	private static final long TRAFFIC_SAVING_TIME_1_SEC = 1000;

	/**
	 * Warning lead time of five minutes in milliseconds. The countdown dialog opens once the idle
	 * budget falls to this value or below, and the dialog then counts this same span down before
	 * playback is stopped.
	 */
	private static final long TRAFFIC_SAVING_TIME_5_MIN = 300000;
	/**
	 * Tick period of trafficSavingTimeTimer. Each tick subtracts exactly this amount from
	 * AppGlobal.trafficSavingTime, so the idle budget drains in real time with six-second
	 * granularity.
	 */
	private static final long TRAFFIC_SAVING_TIME_TIMER_MILIS = 6000;

	private static final String TYPE_HLS = "hls";

	private AboutFragment aboutFragment;
	private AccountFragment accountFragment;
	private Timer appTimer;
	/**
	 * Track names last reported by the active controller through UpdateStreams. They are reset to
	 * null whenever a stream starts or stops. toggleAudioTrack only switches the live player when
	 * more than one entry is present.
	 */
	public String[] audioStreams;
	private Handler backPressedHandler;
	/**
	 * Programme being replayed. It is passed to the replay playbar and reused when parental
	 * control restarts the stream. It is cleared when a live channel or a VOD title is chosen.
	 */
	private Program currentReplayProgram;
	/**
	 * Programme withheld by parental control, paired with currentChannelPCForce.
	 * processRealtimeParentalControl plays the pair once a correct PIN forces a restart.
	 */
	private Program currentReplayProgramPCForce;
	/**
	 * Title on the on-demand player. It is non-null from playVod until continueWatching's request
	 * finishes, and showFragment, onPause and quitApplication use it to decide whether to report a
	 * resume point.
	 */
	private Vod currentVod;
	/**
	 * Resume point in seconds for the next playVod. When it is positive, the first position update
	 * above 0 seeks there; the resume dialog's start button sets it to 0.
	 */
	private int currentVodPlaytime;
	/**
	 * Last VOD position in seconds from the position callback. continueWatching sends it to the
	 * server as pause_sec.
	 */
	private int currentVodTime;
	private EpgBigFragment epgBigFragment;
	private EpgSearchBigFragment epgSearchBigFragment;
	private AlertDialog exitDialog;
	private FavoritesBigFragment favoritesBigFragment;
	private HDMIListener hdmiListener;
	/**
	 * Registered on each onStart. It unregisters itself on its first broadcast, so only one
	 * critical-data notice per visible period refreshes the menu and the number pad.
	 */
	BroadcastReceiver mCriticalDataReceiver;
	private MenuFragment menuFragment;
	private ImageView no_live_tv_image;
	private OthersFragment othersFragment;
	private AlertDialog pinDialog;
	private PlaybarFragment playbarFragment;
	private LivePausePlaybarFragment playbarFragmentLivePause;
	/**
	 * Full-screen SurfaceView last handed to the main or on-demand player. It is resized and
	 * cleared before each new stream, so the previous picture does not stay on screen.
	 */
	private SurfaceView prevSurfaceView;
	/**
	 * Last browsing screen opened (EPG, Replay, PVR, VOD or Favorites). openPreviousFragment
	 * returns to it when a replay or VOD playbar closes or playback ends.
	 */
	private FragmentType previousFragmentType;
	private PvrBigFragment pvrFragment;
	private ReplayPlaybarFragment replayPlaybarFragment;
	private String searchQueryEpgSearch;
	/**
	 * Overlay that gets the first chance at key, key-up and BACK events. It is null when nothing
	 * has focus, which sends every key to the global switch in onKeyDown.
	 */
	private BackHandledFragment selectedFragment;
	private SettingsFragment settingsFragment;
	public String[] subtitleStreams;
	private TextView tstMessage;
	/**
	 * Milliseconds still shown in the traffic-saving countdown dialog. Each dialog resets it to
	 * five minutes.
	 */
	private long tstMessageTime;
	private Handler updateEPGHandler;
	public String[] videoStreams;
	private VodsFragment vodsFragment;
	private LinearLayout wrapper_menu;

	private Handler statusBarHandler;
	private Runnable statusBarRunnable;
	private Timer trafficSavingTimeTimer;

	private final boolean DEBUG_SKIP_PLAYBACK = false;

	/**
	 * Full display size in pixels measured in onCreate. The main and VOD players render into it,
	 * and the channel list uses its bottom as full height. left and top are 0, so right and bottom
	 * double as width and height.
	 */
	public Rect playerSurfaceRect = null;
	public int selectedVideoIndex = 0;
	public int selectedAudioIndex = 0;
	public int selectedSubtitleIndex = 0;
	/**
	 * Preview surface bounds for each host screen. Each is captured from the view's layout
	 * position the first time a preview is shown there and reused afterwards.
	 */
	Rect previewPlayerEpgSurfaceRect = null;
	Rect previewPlayerPVRSurfaceRect = null;
	Rect previewPlayerFavoritesSurfaceRect = null;
	Rect previewPlayerPlaybarSurfaceRect = null;
	/**
	 * Programme of the last started stream (null for live). The duplicate check in playStream
	 * compares it against the requested programme.
	 */
	private Program old_program = null;
	/**
	 * Set when the channel list was opened by DPAD_RIGHT or a swipe. The next BACK on the bare
	 * video then only hides the list and clears this flag, instead of also opening the EPG.
	 */
	private boolean channelListFromRemote = false;
	/**
	 * Active channel set. It is the same list object as channelUrisAll or channelUrisFavorites,
	 * depending on channelsType, and it is not a copy.
	 */
	private ArrayList<Channel> channelUris = new ArrayList<Channel>();
	private ArrayList<Channel> channelUrisAll = new ArrayList<Channel>();
	private ArrayList<Channel> channelUrisFavorites = new ArrayList<Channel>();
	private ChannelsType channelsType = ChannelsType.All;
	/**
	 * Full-screen live/replay player, null when nothing plays there. Every stop path sets its
	 * running flag to false; only stopStream also joins its thread.
	 */
	private PlayerController playerController = null;
	private Channel currentChannelPCForce = null;
	private Channel currentChannel = null;
	private Channel previousChannel = null;

	/**
	 * Picture-in-picture player drawing into the selected overlay's small surface. previewChannel
	 * is the channel it shows.
	 */
	private PlayerController previewPlayerController = null;
	private Channel previewChannel = null;
	/**
	 * Active subtitles keyed by id in ascending order. ProcessSubtitleEvent adds them on Start,
	 * removes them on End and renders them in key order.
	 */
	private ConcurrentSkipListMap<Long, Subtitle> subtitles = new ConcurrentSkipListMap<Long, Subtitle>();
	private MainGestureFilter gestureFilter = null;
	/**
	 * Immersive sticky fullscreen flags. They are applied on window focus and every 30 seconds by
	 * the status-bar timer, so the system bars stay hidden.
	 */
	private int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	private ListView channelListView = null;
	private CustomListAdapter channelListAdapterAll = null;
	private CustomListAdapter channelListAdapterFavorites = null;
	private TextView textViewTechnicalInfo = null;
	private TextView textViewParentalControl = null;
	/**
	 * Time of the last accepted channel change from CHANNEL_UP/DOWN or DPAD_UP/DOWN, used to
	 * accept at most one change per second.
	 */
	private long lastChannelChanged = 0;
	private PlayerStatistics playerStat = null;
	private PlaybackMode playbackMode = PlaybackMode.Live;
	/**
	 * Menu screens opened through menuPressed, in opening order. BACK pops the closed screen, and
	 * an empty stack sends BACK to the view screen.
	 */
	private Stack<FragmentType> fragmentStack = new Stack<>();
	private FragmentType selectedFragmentType = FragmentType.None;
	private Timer timerPlaybar = null;
	private TimerTask timerTaskPlaybar = null;
	/**
	 * Extra 1 MB packet buffers sized in initializeAllocators. It stays null when the memory
	 * budget leaves no room for them.
	 */
	private PacketBufferAllocator tempAllocator = null;
	/**
	 * Guards the traffic-saving warning. The timer opens the dialog only while this is true and
	 * clears it first, so one countdown appears per depleted budget. Cancel, exit and resume set
	 * it back to true.
	 */
	private boolean showTstDialog = true;
	/**
	 * When true, the next showing of PlaybarReplay refills the bar from currentReplayProgram or
	 * currentVod. Every new replay or VOD start sets it.
	 */
	private boolean resetPlay = false;
	private Timer timerPvrPlaybar = null;
	private TimerTask timerTaskPvrPlaybar = null;
	private String replayPlaybarTag = null;
	/**
	 * True until the first playStream call made while live TV is disabled; that call opens the
	 * menu once. InitializeActivity sets it to true again.
	 */
	private Boolean afterFirstStart = true;
	/**
	 * On-demand player. It shares the full-screen surface with playerController and is released
	 * before any live or replay stream starts.
	 */
	private PlayerController videoPlayerController = null;
	/**
	 * Whether the live stream is meant to be running. It is flipped by play/pause toggles and
	 * reset to true by each playStream.
	 */
	private boolean isPlaying = true;
	private boolean afterChannelChange = true;
	/**
	 * Switches the live playbar to the live-pause variant. Pausing sets it and each playStream
	 * clears it; it also stops volume swipes.
	 */
	private boolean isLivePausePlaybar = false;
	/**
	 * Time the EPG, Replay or PVR screen was last closed with BACK. Another BACK on the bare live
	 * video within 1000 ms opens the exit dialog.
	 */
	private long epgCloseTime = 0;
	/**
	 * Asks the next playStream that hits parental control to open the PIN dialog; that call
	 * consumes the request. Channel-change paths set it, while plain restarts leave it off.
	 */
	private boolean showPCDialog = false;
	/**
	 * Set by a correct PIN so the next processRealtimeParentalControl restarts the parked channel
	 * and programme. forceChChangeInPip redirects that restart to the preview player.
	 */
	private boolean forceChChange = false;
	private boolean forceChChangeInPip = false;
	/**
	 * True while the final idle-shutdown dialog is up. During that time playStream returns at
	 * once, so nothing can restart behind it.
	 */
	private boolean trafficSavingTimeFinalDialogShown = false;
	/**
	 * Requests a one-time seek to currentVodPlaytime at the first VOD position report above 0.
	 */
	private boolean mPendingSeek = false;
	private int backPressedHandlerCounter = 0;

	final String AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

	/**
	 * Delayed close scheduled by onPause. onResume cancels it when the activity returns before the
	 * 300 ms delay has run.
	 */
	private Timer timer = null;

	/**
	 * Last time updateTechnicalInformation blanked and re-showed the info view, done every ten
	 * minutes.
	 */
	private long lastTechnicalInfoRefresh = System.currentTimeMillis();

	/**
	 * Latest HDMI state. A disconnect arms a three-second check that reads this field again.
	 */
	private boolean isHdmiConnected = true;
	/**
	 * Starts true, so the first HDMI callback after start-up, connected or disconnected, is
	 * ignored and only clears this flag.
	 */
	private boolean skipHdmiEvent = true;

	/**
	 * Sets up the global context, logging, the display size, keep-screen-on, the idle timer, the
	 * HDMI listener and the twelve-hour EPG refresh. It does not set the layout;
	 * InitializeActivity does that.
	 */
	@Override // android.support.v4.app.FragmentActivity, android.app.Activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver removes itself on delivery, so menu and number-pad refreshes happen once
		// per onStart, when critical data arrives. Exceptions during the refresh are swallowed.
		mCriticalDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
					if (menuFragment != null) {
						menuFragment.populateMenu();
					}
					if (playbarFragment != null) {
						playbarFragment.refreshNumPad();
					}
				} catch (Exception exception) {}
			}
		};

		GlobalContext.context = getApplicationContext();
		GlobalContext.applicationName = "BrameTor Android Player";

		// Published before settings load, because this class itself reads the activity back
		// through AppGlobal.mainActivity, for example for preferences and runOnUiThread.
		AppGlobal.mainActivity = MainActivity.this;
		AppGlobal.businessController.loadSettings();

		FileLog.Initialize(4);

		// The size starts at 0x0. If every lookup throws, playerSurfaceRect becomes an empty rect.
		int realWidth = 0;
		int realHeight = 0;

		try {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			realWidth = metrics.widthPixels;
			realHeight = metrics.heightPixels;

			// a failed reflection call keeps the size read so far
			if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 17) {
				try {
					realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
					realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
				} catch (Exception ignored) {
				}
			} else if (android.os.Build.VERSION.SDK_INT >= 17) {
				try {
					// getRealSize includes the status and navigation bar areas that getMetrics
					// leaves out, so the video can cover the whole panel once the bars are hidden.
					Point realSize = new Point();
					Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
					realWidth = realSize.x;
					realHeight = realSize.y;
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			Helper.log("Exception: " + e);
		}

		// Example: a 1920x1080 panel gives Rect(0, 0, 1920, 1080). The gesture filter, the players
		// and the channel list all read this rect.
		playerSurfaceRect = new Rect(0, 0, realWidth, realHeight);

		try {
			FileLog.Logi("MainActivity", "BrameTor v%s application started", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			FileLog.Logd("MainActivity", "OS: %s, Manufacturer: %s, Device: %s, Product: %s, Model: %s", android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.DEVICE, android.os.Build.PRODUCT, android.os.Build.MODEL);

			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			FileLog.Logd("MainActivity", "Memory class %d, large memory class %d, max %d", activityManager.getMemoryClass(), activityManager.getLargeMemoryClass(), Runtime.getRuntime().maxMemory());

			// getActiveNetworkInfo returns null when no network is active. The resulting exception
			// lands in the catch below, which also skips the display-size log line.
			ConnectivityManager cm = (ConnectivityManager) GlobalContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			FileLog.Logd("MainActivity", "Network: %s, State: %s", activeNetwork.getTypeName(), activeNetwork.getState().toString());

			FileLog.Logd("MainActivity", "Display: %dx%d", playerSurfaceRect.right, playerSurfaceRect.bottom);
		} catch (Exception e) {
			Helper.log("Exception: " + e);
		}

		// The screen must not sleep during playback, since remote input may be absent for long
		// stretches.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The budget is filled before the timer starts, because the timer's first tick runs at
		// once and already subtracts six seconds.
		resetTrafficSavingTime();
		initTrafficSavingTimeTimer();

		FileLog.Logd("MainActivity", "oncreate");
		registerHDMIListener();
		createUpdateEPGHandler();
	}

	/**
	 * The first run is 12 hours after creation, and the runnable then re-posts itself every 12
	 * hours. Each run queues an EPG download on AsyncTask's serial executor, so these downloads
	 * run one after another, and it checks for an app update.
	 */
	private void createUpdateEPGHandler() {
		updateEPGHandler = new Handler();
		updateEPGHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefsPl = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
				// epgDurationIdDays defaults to 4. A value of 21 sends an empty day parameter and
				// any other value is sent as is; for example 6 gives day=6.
				int epgDurationIdDays = prefsPl.getInt("epgDurationIdDays", 4);
				String epgIdUrl = com.brametor.utils.AppConfig.EPG_URI_PHP + "?mac=" + BusinessGlobal.getExistingMac() + "&session=" + BusinessGlobal.sessionId + "&os=android&day=" + (epgDurationIdDays == 21 ? "" : epgDurationIdDays);

				EPGDownloader downloader = new EPGDownloader(MainActivity.this, true);
				downloader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, epgIdUrl);

				updateEPGHandler.postDelayed(this, 12 * 60 * 60 * 1000); //12h refresh
				AppGlobal.businessController.checkForUpdateNewVersion(false);
			}
		}, 12 * 60 * 60 * 1000);//12h refresh
	}

	/**
	 * Listens for the HDMI_PLUGGED broadcast. HDMIListener is given this activity, which
	 * implements HDMIEventCallback through connected() and disconnected(). A failure is only
	 * logged.
	 */
	private void registerHDMIListener() {
		try {
			IntentFilter filter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
			hdmiListener = new HDMIListener(this);
			registerReceiver(hdmiListener, filter);
		} catch (Exception e) {
			Helper.logError("registerHDMIListener", e);
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * the catch only logs it.
	 */
	private void unregisterHDMIListener() {
		try {
			if (hdmiListener == null) {
				return;
			}

			unregisterReceiver(hdmiListener);
		} catch (Exception e) {
			Helper.logError("unregisterHDMIListener", e);
		}
	}

	/**
	 * Restarts the idle countdown. Each six-second tick on the Timer thread subtracts 6000 ms from
	 * the shared budget while both the configured budget and the remainder are positive. Input
	 * refills the remainder, so only idle time counts. Example: a 2-hour budget of 7,200,000 ms
	 * reaches the 300,000 ms warning threshold after 1,150 idle ticks.
	 */
	private void initTrafficSavingTimeTimer() {
		// Cancels any earlier timer, so repeated calls from the resume dialogs never leave two
		// timers subtracting at once.
		resetTrafficSavingTimeTimer();
		trafficSavingTimeTimer = new Timer();
		trafficSavingTimeTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												// A configured budget of 0 turns the feature off. A
												// remainder at or below 0 stops further subtraction
												// until input refills it.
												if (AppGlobal.businessController.trafficSavingTimeMilis > 0 && AppGlobal.trafficSavingTime > 0) {

													AppGlobal.trafficSavingTime -= TRAFFIC_SAVING_TIME_TIMER_MILIS;
													Helper.log("traffic saving time: " + AppGlobal.trafficSavingTime);

													if (AppGlobal.trafficSavingTime - TRAFFIC_SAVING_TIME_5_MIN <= 0 && showTstDialog) {
														showTstDialog = false;

														Helper.log("traffic saving time -- display dialog");
														// Dialogs must be built on the UI thread, and this
														// tick runs on the Timer's own thread.
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																displayTrafficSavingTimeDialog(false);
															}
														});
													}
												}
											}
										}, 0,
				TRAFFIC_SAVING_TIME_TIMER_MILIS);
	}

	private void resetTrafficSavingTimeTimer() {
		if (trafficSavingTimeTimer != null) {
			trafficSavingTimeTimer.cancel();
			trafficSavingTimeTimer = null;
		}
	}

	/**
	 * Refills the idle budget from the configured value. It runs on every key, key-up and touch
	 * and when the warning is cancelled.
	 */
	private void resetTrafficSavingTime() {
		AppGlobal.trafficSavingTime = AppGlobal.businessController.trafficSavingTimeMilis;
	}

	/**
	 * Warning dialog with a five-minute countdown. With shutDownNow, used on HDMI loss, it
	 * dismisses at once, stops playback and shows the final dialog. Otherwise a one-second Timer
	 * updates the text and, at zero with the dialog still open, stops playback the same way.
	 * Cancel refills the budget and re-arms showTstDialog.
	 */
	public void displayTrafficSavingTimeDialog(final boolean shutDownNow) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.settings_item_traffic_saving_time);
		// An empty message is set so the builder creates the message TextView that the countdown
		// text is written into below.
		builder.setMessage("");
		builder.setCancelable(false);
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		final AlertDialog alert = builder.create();
		alert.show();


		tstMessageTime = TRAFFIC_SAVING_TIME_5_MIN;
		tstMessage = (TextView) alert.findViewById(android.R.id.message);
		tstMessage.setText(getResources().getString(R.string.traffic_saving_time_in) + " " + Helper.milisecondsToReadableTime(tstMessageTime));

		if (shutDownNow) {
			try {
				FileLog.Logd("MainActivity", "Traffic saving timer shut down");

				alert.dismiss();
				pauseOrStopStreams();
				showTrafficSavingTimeFinalDialog();
			} catch (Exception e) {
			}
		} else {
			final Timer countdownTimer = new Timer();
			countdownTimer.schedule(new TimerTask() {
										@Override
										public void run() {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// the dialog was cancelled, stop counting down
													if (!alert.isShowing()) {
														countdownTimer.cancel();
														return;
													}
													// Example: starting at 300,000 ms, the first tick
													// runs at once and shows 299,000. The 300th tick
													// reaches 0 and shuts down, about five minutes after
													// the dialog opened.
													tstMessageTime -= TRAFFIC_SAVING_TIME_1_SEC;
													if (tstMessageTime > 0) {
														tstMessage.setText(getResources().getString(R.string.traffic_saving_time_in) + " " + Helper.milisecondsToReadableTime(tstMessageTime));
													} else {

														if (alert != null && alert.isShowing()) {
															FileLog.Logd("MainActivity", "Traffic saving timer shut down");

															alert.dismiss();

															countdownTimer.cancel();

															pauseOrStopStreams();
															showTrafficSavingTimeFinalDialog();
														}
													}
												}
											});
										}
									}, 0,
					TRAFFIC_SAVING_TIME_1_SEC);

		}

		// The listener replaces the button's auto-dismiss handler after show(). The countdown
		// Timer is not cancelled here; its next tick sees the dialog gone and cancels itself.
		// timer is the delayed close from onPause, if one is pending.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTrafficSavingTime();
				showTstDialog = true;
				alert.dismiss();
				if (timer != null) {
					timer.cancel();
				}
			}
		});

	}

	/**
	 * Shown after playback was stopped for idleness. While it is up,
	 * trafficSavingTimeFinalDialogShown makes playStream return early. Exit finishes the activity;
	 * OK restarts the idle timer and resumes the last content.
	 */
	private void showTrafficSavingTimeFinalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.settings_item_traffic_saving_time);
		builder.setMessage(R.string.settings_item_traffic_saving_time_dialog_desc);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.ok), null);
		builder.setNegativeButton(getResources().getString(R.string.exit), null);
		final AlertDialog alert = builder.create();
		alert.show();

		trafficSavingTimeFinalDialogShown = true;

		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trafficSavingTimeFinalDialogShown = false;
				showTstDialog = true;
				alert.dismiss();
				finish();
			}
		});

		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trafficSavingTimeFinalDialogShown = false;
				// The budget is not refilled here. Ticks do nothing while the remainder stays at
				// or below zero, so counting resumes only once input refills it.
				initTrafficSavingTimeTimer();
				alert.dismiss();
				showTstDialog = true;
				playAgainLastContent();
			}
		});

	}

	/**
	 * Hides the live playbar, pauses or stops playback and blocks behind a single OK. OK restarts
	 * the idle timer and resumes. Unlike the final dialog, it does not set the flag that blocks
	 * playStream.
	 */
	public void showTrafficSavingTimeLauncherDialog() {
		hideFragment(FragmentType.Playbar);
		pauseOrStopStreams();
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.settings_item_traffic_saving_time);
		builder.setMessage(R.string.traffic_saving_time_text_launcher);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.ok), null);
		final AlertDialog alert = builder.create();
		alert.show();

		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initTrafficSavingTimeTimer();
				alert.dismiss();
				showTstDialog = true;
				playAgainLastContent();
			}
		});

	}

	/**
	 * Three outcomes under the activity's monitor. A close scheduled by a recent onPause is
	 * cancelled and nothing is re-initialised. A return from a browser intent only clears that
	 * flag. Otherwise allocators, business startup and the status-bar hider start again.
	 */
	@Override
	protected void onResume() {
		FileLog.Logd("MainActivity", "METHOD: onResume");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		synchronized (this) {
			FileLog.Logd("MainActivity", "Application resumed");


			super.onResume();
			if (timer != null) {
				timer.cancel();
				timer = null;
			} else if (!AppGlobal.fromBrowserIntent) {
				initializeAllocators();
				AppGlobal.businessController.onStartup();
				startStatusBarTimer();
			} else {
				AppGlobal.fromBrowserIntent = false;
			}
		}

		Helper.log("TVSTATE: onResume");

	}

    /**
     * Saves the VOD resume point first. Unless a login change is under way or isFireTV reports the
     * device feature, it schedules the whole app to close 300 ms later; on those devices pausing
     * keeps streams and session running.
     */
    @Override
    protected void onPause() {
        FileLog.Logd("MainActivity", "METHOD: onPause AppGlobal.fromBrowserIntent " + AppGlobal.fromBrowserIntent);

        if (currentVod != null) {
            continueWatching();
        }

        Helper.log("TVSTATE: onPause AppGlobal.changeUserLoginAtThisMoment " + AppGlobal.changeUserLoginAtThisMoment);
        // While a user login change is in progress, onPause doesn't schedule the app close.
        synchronized (this) {
            if(!AppGlobal.changeUserLoginAtThisMoment && !isFireTV()){
                scheduleAppClose();
            }
            super.onPause();
        }
        Helper.log("TVSTATE: onPause");

    }

    /**
     * Checks a vendor system feature through PackageManager.hasSystemFeature; the literal repeats
     * the constant field declared above.
     */
    public boolean isFireTV(){
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Replaces any pending close with one that fires after 300 ms on the Timer thread and moves
     * the work to the UI thread. If a PIN dialog is showing, streams and session are left alone;
     * otherwise streams stop, caches clear, settings save, the session closes and timers and
     * allocators are released. Both branches end in a direct onDestroy call.
     */
    private void scheduleAppClose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure is logged with its stack trace, and onDestroy is still
                        // called below.
                        try {
                            if (pinDialog != null && pinDialog.isShowing()) {
                                FileLog.Logd("MainActivity", "onPause pc pin in showing");
                            } else {
                                FileLog.Logd("MainActivity", "Application pausing...");
                                stopAllStreams();
                                PlayerController.cleanupCache();
                                AppGlobal.businessController.saveSettings();
                                AppGlobal.businessController.close();
                                try {
                                    if (appTimer != null) {
                                        appTimer.cancel();
                                        appTimer = null;
                                    }
                                } catch (Exception ex) {
                                }
                                stopStatusBarTimer();
                                uninitializeAllocators();
                            }
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            FileLog.Logd("MainActivity", "onPause exception %s\n%s", e.toString(), sw.toString());
                        }
                        try {
                            FileLog.Logd("MainActivity", "Application paused");
                        } catch (Exception ex) {
                        }

                        onDestroy();
                    }
                });
            }
        }, 300);
    }

    /**
     * Reached from the framework or directly from scheduleAppClose. Outside a login change it
     * stops streams, saves settings, closes the business session, frees allocators, stops the EPG
     * refresh, cancels provisioning and then kills the process.
     */
    @Override
    protected void onDestroy() {
        // Cancels the pending close first, so a destroy coming from the framework is not followed
        // by a second teardown from the timer.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ex) {
        }
        // While a user login change is in progress, the new activity carries the app on: this one
        // stops only its own streams and timers, and the session, the buffers and the process stay.
        if (AppGlobal.changeUserLoginAtThisMoment) {
            unregisterHDMIListener();
            stopAllStreams();
            stopStatusBarTimer();
            resetTrafficSavingTimeTimer();
            if (appTimer != null) {
                appTimer.cancel();
            }
            if (updateEPGHandler != null) {
                updateEPGHandler.removeCallbacksAndMessages(null);
            }
            super.onDestroy();
            return;
        }
        try {
            FileLog.Logd("MainActivity", "Application destroying...");
            unregisterHDMIListener();
            stopAllStreams();
            PlayerController.cleanupCache();
            AppGlobal.businessController.saveSettings();
            AppGlobal.businessController.close();
            stopStatusBarTimer();
            uninitializeAllocators();
            if (updateEPGHandler != null) {
                updateEPGHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            e.printStackTrace();
            FileLog.Logd("MainActivity", "onDestroy exception %s\n%s", e.toString(), sw.toString());
        }
        try {
            FileLog.Logd("MainActivity", "Application destroyed");
            resetTrafficSavingTimeTimer();
            BusinessController.cancelProvisioning();
        } catch (Exception ex) {
        }
        super.onDestroy();
        // Killing the process after super.onDestroy discards all static state, such as AppGlobal
        // and the allocators, so the next launch starts fresh.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
    BROADCASTS
     */

    @Override
    protected void onStart() {
        // Registers for the critical-data broadcast each time the activity becomes visible. The
        // receiver may already have removed itself after its first delivery.
        super.onStart();
        FileLog.Logd("MainActivity", "Application onStart");
        IntentFilter filter = new IntentFilter("com.cipfertv.player.CRITICAL_DATA_LOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mCriticalDataReceiver, filter);
        Helper.log("TVSTATE: onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileLog.Logd("MainActivity", "Application onStop");
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCriticalDataReceiver);
        } catch (Exception e) {
        }
        Helper.log("TVSTATE: onStop");
    }

    /**
     * Toggles live playback for the playbar and returns the new playing state. When it pauses,
     * isLivePausePlaybar is set before showFragment, so the live-pause bar appears. Resuming
     * clears afterChannelChange. An exception returns false without flipping isPlaying.
     */
    @Override
    public boolean liveStreamPlayPause() {
        try {
            if (isPlaying) {
                pause();
            } else {
                afterChannelChange = false;
                play();
            }
            isPlaying = !isPlaying;
            if (!isPlaying) {
                isLivePausePlaybar = true;
                showFragment(FragmentType.Playbar);
            }
            return isPlaying;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void startPlaybarHideTimer() {
        startPlaybarTimer();
    }

    @Override
    public void stopPlaybarHideTimer() {
        cleanupTimerPlaybar();
    }

    @Override
    public void refreshProgramInEPGCache(int channelId, long programId, int startDate, int duration, String title) {
        refreshProgramsEPGData(channelId, programId, startDate, duration, title);
    }

    /**
     * The query is stored first, because showFragment(EpgSearch) reads searchQueryEpgSearch to
     * fill the search box.
     */
    @Override
    public void showEpgSearchFragment(String searchQuery) {
        searchQueryEpgSearch = searchQuery;
        hideFragment(FragmentType.Epg);
        showFragment(FragmentType.EpgSearch);
    }


    /**
     * Hands an updated programme to both the EPG and Favorites grids, so their caches show the new
     * state. Either fragment may still be null before InitializeActivity has run.
     */
    public void refreshProgramsEPGData(int channelId, long programId, int startDate, int duration, String title) {
        if (epgBigFragment != null) {
            epgBigFragment.refreshProgramInCache(channelId, programId, startDate, duration, title);
        }
        if (favoritesBigFragment != null) {
            favoritesBigFragment.refreshProgramInCache(channelId, programId, startDate, duration, title);
        }
    }

    /**
     * Removes the PVR fragment so that the next showFragment(Pvr) builds a new one with fresh
     * data. Above API 23 commitNow removes it synchronously; older versions commit and then
     * execute pending transactions to the same effect.
     */
    public void refreshPvr() {
        if (pvrFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(pvrFragment);
            if (Build.VERSION.SDK_INT > 23) {
                fragmentTransaction.commitNow();
            } else {
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
            // The reference is cleared once the transaction above has removed the fragment.
            pvrFragment = null;
        }
    }

    /*
    DISPATCH KEY EVENTS
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key refills the idle budget and records activity first, so both the traffic-saving
        // countdown and the playbar auto-hide see it. The focused overlay handles the key before
        // the global switch. After the switch the key still reaches the framework's default
        // handling, unless the playbar consumed a digit.
        Helper.log("onKeyDown: " + keyCode);

        Helper.log("EVENTT: on key down: " + selectedFragment);

        resetTrafficSavingTime();

        AppGlobal.lastUserActivity = System.currentTimeMillis();

        if (selectedFragment != null && selectedFragment.onKeyDown(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
            // The numeric-pad minus key toggles captions on the live player.
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                toggleClosedCaptions(false);
                break;

            case KeyEvent.KEYCODE_LANGUAGE_SWITCH:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleAudioTrack();
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                increaseVolume();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                decreaseVolume();
                break;

            // Opens the playbar for the current mode only on the bare video. With another overlay
            // open it only closes the menu.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (selectedFragmentType != FragmentType.Playbar) {
                    hideFragment(FragmentType.Menu);
                    if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.Playbar);
                    } else if(playbackMode == PlaybackMode.Replay && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.PlaybarReplay);
                    } else if(playbackMode == PlaybackMode.OnDemand && selectedFragmentType == FragmentType.None){
                        showFragment(FragmentType.PlaybarReplay);
                    }
                }
                break;

            // Only live streams toggle here, and only on the bare video or a playbar. When it
            // pauses on the bare video, isLivePausePlaybar is set but nothing is shown until the
            // next playbar request.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped)) {
                    if (isPlaying) {
                        pause();
                    } else {
                        play();
                    }
                    isPlaying = !isPlaying;
                    if (!isPlaying) {
                        isLivePausePlaybar = true;
                        if (selectedFragmentType != FragmentType.None) showFragment(FragmentType.Playbar);
                    }
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                toggleAudioTrack();
                break;

            case KeyEvent.KEYCODE_CAPTIONS:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleClosedCaptions(false);
                }
                break;

            // Toggles the current channel's favourite state. On the bare video the stripped
            // playbar opens so the new state is visible.
            case KeyEvent.KEYCODE_BOOKMARK:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    toggleFavoriteChannel();
                    if (selectedFragment == null) {
                        showFragment(FragmentType.PlaybarStripped);
                    }
                }
                break;

            // menuPressed codes are listed at its declaration; 8 opens Settings.
            case KeyEvent.KEYCODE_SETTINGS:
                menuPressed(8);
                break;

            // Toggles the information bar for the current mode, but only when no other overlay, or
            // the same bar, has focus.
            case KeyEvent.KEYCODE_INFO:
                hideFragment(FragmentType.Menu);
                if (playbackMode == PlaybackMode.Live) {
                    if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                        toggleFragment(FragmentType.Playbar);
                    }
                } else if (playbackMode == PlaybackMode.Replay) {
                    if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarReplay) {
                        toggleFragment(FragmentType.PlaybarReplay);
                    }
                } else if (playbackMode == PlaybackMode.OnDemand && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarReplay)) {
                    toggleFragment(FragmentType.PlaybarReplay);
                }
                break;

            // At most one change per second. A press within 1000 ms of the last accepted change is
            // dropped; for example, changes at t=0 and t=1000 are accepted, but one at t=600 is
            // not.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        channelUp();
                        Helper.log("changing channel up");
                        lastChannelChanged = now;
                    }
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        channelDown();
                        Helper.log("changing channel down");
                        lastChannelChanged = now;
                    }
                }
                break;

            case KeyEvent.KEYCODE_PROG_RED:
                menuPressed(2);
                break;

            case KeyEvent.KEYCODE_PROG_GREEN:
                menuPressed(3);
                break;

            // Yellow opens VOD, except inside the EPG, where it moves focus to the VOD banners.
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (selectedFragmentType != FragmentType.Epg) {
                    menuPressed(4);
                } else {
                    epgBigFragment.moveFocusToVodBannersView();
                }
                break;

            // Blue toggles parental control without asking to resume the live stream.
            case KeyEvent.KEYCODE_PROG_BLUE:
                toggleParentalControl(false);
                break;

            // Same one-second limit as CHANNEL_UP, but only in live mode and not while the playbar
            // number pad is visible.
            case KeyEvent.KEYCODE_DPAD_UP:
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarStripped || selectedFragmentType == FragmentType.Playbar)) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        boolean continueChannelChange = true;
                        if (playbarFragment != null && playbarFragment.isNumpadVisible()) {
                            continueChannelChange = false;
                            Helper.log("skipping changing channel up: " + playbarFragment.isNumpadVisible());
                        }
                        if (continueChannelChange) {
                            channelUp();
                            Helper.log("changing channel up: " + playbarFragment.isNumpadVisible());
                            lastChannelChanged = now;
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(playbackMode == PlaybackMode.Live && (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.PlaybarStripped || selectedFragmentType == FragmentType.Playbar)) {
                    long now = System.currentTimeMillis();
                    if (now - lastChannelChanged >= 1000L) {
                        boolean continueChannelChange = true;
                        if (playbarFragment != null && playbarFragment.isNumpadVisible()) {
                            continueChannelChange = false;
                            Helper.log("skipping changing channel down: " + playbarFragment.isNumpadVisible());
                        }
                        if (continueChannelChange) {
                            channelDown();
                            Helper.log("changing channel down: " + playbarFragment.isNumpadVisible());
                            lastChannelChanged = now;
                        }
                    }
                }
                break;

            // Digits first make the full playbar visible and focused, then hand the same event to
            // it, so the first digit already starts channel-number entry.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                Helper.log("selectedFragmentType: " + selectedFragmentType);
                if (selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                    showFragment(FragmentType.Playbar);
                    Helper.log("selectedFragment: " + selectedFragment);
                    if (selectedFragment != null && selectedFragment.onKeyDown(keyCode, event)) {
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                toggleFragment(FragmentType.Menu);
                break;

            case KeyEvent.KEYCODE_DEL:
                if(playbarFragment != null) {
                    playbarFragment.clearChannelNumber();
                }
                break;

            // TAB returns to the previously played channel when no overlay other than the playbar
            // has focus.
            case KeyEvent.KEYCODE_TAB:
                if (selectedFragment == null || selectedFragment == playbarFragment) {
                    setPreviousChannel();
                }
                break;

            // Hides the channel list on the bare live video and persists that choice, updating the
            // playbar's channel-list indicator.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None) {
                    AppGlobal.businessController.isPlaybarChannelListVisible = false;
                    AppGlobal.businessController.saveSettings();
                    Helper.log("NAVLEFT button clicked");
                    ListView listViewChannels = findViewById(R.id.listViewChannelList);
                    listViewChannels.setVisibility(View.INVISIBLE);
                    channelListFromRemote = false;
                    playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                }
                break;

            // Opens the full-height channel list on the bare live video and persists that it is
            // visible. channelListFromRemote then lets BACK simply close it.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(playbackMode == PlaybackMode.Live && selectedFragmentType == FragmentType.None) {
                    AppGlobal.businessController.isPlaybarChannelListVisible = true;
                    AppGlobal.businessController.saveSettings();
                    Helper.log("NAVRIGHT button clicked");
                    showChannelList(currentChannel, true);
                    channelListFromRemote = true;
                    playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when a replay or VOD playbar closes or playback ends. It hides that bar and returns to
     * the screen recorded in previousFragmentType.
     */
    @Override
    public void openPreviousFragmentFromPlaybar() {
        hideFragment(FragmentType.PlaybarReplay);
        openPreviousFragment();
    }

    /**
     * PVR goes through menuPressed(3), so streams stop and the stack entry is pushed before focus
     * moves into its grid. VOD releases the on-demand player before the catalogue returns. A null
     * or unlisted type changes nothing.
     */
    private void openPreviousFragment(){
        Helper.log("previousFragmentType: " + previousFragmentType);
        if(previousFragmentType != null){
            if(previousFragmentType == FragmentType.Replay){
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Pvr){
                menuPressed(3);
                pvrFragment.moveFocusToEpgView();
            } else if(previousFragmentType == FragmentType.Epg){
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Vod){
                releasePlayer();
                showFragment(previousFragmentType);
            } else if(previousFragmentType == FragmentType.Favorites){
                showFragment(previousFragmentType);
            }
        }
    }

    /**
     * Key-up also counts as user activity for the idle budget and auto-hide timers, and the
     * focused overlay sees it first.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Helper.log("EVENTT: on key up: " + selectedFragment);

        resetTrafficSavingTime();

        AppGlobal.lastUserActivity = System.currentTimeMillis();

        if (selectedFragment != null && selectedFragment.onKeyUp(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void hideFragmentOnBackPressed() {
        onBackPressed();
    }

    /**
     * Speed changes act on the live/replay controller; vodSetPlaybackSpeed below is the on-demand
     * counterpart.
     */
    @Override
    public void setPlaybackSpeed(int speed) {
        if (playerController != null) {
            Helper.log("setPlaybackSpeed - normal: " + speed);
            playerController.setPlaybackSpeed(speed);
        }
    }

    @Override
    public void vodSetPlaybackSpeed(int speed) {
        if (videoPlayerController != null) {
            Helper.log("setPlaybackSpeed - vod: " + speed);
            videoPlayerController.setPlaybackSpeed(speed);
        }
    }

    /**
     * Removes any pending BACK handling and posts a new one with zero delay, so several BACK
     * events queued before the handler runs collapse into the last one.
     */
    @Override
    public void onBackPressed() {
        if (backPressedHandler == null)
            backPressedHandler = new Handler();

        backPressedHandler.removeCallbacksAndMessages(null);
        backPressedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedHandlerCounter = 0;
                Helper.log("selectedFragmentType: " + selectedFragmentType + "  selectedFragment: " + selectedFragment);
                // On the bare video BACK opens the browsing screen for the current mode: EPG or
                // Favorites for live, Replay for replay, and the catalogue for on-demand after the
                // player is released.
                if (selectedFragmentType == FragmentType.None) {
                    switch (playbackMode) {
                        case Live:
                            // A visible channel list is hidden first. The flag check below then
                            // decides whether the same press also opens the EPG.
                            if (channelListView.getVisibility() == View.VISIBLE)
                                channelListView.setVisibility(View.INVISIBLE);
                            // Example: the EPG closed at t=5000 and BACK came again at t=5600;
                            // 5000 + 1000 = 6000 is greater than 5600, so the exit dialog opens
                            // instead of the EPG.
                            if (channelListFromRemote)
                                channelListFromRemote = false;
                            else if ((epgCloseTime + 1000) > System.currentTimeMillis())
                                exitDialog();
                            else {
                                if (channelsType == ChannelsType.All)
                                    showFragment(FragmentType.Epg);
                                else
                                    showFragment(FragmentType.Favorites);
                            }
                            break;
                        case Replay:
                            showFragment(FragmentType.Replay);
                            break;
                        case OnDemand:
                            releasePlayer();
                            showFragment(FragmentType.Vod);
                            break;
                    }
                } else if (selectedFragment != null && !selectedFragment.onBackPressed()) {
                    // Reached only when the focused overlay's own onBackPressed returned false,
                    // that is, it did not consume BACK itself.
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                            hideFragment(selectedFragmentType);
                            break;
                        case EpgSearch:
                            hideFragment(selectedFragmentType);
                            showFragment(FragmentType.Epg);
                            break;
                        // Others is taken off the stack, and toggleFragment then hides its visible
                        // wrapper.
                        case Others:
                            popFromStack(selectedFragmentType);
                            toggleFragment(selectedFragmentType);
                            break;
                        // Closing Favorites restarts the previous channel only when no channel is
                        // current.
                        case Favorites:
                            toggleFragment(selectedFragmentType);
                            if (currentChannel == null)
                                playStream(previousChannel);
                            break;
                        // Records the close time for the double-BACK exit check above.
                        case Epg:
                        case Replay:
                            Helper.log("current tv channel: " + currentChannel + " prev: " + previousChannel);

                            epgCloseTime = System.currentTimeMillis();
                            toggleFragment(selectedFragmentType);
                            break;
                        // Opening PVR through menuPressed stopped all streams, so closing it
                        // restarts the current channel, or the previous one when none is current.
                        case Pvr:
                            epgCloseTime = System.currentTimeMillis();
                            popFromStack(selectedFragmentType);
                            toggleFragment(selectedFragmentType);
                            if (currentChannel != null)
                                playStream(currentChannel);
                            else if (currentChannel == null && previousChannel != null)
                                playStream(previousChannel);
                            break;
                        case Vod:
                            popFromStack(selectedFragmentType);
                            toggleFragment(selectedFragmentType);
                            if (currentChannel != null)
                                playStream(currentChannel);
                            else if (currentChannel == null && previousChannel != null)
                                playStream(previousChannel);
                            break;
                        // Closing the replay bar returns to where the content came from, chosen by
                        // playback mode.
                        case PlaybarReplay: {
                            hideFragment(selectedFragmentType);
                            switch (playbackMode) {
                                case Live:
                                    if (channelsType == ChannelsType.All)
                                        showFragment(FragmentType.Epg);
                                    else
                                        showFragment(FragmentType.Favorites);
                                    break;
                                case Replay:
                                    try {
                                        Helper.log("selectedFragmentType Replay");

                                        String type = replayPlaybarFragment.getType();

                                        Helper.log("selectedFragmentType Replay type " + type);
                                        // Recordings started from PVR return to PVR. Other
                                        // replays, and any failure reading the type, return to
                                        // Replay.
                                        if (type != null && type.equals("pvr")) {
                                            showFragment(FragmentType.Pvr);
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        Helper.logError("selectedFragmentType Replay: ", ex);
                                    }
                                    showFragment(FragmentType.Replay);
                                    break;
                                case OnDemand:
                                    releasePlayer();
                                    showFragment(FragmentType.Vod);
                                    break;
                            }
                            break;
                        }
                        // toggleFragment hides the visible screen and returns false, which resumes
                        // the content that menuPressed paused or stopped when the screen opened.
                        case Settings:
                        case About:
                        case Menu:
                            popFromStack(selectedFragmentType);
                            if (!toggleFragment(selectedFragmentType))
                                playAgainLastContent();
                            break;
                        // Remaining screens, such as Account, pop the top entry and reopen the one
                        // below it, or the view screen (menuPressed(1)) when the stack becomes
                        // empty.
                        default:
                            if (!fragmentStack.empty()) {
                                hideFragment(selectedFragmentType);
                                fragmentStack.pop();

                                if (fragmentStack.empty())
                                    menuPressed(1);
                                else
                                    showFragment(fragmentStack.peek());
                            }
                            break;
                    }
                }
            }
        }, 0);
    }

    /**
     * Resumes whatever the current mode last played. Live restarts the channel stream, while
     * replay and on-demand only unpause their controller.
     */
    private void playAgainLastContent() {
        if (playbackMode == PlaybackMode.Live) {
            if (currentChannel != null)
             playStream(currentChannel);
            else if (currentChannel == null && previousChannel != null)
                playStream(previousChannel);
        }
        else if (playbackMode == PlaybackMode.OnDemand) {
            if (videoPlayerController != null)
                videoPlayerController.play();
        } else if (playbackMode == PlaybackMode.Replay) {
            if (playerController != null)
                playerController.play();
        }
    }

    /**
     * Non-cancelable yes/no dialog. Yes finishes the activity, which then goes through the usual
     * pause and destroy teardown.
     */
    private void exitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle(getString(com.brametor.player.R.string.app_name));
        builder.setMessage(getString(com.brametor.R.string.exitAlert));
        builder.setPositiveButton(getString(com.brametor.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(getString(com.brametor.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Every touch refills the idle budget and marks activity. MainGestureFilter then gets first
     * chance, and a consumed gesture is not passed on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        resetTrafficSavingTime();
        AppGlobal.lastUserActivity = System.currentTimeMillis();

        if (gestureFilter != null && this.gestureFilter.onTouchEvent(me)) {
            return true;
        }

        return super.dispatchTouchEvent(me);
    }

    /**
     * Re-applies the fullscreen flags each time the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= 16)
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            else
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * May be called off the UI thread after EPG data changes, so the rebuild of both grids is
     * posted to it.
     */
    public void recreateFragments() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.log("EPG updated, re-creating EPG and Favorites fragments");

                if (epgBigFragment != null)
                    epgBigFragment.recreateFragment();

                if (favoritesBigFragment != null)
                    favoritesBigFragment.recreateFragment();
            }
        });
    }

    /**
     * Reloads both channel sets and rebuilds their adapters. The active set becomes the full list
     * without changing channelsType. It then replaces the EPG fragment with a new instance, unless
     * a PIN entry for the preview requested this update, in which case it stops after the list.
     */
    @Override
    public void channelListUpdated() {
        AppGlobal.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLog.Logd("MainActivity", "Channel list updated, updating GUI and re-creating EPG fragment");
                channelUrisAll = AppGlobal.businessController.getChannels();
                channelUrisFavorites = ChannelsDataAdapter.getActiveFavoriteChannels();
                channelUris = channelUrisAll;

                channelListAdapterAll = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisAll);
                channelListAdapterFavorites = new CustomListAdapter(MainActivity.this, R.layout.channel_list_item, channelUrisFavorites);

                channelListView = (ListView) findViewById(R.id.listViewChannelList);
                channelListView.setAdapter(channelListAdapterAll);
                channelListView.invalidate();

                if (forceChChangeInPip)
                    return;

                // re-create "EPG" fragment
                final LinearLayout hiddenFragments = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                if (hiddenFragments.getVisibility() == View.VISIBLE) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Epg);
                }

                FragmentManager fm = getSupportFragmentManager();

                try {
                    // The old fragment is closed and removed synchronously before the new one is
                    // added, so only one EpgBigFragment sits in the wrapper. Errors are swallowed,
                    // leaving epgBigFragment on the last assigned instance.
                    if (epgBigFragment != null) {
                        epgBigFragment.close();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(epgBigFragment);
                        if (Build.VERSION.SDK_INT > 23) {
                            ft.commitNow();
                        } else {
                            ft.commit();
                            fm.executePendingTransactions();
                        }
                    }

                    FragmentTransaction ft = fm.beginTransaction();
                    FileLog.Logd("MainActivity", "EPG fragment created");
                    epgBigFragment = new EpgBigFragment();
                    ft.add(R.id.wrapper_player_fragments, epgBigFragment);
                    if (Build.VERSION.SDK_INT > 23) {
                        ft.commitNow();
                    } else {
                        ft.commit();
                        fm.executePendingTransactions();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Selects a channel from a grid. Channels outside the active set count as missing. A
     * restricted channel is parked in currentChannelPCForce and the PIN dialog opens with grid
     * hiding requested; a correct PIN then plays it through processRealtimeParentalControl.
     * Otherwise the grids close and the stream starts when the channel has a URI.
     */
    @Override
    public void setChannelById(int channelId) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set channel %d", channelId);

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel != null && applyParentalControll(newChannel, null)) {
            currentChannelPCForce = newChannel;
            togglePC(null, true, true);
            return;
        }

        hideFragment(FragmentType.Epg);
        hideFragment(FragmentType.Favorites);
        hideFragment(FragmentType.EpgSearch);

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        playStream(newChannel);
    }

    /**
     * Number-pad tuning; repeating the current number does nothing. In Favorites mode the number
     * is accepted even outside the active list. With preview switching, input that is not from the
     * remote only previews. Otherwise the preview stops and the channel plays with a PIN prompt if
     * needed. Unknown numbers show a toast.
     */
    @Override
    public void setChannelByNumber(int number, boolean isFromRemoteControl) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set channel no %d (forced %d)", number, isFromRemoteControl?1:0);

        if (currentChannel != null && currentChannel.number == number)
            return;

        hideFragment(FragmentType.Epg);

        Channel newChannel = ChannelsDataAdapter.getByNumber(number);
        if (newChannel != null && (channelListContainsChannelId(newChannel.id) || channelsType == ChannelsType.Favorites)
                && newChannel.uri != null && newChannel.uri.length() > 0) {
            // show and starts playing "tooltip" stream before actual change
            if ((AppGlobal.businessController.channelSwitchType != 0) && !isFromRemoteControl && (currentChannel == null || currentChannel.id != newChannel.id)) {
                playPreviewStream(newChannel);
                // An open playbar is refreshed so it describes the newly selected channel.
                if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                    showFragment(FragmentType.Playbar);

                return;
            }

            stopPreviewStream();
            showPCDialog = true;
            playStream(newChannel);
            if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                showFragment(FragmentType.Playbar);
        } else {
            if ((selectedFragmentType == FragmentType.Playbar) || (selectedFragmentType == FragmentType.PlaybarStripped))
                showFragment(FragmentType.Playbar);

            Toast.makeText(this, "Channel " + number + " not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Previews a channel in the selected overlay's small surface. Asking for the channel already
     * playing full-screen, or for one outside the active set or without a URI, stops the preview
     * instead.
     */
    @Override
    public void setPreviewChannel(int channelId) {
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        FileLog.Logd("MainActivity", "Set preview channel %d", channelId);

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        if (currentChannel != null && currentChannel.id == newChannel.id)
            stopPreviewStream();
        else
            playPreviewStream(newChannel);
    }

    /**
     * Previews a finished programme as replay inside the overlay. Both replay and
     * picture-in-picture must be enabled, and a programme whose end time is not yet past stops the
     * preview.
     */
    @Override
    public void playPreviewProgram(int channelId, long programId) {
        if ((BusinessGlobal.replayEnabled == 0) || (BusinessGlobal.pipEnabled == 0)) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        // The tag is set before the checks, and the replay playbar later shows content according
        // to it.
        replayPlaybarTag = "replay";

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        Helper.log("playPreviewProgram channel: " + newChannel);

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        Program newProgram = ProgramDataAdapter.getExact(channelId, programId);

        Helper.log("playPreviewProgram program: " + newProgram);

        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis()))) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram play program: " + newProgram);

        playPreviewStream(newChannel, newProgram);
    }

    /**
     * Same as playPreviewProgram for a recording given as a Program. PVR and picture-in-picture
     * must both be enabled, and the replay bar will treat it as 'pvr'.
     */
    @Override
    public void playPvrPreviewProgram(Program newProgram) {
        if ((BusinessGlobal.pvrEnabled == 0) || (BusinessGlobal.pipEnabled == 0)) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        replayPlaybarTag = "pvr";

        Channel newChannel = ChannelsDataAdapter.get(newProgram.channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        Helper.log("playPreviewProgram channel: " + newChannel);

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram program: " + newProgram);

        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis()))) {
            stopPreviewStream();
            return;
        }

        Helper.log("playPreviewProgram play program: " + newProgram);

        playPreviewStream(newChannel, newProgram);
    }

    /**
     * Plays a finished recording full-screen. No PIN prompt is requested here; playStream still
     * withholds playback and shows the rating text when the programme is restricted.
     */
    @Override
    public void playPvrProgram(Program newProgram) {
        if (BusinessGlobal.pvrEnabled == 0) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }

        replayPlaybarTag = "pvr";

        hideFragment(FragmentType.Pvr);

        Channel newChannel = ChannelsDataAdapter.get(newProgram.channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis())))
            return;

        currentReplayProgram = newProgram;

        playStream(newChannel, newProgram, false);
    }

    /**
     * Plays a finished programme from the EPG as replay. The channel and programme are stored as
     * the pending parental-control target before the check, so a correct PIN replays exactly this
     * programme. Otherwise the grids close and playStream builds the dvr URI.
     */
    @Override
    public void playProgram(int channelId, long programId) {
        if (BusinessGlobal.replayEnabled == 0) {
            Toast.makeText(this, com.brametor.R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }

        replayPlaybarTag = "replay";

        Channel newChannel = ChannelsDataAdapter.get(channelId);
        if (newChannel != null && !channelListContainsChannelId(newChannel.id))
            newChannel = null;

        if (newChannel == null || newChannel.uri == null || newChannel.uri.length() <= 0)
            return;

        Program newProgram = ProgramDataAdapter.getExact(channelId, programId);
        if (newProgram == null || !newProgram.endTime.before(new Date(System.currentTimeMillis())))
            return;

        currentChannelPCForce = newChannel;
        currentReplayProgram = newProgram;
        currentReplayProgramPCForce = newProgram;
        if (applyParentalControll(newChannel, newProgram)) {
            togglePC(null, true, false);
            return;
        }

        hideFragment(FragmentType.Favorites);
        hideFragment(FragmentType.Epg);
        hideFragment(FragmentType.EpgSearch);

        playStream(newChannel, newProgram, false);
    }

    @Override
    public void setPreviousChannel() {
        FileLog.Logd("MainActivity", "Set previous channel");
        if (this.previousChannel != null) {
            playStream(this.previousChannel);
        }
    }

    @Override
    public void toggleFavoriteChannel() {
        FileLog.Logd("MainActivity", "Toggle favorite channel");
        if (this.currentChannel != null) {
            channelFav();
        }
    }

    /**
     * Adding and removal both wait for the server before changing isFavorite. If either call
     * fails, the local flag, the database and the playbar indicators keep their old state.
     */
    private void channelFav() {
        if (!this.currentChannel.isFavorite) {
            addChannelToFavorites();
        } else {
            removeChannelFromFavorites();
        }
    }

    /**
     * The like_live_add request runs on a plain background thread. Only a first result object with
     * success == 1 updates the flag; the database write, the playbar indicators and the Favorites
     * refresh are then posted to the UI thread. With favourites disabled a toast is shown instead.
     */
    private void addChannelToFavorites() {
        if (BusinessGlobal.favoritesEnabled == 1) {
            new Thread(new Runnable() {
                public void run() {
                    JsonClient client = new JsonClient();
                    Bundle bundle = new Bundle();
                    bundle.putInt("channel_id", currentChannel.id);

                    JSONArray result = client.read(JsonClient.ApiMethod.like_live_add, bundle);
                    Helper.log("addChannelToFavorites: " + result);
                    if (result != null && result.length() > 0) {
                        try {
                            if (result.getJSONObject(0).getInt("success") == 1) {
                                currentChannel.isFavorite = true;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsDataAdapter.updateFavorite(currentChannel.id, currentChannel.isFavorite);
                                        if (playbarFragment != null) {
                                            playbarFragment.changeNumpadFavoriteState(currentChannel.isFavorite);
                                        }
                                        if (playbarFragmentLivePause != null) {
                                            playbarFragmentLivePause.updateFAV(currentChannel.isFavorite);
                                        }
                                        if (favoritesBigFragment != null) {
                                            favoritesBigFragment.channelListUpdated();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of addChannelToFavorites using like_live_del and clearing the flag.
     */
    private void removeChannelFromFavorites() {
        if (BusinessGlobal.favoritesEnabled == 1) {
            new Thread(new Runnable() {
                public void run() {
                    JsonClient client = new JsonClient();
                    Bundle bundle = new Bundle();
                    bundle.putInt("channel_id", currentChannel.id);

                    JSONArray result = client.read(JsonClient.ApiMethod.like_live_del, bundle);
                    Helper.log("removeChannelFromFavorites: " + result);
                    if (result != null && result.length() > 0) {
                        try {
                            if (result.getJSONObject(0).getInt("success") == 1) {
                                currentChannel.isFavorite = false;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ChannelsDataAdapter.updateFavorite(currentChannel.id, currentChannel.isFavorite);
                                        if (playbarFragment != null) {
                                            playbarFragment.changeNumpadFavoriteState(currentChannel.isFavorite);
                                        }
                                        if (playbarFragmentLivePause != null) {
                                            playbarFragmentLivePause.updateFAV(currentChannel.isFavorite);
                                        }
                                        if (favoritesBigFragment != null) {
                                            favoritesBigFragment.channelListUpdated();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips the saved default between tracks 0 and 1 and persists it. It applies to the live
     * player only when at least two audio tracks are reported. Example: default 0 with tracks
     * [main, described] becomes 1 and selects the second track; with one track only the setting
     * and the DV indicator change.
     */
    @Override
    public void toggleAudioTrack() {
        FileLog.Logd("MainActivity", "Toggle audio track");
        AppGlobal.businessController.defaultAudioChannel = AppGlobal.businessController.defaultAudioChannel == 0 ? 1 : 0;
        AppGlobal.businessController.saveSettings();
        if (playerController != null && this.audioStreams != null && this.audioStreams.length > 1) {
            this.selectedAudioIndex = AppGlobal.businessController.defaultAudioChannel;
            playerController.selectAudioTrack(this.selectedAudioIndex);
        }
        if (playbarFragment != null) {
            playbarFragment.changeNumpadDVState((AppGlobal.businessController.defaultAudioChannel > 0));
        }
        updateTechnicalInformation();
    }

    /**
     * Flips the saved captions default between 0 and 1. With ret true it applies to the VOD
     * player; otherwise it applies to the live player and updates the playbar indicator. It only
     * applies when more than one subtitle entry is reported, and a new default of 0 requests track
     * -2 instead of 0.
     */
    @Override
    public void toggleClosedCaptions(boolean ret) {
        FileLog.Logd("MainActivity", "Toggle subtitle track");
        AppGlobal.businessController.defaultClosedCaptions = AppGlobal.businessController.defaultClosedCaptions == 0 ? 1 : 0;
        AppGlobal.businessController.saveSettings();
        if (ret) {
            if (videoPlayerController != null && this.subtitleStreams != null && this.subtitleStreams.length > 1) {
                this.selectedSubtitleIndex = AppGlobal.businessController.defaultClosedCaptions;
                if (this.selectedSubtitleIndex == 0) {
                    videoPlayerController.selectSubtitleTrack(-2);
                } else {
                    videoPlayerController.selectSubtitleTrack(this.selectedSubtitleIndex);
                }
            }
        } else {
            if (playerController != null && this.subtitleStreams != null && this.subtitleStreams.length > 1) {
                this.selectedSubtitleIndex = AppGlobal.businessController.defaultClosedCaptions;
                if (this.selectedSubtitleIndex == 0) {
                    playerController.selectSubtitleTrack(-2);
                } else {
                    playerController.selectSubtitleTrack(this.selectedSubtitleIndex);
                }
            }
            if (playbarFragment != null) {
                playbarFragment.changeNumpadCCState((AppGlobal.businessController.defaultClosedCaptions > 0));
            }
        }

        updateTechnicalInformation();
    }

    /**
     * Flips channelSwitchType between direct switching (0) and preview switching (1) and persists
     * it. Turning it off stops any preview and hides the playbar's small surface; turning it on
     * shows and clears that surface.
     */
    @Override
    public void togglePip() {
        if (BusinessGlobal.pipEnabled == 1) {
            AppGlobal.businessController.channelSwitchType = AppGlobal.businessController.channelSwitchType == 0 ? 1 : 0;
            AppGlobal.businessController.saveSettings();
            this.playbarFragment.changeNumpadPIPState((AppGlobal.businessController.channelSwitchType == 0 ? false : true));

            if (AppGlobal.businessController.channelSwitchType == 0) { //pip off
                stopPreviewStream();

                if (playbarFragment.getVideoSurface() != null) {
                    playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                }
            } else { //pip on
                if (playbarFragment.getVideoSurface() != null) {
                    playbarFragment.getVideoSurface().setVisibility(View.VISIBLE);
                    clearSurface(playbarFragment.getVideoSurface(), this.previewPlayerPlaybarSurfaceRect, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Persists the new channel-list visibility and shows the list above the playbar's info panel
     * or hides it.
     */
    @Override
    public void toggleChannelList() {
        AppGlobal.businessController.isPlaybarChannelListVisible = !AppGlobal.businessController.isPlaybarChannelListVisible;
        AppGlobal.businessController.saveSettings();

        if (AppGlobal.businessController.isPlaybarChannelListVisible) {
            showChannelList(this.currentChannel, false);
        } else {
            ListView lv = (ListView) findViewById(R.id.listViewChannelList);
            lv.setVisibility(View.INVISIBLE);
        }
        playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);

        Helper.log("isPlaybarChannelListVisible " + AppGlobal.businessController.isPlaybarChannelListVisible);
    }

    @Override
    public void toggleNumpad() {
        AppGlobal.businessController.isPlaybarNumpadVisible = !AppGlobal.businessController.isPlaybarNumpadVisible;
        AppGlobal.businessController.saveSettings();
    }

    /**
     * Opens the PIN dialog or re-locks, depending on the current state, without asking to resume
     * the live stream.
     */
    @Override
    public void toggleParentalControl(boolean status) {
        this.togglePC(null, status, false);
    }

    private void togglePC(final String quote, final boolean playLiveStreamAfter, final boolean applyRealTime) {
        this.togglePC(quote, playLiveStreamAfter, applyRealTime, false);
    }

    /**
     * With parental control on and currently lifted by a PIN, this re-locks at once: it clears the
     * lift and the entered PIN, rebuilds lists and re-checks the current stream, which may
     * withhold it. When control is not lifted it opens the PIN dialog. With control off it only
     * resets the indicators.
     */
    private void togglePC(final String quote, final boolean playLiveStreamAfter, final boolean applyRealTime, final boolean changePipAfter) {
        if (AppGlobal.businessController.applyParentalControl) {
            if (AppGlobal.businessController.parentalControlTemporaryDisabled > 0) {
                AppGlobal.businessController.parentalControlTemporaryDisabled = 0;
                AppGlobal.businessController.enteredParentalControlPassword = null;
                channelListUpdated();

                processRealtimeParentalControl();

                if (playbarFragment != null) {
                    playbarFragment.changeNumpadPCState(true);
                }
                if (playbarFragmentLivePause != null) {
                    playbarFragmentLivePause.updatePC(true);
                }
            } else {
                this.displayParentalControlDialog(quote, playLiveStreamAfter, applyRealTime, changePipAfter);
            }
        } else {
            if (playbarFragment != null) {
                playbarFragment.changeNumpadPCState(false);
            }
            if (playbarFragmentLivePause != null) {
                playbarFragmentLivePause.updatePC(false);
            }
        }
    }

    /**
     * While provisioning, a disabled EPG shows 'temporarily unavailable'; afterwards it shows 'not
     * allowed'. Otherwise the live playbar closes and EPG or Favorites opens, following
     * channelsType.
     */
    @Override
    public void showEpg() {
        if (BusinessController.isProvisioning() && BusinessGlobal.epgEnabled == 0) {
            Toast.makeText(this, R.string.action_temporary_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (BusinessGlobal.epgEnabled == 0) {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        hideFragment(FragmentType.Playbar);

        if (this.channelsType == ChannelsType.All) {
            showFragment(FragmentType.Epg);
        } else {
            showFragment(FragmentType.Favorites);
        }
    }

    @Override
    public void showMenu() {
        hideFragment(FragmentType.Playbar);
        toggleFragment(FragmentType.Menu);
    }

    @Override
    public void showPvr() {
        this.menuPressed(3);
    }

    @Override
    public void showVod() {
        this.menuPressed(4);
    }

    @Override
    public void showReplay() {
        this.menuPressed(2);
    }

    /** A screen closed with BACK takes its own entry off fragmentStack when that entry is on top. */
    private void popFromStack(FragmentType type) {
        if (!fragmentStack.empty() && fragmentStack.peek() == type)
            fragmentStack.pop();
    }

    /**
     * Saves VOD progress, then finishes and calls System.exit, which ends the process right after
     * finish is requested.
     */
    @Override
    public void quitApplication() {
        if (currentVod != null) {
            continueWatching();
        }
        finish();
        System.exit(0);
    }

    /**
     * channelUris becomes the favourites list object itself, so later favourite lists reach it
     * only through refreshFavoriteChannelUrlsList.
     */
    @Override
    public void switchChannelsTypeToFavorites() {
        Helper.log("switchChannelsTypeToFavorites");
        this.channelsType = ChannelsType.Favorites;
        this.channelUris = this.channelUrisFavorites;
    }

    @Override
    public void refreshFavoriteChannelUrlsList(ArrayList<Channel> list) {
        this.channelUrisFavorites = list;
        if (this.channelsType == ChannelsType.Favorites) {
            this.channelUris = this.channelUrisFavorites;
        }
    }

    @Override
    public void switchChannelsTypeToAll() {
        this.channelsType = ChannelsType.All;
        this.channelUris = this.channelUrisAll;
    }

    //0 - Favorites
    //1 - View
    //2 - Replay
    //3 - PVR
    //4 - VOD
    //5 - Others
    //6 - Account
    //7 - About
    //8 - Settings
    @Override
    public void menuPressed(int which) {
        // Feature flags are checked first: while provisioning a disabled entry shows 'temporarily
        // unavailable', otherwise 'not allowed'. Every overlay that could cover the target is then
        // hidden. Entries with a stack slot push it only when it is not already on top, so
        // repeated presses do not stack duplicates.
        Helper.log("menuPressed: " + this.selectedFragmentType);
        boolean headAllowed = true;
        switch (which) {
            case 0://Favorites
                headAllowed = BusinessGlobal.favoritesEnabled == 1;
                break;
            case 2://Replay
                headAllowed = BusinessGlobal.replayEnabled == 1;
                break;
            case 3://PVR
                headAllowed = BusinessGlobal.pvrEnabled == 1;
                break;
            case 4://VOD
                headAllowed = BusinessGlobal.vodEnabled == 1;
                break;
        }
        if (BusinessController.isProvisioning() && !headAllowed) {
            Toast.makeText(this, R.string.action_temporary_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!headAllowed) {
            Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }

        // Read before the menu is hidden, because Favorites opens only when the press came from a
        // visible menu.
        boolean menuVisible = wrapper_menu.getVisibility() == View.VISIBLE;
        hideFragment(FragmentType.Menu);

        if (this.selectedFragmentType != FragmentType.None) {
            hideFragment(this.selectedFragmentType);
        }

        hideFragment(FragmentType.Others);
        hideFragment(FragmentType.About);

        if (this.playbackMode == PlaybackMode.OnDemand) {
            hideFragment(FragmentType.Vod);
        }

        switch (which) {
            case 0://Favorites
                Helper.log("showing favorites fragment: " + this.selectedFragmentType);
                if (menuVisible) {
                    this.playbackMode = PlaybackMode.Live;
                    showFragment(FragmentType.Favorites);
                }
                break;
            // Returns to live viewing of all channels and clears the stack. From replay it
            // restarts the channel whose URI was last played live. In other modes it shows the
            // stripped playbar over the current channel, or restarts the last one when none is
            // current.
            case 1://View
                switchChannelsTypeToAll();
                if (this.playbackMode == PlaybackMode.Replay) {
                    this.playbackMode = PlaybackMode.Live;
                    this.fragmentStack.clear();
                    if (BusinessController.lastPlaybackUri != null) {
                        for (Channel c : this.channelUris) {
                            if (c.uri.equals(BusinessController.lastPlaybackUri)) {
                                playStream(c);
                                break;
                            }
                        }
                    }
                } else {
                    this.playbackMode = PlaybackMode.Live;
                    this.fragmentStack.clear();
                    if (this.currentChannel != null) {
                        showFragment(FragmentType.PlaybarStripped);
                    } else if (BusinessController.lastPlaybackUri != null) {
                        for (Channel c : this.channelUris) {
                            if (c.uri.equals(BusinessController.lastPlaybackUri)) {
                                playStream(c);
                                break;
                            }
                        }
                    }
                }
                break;
            case 2://Replay
                if (BusinessGlobal.replayEnabled == 1) {
                    showFragment(FragmentType.Replay);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            // Stops live and preview playback before the recordings screen opens; BACK from it
            // restarts the channel.
            case 3://PVR
                if (BusinessGlobal.pvrEnabled == 1) {
                    stopAllStreams();
                    if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Pvr) {
                        fragmentStack.push(FragmentType.Pvr);
                    }
                    showFragment(FragmentType.Pvr);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            // The mode becomes OnDemand before the catalogue shows, so BACK on the bare video
            // leads back to VOD.
            case 4://VOD
                if (BusinessGlobal.vodEnabled == 1) {
                    stopAllStreams();
                    this.playbackMode = PlaybackMode.OnDemand;
                    if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Vod) {
                        fragmentStack.push(FragmentType.Vod);
                    }
                    hideFragment(FragmentType.Others);
                    showFragment(FragmentType.Vod);
                } else {
                    Toast.makeText(this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                }
                break;
            case 5://Others
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Others) {
                    fragmentStack.push(FragmentType.Others);
                }
                showFragment(FragmentType.Others);
                break;
            // Account, About and Settings pause replay or VOD and stop live playback through
            // pauseOrStopStreams; closing Settings or About resumes it through
            // playAgainLastContent.
            case 6://Account
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Account) {
                    fragmentStack.push(FragmentType.Account);
                }
                showFragment(FragmentType.Account);
                break;
            case 7://About
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.About) {
                    fragmentStack.push(FragmentType.About);
                }
                showFragment(FragmentType.About);
                break;
            case 8://Settings
                pauseOrStopStreams();
                if (this.fragmentStack.empty() || this.fragmentStack.peek() != FragmentType.Settings) {
                    fragmentStack.push(FragmentType.Settings);
                }
                showFragment(FragmentType.Settings);
                break;
        }
    }

    /**
     * Replay and VOD can resume from where they were, so they are only paused. Live, or a mode
     * whose controller is missing, is stopped completely, including any preview.
     */
    private void pauseOrStopStreams() {
        if (playerController != null && this.playbackMode == PlaybackMode.Replay) {
            playerController.pause();
        } else if (videoPlayerController != null && this.playbackMode == PlaybackMode.OnDemand) {
            videoPlayerController.pause();
        } else {
            stopAllStreams();
        }
    }

    @Override
    public void reportIssue(String description) {
        AppGlobal.businessController.reportIssue(description, false);
    }

    @Override
    public List<VodCategory> getVodCategories() {
        List<VodCategory> categories = VodCategoryDataAdapter.getAllVodCategories();
        return categories;
    }

    @Override
    public List<Vod> getVodsByCategory(int type, int categoryId) {
        List<Vod> vods = null;
        vods = VodDataAdapter.getAllVodsForCategory(type);
        return vods;
    }

    @Override
    public List<VodSubCategory> getVodSubCategories(int parentId) {
        return VodSubCategoryDataAdapter.getAllVodSubCategoriesForCategory(parentId);
    }

    /**
     * Builds a VodUpdateHelper.Category of type sub_category whose id is the type argument and
     * whose parent is categoryId, and lets VodService return its titles.
     */
    @Override
    public List<Vod> getVodsBySubCategory(int type, int categoryId, int subCategoryId) {
        List<Vod> vods = null;
        VodUpdateHelper.Category category = new VodUpdateHelper.Category();
        category.setId(type);
        category.setParentId(categoryId);
        category.setType(VodUpdateHelper.Category.Type.sub_category);
        vods = VodService.getVodsForCategory(category);
        return vods;
    }

    @Override
    public List<VodSmartCategory> getVodSmartCategories() {
        return VodSmartCategoryDataAdapter.getAllVodSmartCategories();
    }

    /**
     * Builds a smart_category descriptor with categoryId as its id and lets VodService return its
     * titles.
     */
    @Override
    public List<Vod> getVodsBySmartCategory(int categoryId, int subCategoryId) {
        List<Vod> vods = null;
        VodUpdateHelper.Category category = new VodUpdateHelper.Category();
        category.setId(categoryId);
        category.setType(VodUpdateHelper.Category.Type.smart_category);
        vods = VodService.getVodsForCategory(category);
        return vods;
    }

    /**
     * Entry point from the catalogue or PVR. It makes the title current, clears replay state, tags
     * the playbar 'vod' and hides the source screen; from the catalogue it also stops live streams
     * and any earlier VOD. With a saved position it asks first: start zeroes the position,
     * continue keeps it for the seek at the first position update.
     */
    @Override
    public void playVod(Vod vod, int currentVodPlaytime, boolean fromPvrItem) {
        if (no_live_tv_image.getVisibility() == View.VISIBLE) {
            no_live_tv_image.setVisibility(View.INVISIBLE);
        }
        resetPlay = true;
        currentVod = vod;
        this.currentVodPlaytime = currentVodPlaytime;
        currentReplayProgram = null;
        currentReplayProgramPCForce = null;
        replayPlaybarTag = "vod";
        if (prevSurfaceView != null) {
            clearSurface(prevSurfaceView, previewPlayerPlaybarSurfaceRect, false);
        }
        if (fromPvrItem) {
            hideFragment(FragmentType.Pvr);
        } else {
            if (selectedFragmentType == FragmentType.Epg)
                hideFragment(selectedFragmentType);
            else
                hideFragment(FragmentType.Vod);
            stopAllStreams();
            releasePlayer();
        }
        if (currentVodPlaytime > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.continue_watching_dialog_title);
            builder.setMessage(R.string.continue_watching_dialog_text);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.continue_watching_continue_button_text),
                    null);
            builder.setNegativeButton(getResources().getString(R.string.continue_watching_dialog_start_button_text),
                    null);
            final AlertDialog alert = builder.create();
            alert.show();
            //override setOnClickListener to prevent closing dialog on button onClick
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.currentVodPlaytime = 0;
                    playVod(vod);
                    alert.dismiss();
                }
            });
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVod(vod);
                    alert.dismiss();
                }
            });
        } else {
            playVod(vod);
        }
    }

    /////////////////////////////////
    //         VOD ACTIONS         //
    /////////////////////////////////
    @Override
    public void toggleFavoriteVod(final String vodId, boolean action) {
        // action true removes the title from favourites (like_vod_del) and false adds it
        // (like_vod_add). Each request runs on its own thread. On success the toast, the favourite
        // buttons and a PVR data refresh follow, so isVodFav sees the change.
        Helper.log("toggleFavoriteVod: " + vodId + " -- " + action);
        if (action) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // perform api call
                    Bundle formData = new Bundle();
                    formData.putString("vod_id", vodId);
                    formData.putString("session", BusinessGlobal.sessionId);
                    formData.putString("uid", String.valueOf(BusinessGlobal.userId));
                    JsonClient client = new JsonClient();
                    JSONArray response = client.read(JsonClient.ApiMethod.like_vod_del, formData);
                    Helper.log("delete program recording response: " + response);
                    // check response
                    try {
                        if (response != null) {
                            // A null response, a success code other than 1 and any parse exception
                            // all show the failure toast.
                            int errCode = response.getJSONObject(0).getInt("success");
                            if (errCode == 1) { // 1 = OK
                                showSuccessToastForVoD();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // update favorite buttons
                                        if (vodsFragment != null) {
                                            vodsFragment.changeFavButtonText(false);
                                        }
                                        if (replayPlaybarFragment != null) {
                                            replayPlaybarFragment.changeFavButton(false);
                                        }
                                        // refresh pvr data
                                        refreshPvrData();
                                    }
                                });
                            } else {
                                showFailedToastforVoD();
                            }
                        } else {
                            showFailedToastforVoD();
                        }
                    } catch (Exception e) {
                        showFailedToastforVoD();
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() { // send request to web
                @Override
                public void run() {
                    Bundle formData = new Bundle();
                    formData.putString("vod_id", vodId);
                    formData.putString("session", BusinessGlobal.sessionId);
                    formData.putString("uid", String.valueOf(BusinessGlobal.userId));
                    JsonClient client = new JsonClient();
                    JSONArray response = client.read(JsonClient.ApiMethod.like_vod_add, formData);
                    // check response
                    if (response != null) {
                        Helper.log("like vod add " + vodId + " response: " + response.toString());
                        try {
                            int errCode = response.getJSONObject(0).getInt("success");
                            if (errCode == 1) { // 1 = OK
                                showSuccessToastAddForVoD();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // update favorite buttons
                                        if (vodsFragment != null) {
                                            vodsFragment.changeFavButtonText(true);
                                        }
                                        if (replayPlaybarFragment != null) {
                                            replayPlaybarFragment.changeFavButton(true);
                                        }
                                        // refresh pvr data
                                        refreshPvrData();
                                    }
                                });
                            } else {
                                showFailedToastAddFavVod();
                            }
                        } catch (Exception e) {
                            showFailedToastAddFavVod();
                        }
                    } else {
                        showFailedToastAddFavVod();
                    }
                }
            }).start();
        }
    }

    /**
     * All four toast helpers post to the UI thread, because they are called from the request
     * threads.
     */
    private void showSuccessToastForVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.deleting_video_on_demand_successful),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToastforVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.deleting_recorded_program_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSuccessToastAddForVoD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.adding_vod_to_fav_success),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToastAddFavVod() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.adding_vod_to_fav_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * play, pause, seekTo and getPosition act only on the live/replay controller. They do nothing,
     * or return 0, when it does not exist.
     */
    @Override
    public void play() {
        if (playerController != null) {
            playerController.play();
        }
    }

    @Override
    public void pause() {
        if (playerController != null) {
            playerController.pause();
        }
    }

    @Override
    public void seekTo(int time) {
        if (playerController != null) {
            playerController.seek(time);
        }
    }

    @Override
    public int getPosition() {
        if (playerController != null) {
            return playerController.getPosition();
        }
        return 0;
    }

    /**
     * Gesture codes: 1 and 2 change channel, 5 and 6 show and hide the menu, 7 opens the channel
     * list or replay bar, 8 hides the live playbar, 9 closes the channel list or opens
     * EPG/Favorites, 10 hides the EPG, and 11 and 12 change volume. False means the gesture does
     * not apply in the current state.
     */
    @Override
    public boolean onSwipe(int direction, boolean ignoreVisibility) {
        switch (direction) {
            case 1: {
                if (playbackMode != PlaybackMode.Live)
                    return false;

                // No channel swipe while another screen is open, while the playbar's story panel
                // shows or while the channel list is visible.
                if ((selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped && selectedFragmentType != FragmentType.None) || playbarFragment.isStoryWrapperVisible())
                    return false;

                if (channelListView == null || channelListView.getVisibility() == View.VISIBLE)
                    return false;

                // channel up
                channelUp();
            }
            break;

            case 2: {
                if (playbackMode != PlaybackMode.Live)
                    return false;

                if ((selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped && selectedFragmentType != FragmentType.None) || playbarFragment.isStoryWrapperVisible())
                    return false;

                if (channelListView == null || channelListView.getVisibility() == View.VISIBLE)
                    return false;

                // channel down
                channelDown();
            }
            break;

            // show menu
            case 5: {
                if (selectedFragmentType == FragmentType.Account
                        || selectedFragmentType == FragmentType.Epg
                        || selectedFragmentType == FragmentType.EpgSearch
                        || selectedFragmentType == FragmentType.Vod
                        || selectedFragmentType == FragmentType.Pvr
                        || selectedFragmentType == FragmentType.Favorites
                        || selectedFragmentType == FragmentType.Replay)
                    return false;
                // The menu stays closed when the story panel is visible, or visibility is ignored,
                // and the channel list is visible or missing.
                if ((ignoreVisibility || playbarFragment.isStoryWrapperVisible())
                        && (channelListView == null || channelListView.getVisibility() == View.VISIBLE)) {
                    return false;
                }
                showFragment(FragmentType.Menu);
            }
            break;

            // hide menu
            case 6: {
                if ((ignoreVisibility || playbarFragment.isStoryWrapperVisible())
                        && (channelListView == null || channelListView.getVisibility() == View.VISIBLE)) {
                    return false;
                }
                hideFragment(FragmentType.Menu);
            }
            break;

            // channel list / replay playbar
            case 7: {
                // In live mode this closes EPG or search in favour of the playbar, or otherwise
                // opens the channel list, full height on the bare video and shortened above an
                // open playbar. In replay mode it opens the replay bar.
                if (playbackMode == PlaybackMode.Live) {
                    if (selectedFragmentType == FragmentType.Epg || selectedFragmentType == FragmentType.EpgSearch) {
                        hideFragment(selectedFragmentType);
                        showFragment(FragmentType.Playbar);
                    } else {
                        AppGlobal.businessController.isPlaybarChannelListVisible = true;
                        AppGlobal.businessController.saveSettings();
                        if (selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) {
                            showChannelList(currentChannel, false);
                        } else {
                            showChannelList(currentChannel, true);
                        }
                        channelListFromRemote = true;
                        playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                    }
                } else if (playbackMode == PlaybackMode.Replay) {
                    hideFragment(FragmentType.Menu);
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                        case Epg:
                        case None:
                        case PlaybarReplay: {
                            if (selectedFragmentType != FragmentType.PlaybarReplay && selectedFragmentType != FragmentType.None) {
                                hideFragment(selectedFragmentType);
                            }
                            showFragment(FragmentType.PlaybarReplay);
                        }
                        break;
                        default:
                            return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // hide playbar
            case 8: {
                if (!ignoreVisibility && playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Playbar);
                } else {
                    return false;
                }
            }
            break;

            // hide channel list or show epg / favorites
            case 9: {
                if (playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    switch (selectedFragmentType) {
                        case Playbar:
                        case PlaybarStripped:
                        case Favorites:
                        case Epg:
                        case None: {
                            // A visible channel list is closed first and the gesture ends there,
                            // so only a second swipe opens EPG or Favorites.
                            if (((selectedFragmentType == FragmentType.None || selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped) && channelListView.getVisibility() == View.VISIBLE)) {
                                AppGlobal.businessController.isPlaybarChannelListVisible = false;
                                AppGlobal.businessController.saveSettings();
                                channelListView.setVisibility(View.INVISIBLE);
                                channelListFromRemote = false;
                                playbarFragment.changeNumpadCHState(AppGlobal.businessController.isPlaybarChannelListVisible);
                                return true;
                            }

                            if (selectedFragmentType != FragmentType.Epg && selectedFragmentType != FragmentType.None) {
                                hideFragment(selectedFragmentType);
                            }

                            if (channelsType == ChannelsType.All) {
                                showFragment(FragmentType.Epg);
                            } else {
                                showFragment(FragmentType.Favorites);
                            }
                        }
                        break;
                        default:
                            return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // hide epg
            case 10: {
                if (playbackMode == PlaybackMode.Live) {
                    hideFragment(FragmentType.Menu);
                    hideFragment(FragmentType.Epg);
                } else {
                    return false;
                }
            }
            break;

            // volume up
            case 11: {
                // Volume swipes work over the bare video and the playbars, but not while the
                // live-pause bar is in use.
                if (selectedFragmentType == FragmentType.Playbar
                        || selectedFragmentType == FragmentType.PlaybarStripped
                        || selectedFragmentType == FragmentType.PlaybarReplay
                        || selectedFragmentType == FragmentType.None) {
                    if (!isLivePausePlaybar) {
                        increaseVolume();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            break;

            // volume down
            case 12: {
                if (selectedFragmentType == FragmentType.Playbar
                        || selectedFragmentType == FragmentType.PlaybarStripped
                        || selectedFragmentType == FragmentType.PlaybarReplay
                        || selectedFragmentType == FragmentType.None) {
                    if (!isLivePausePlaybar) {
                        decreaseVolume();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /////////////////////////////////
    //          EPG ACTION         //
    /////////////////////////////////
    @Override
    public void onItemSelected(Channel channel, Program program) {
        // Grid callbacks go to whichever grid is active: Favorites when it is the selected screen,
        // otherwise the main EPG. Exceptions are swallowed.
        Helper.log("MainActivity onItemSelected");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemSelected(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemSelected(channel, program);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemSelected(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment == null) return;
        pvrFragment.onItemSelected(item, subItem);
    }

    @Override
    public void onNothingSelected() {
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onNothingSelected();
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onNothingSelected();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPvrInfoClick() {
        if (pvrFragment != null)
            pvrFragment.onPvrInfoClick();
    }

    @Override
    public void onEpgInfoClick(String fragmentId) {
        if (fragmentId.equals("favorites")) {
            if (favoritesBigFragment != null)
                favoritesBigFragment.onEpgInfoClick(fragmentId);
        } else {
            if (epgBigFragment != null)
                epgBigFragment.onEpgInfoClick(fragmentId);
        }
    }

    @Override
    public void onItemClick(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment != null)
            pvrFragment.onItemClick(item, subItem);
    }

    @Override
    public void onItemDoubleClick(PvrItem item, PvrSubItem subItem) {
        if (pvrFragment != null)
            pvrFragment.onItemDoubleClick(item, subItem);
    }

    @Override
    public void onItemClick(Channel channel, Program program) {
        Helper.log("MainActivity onItemClick");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemClick(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemClick(channel, program);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemDoubleClick(Channel channel, Program program) {
        Helper.log("MainActivity onItemDoubleClick");
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                favoritesBigFragment.onItemDoubleClick(channel, program);
            } else {
                if (epgBigFragment == null) return;
                epgBigFragment.onItemDoubleClick(channel, program);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A long press toggles recording. A programme that is not recorded becomes scheduled, and a
     * recorded or scheduled one becomes not recorded. The state is read fresh from the database by
     * id and channel.
     */
    @Override
    public void onItemLongClick(EpgView epgView, View program, Channel channel, Program _program) {
        try {
            if (selectedFragmentType == FragmentType.Favorites) {
                if (favoritesBigFragment == null) return;
                if (BusinessGlobal.pvrEnabled != 0) {
                    if (_program != null) {
                        Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                        Helper.log("Program from db:" + program1);
                        if (program1.recording == Program.NOT_RECORDED) {
                            Helper.log("program.recording == Program.NOT_RECORDED");
                            favoritesBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                        } else if (program1.recording == Program.RECORDED) {
                            Helper.log("program.recording == Program.RECORDED");
                            favoritesBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        } else if (program1.recording == Program.SCHEDULED) {
                            Helper.log("program.recording == Program.SCHEDULED");
                            favoritesBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                if (epgBigFragment == null) return;
                if (BusinessGlobal.pvrEnabled != 0) {
                    if (_program != null) {
                        Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                        Helper.log("Program from db:" + program1);
                        if (program1.recording == Program.NOT_RECORDED) {
                            Helper.log("program.recording == Program.NOT_RECORDED");
                            epgBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                        } else if (program1.recording == Program.RECORDED) {
                            Helper.log("program.recording == Program.RECORDED");
                            epgBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        } else if (program1.recording == Program.SCHEDULED) {
                            Helper.log("program.recording == Program.SCHEDULED");
                            epgBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same recording toggle for the EPG search results.
     */
    @Override
    public void onItemLongClickSearch(EpgSearchView epgView, View program, Channel channel, Program _program) {
        try {
            if (epgSearchBigFragment == null) return;
            if (BusinessGlobal.pvrEnabled != 0) {
                if (_program != null) {
                    Program program1 = ProgramDataAdapter.getProgram(_program.id, _program.channelId);
                    Helper.log("Program from db:" + program1);
                    if (program1.recording == Program.NOT_RECORDED) {
                        Helper.log("program.recording == Program.NOT_RECORDED");
                        epgSearchBigFragment.changeProgramState(Program.SCHEDULED, program, program1);
                    } else if (program1.recording == Program.RECORDED) {
                        Helper.log("program.recording == Program.RECORDED");
                        epgSearchBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                    } else if (program1.recording == Program.SCHEDULED) {
                        Helper.log("program.recording == Program.SCHEDULED");
                        epgSearchBigFragment.changeProgramState(Program.NOT_RECORDED, program, program1);
                    }
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
        }
    }
	
    /**
     * The three VOD navigation callbacks below forward to the catalogue fragment and do nothing
     * while it is closed.
     */
    @Override
    public void showMainFragment()
    {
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
	
    /**
     * The settings fragment stores the value, and the business controller then copies what the
     * fragment's getter reports, as hours and as milliseconds via Helper.hours. The raw value is
     * also saved to the settings table. Nothing happens while Settings is closed.
     */
    @Override
	public void setTrafficSavingTime(int value)
    {
    	if (this.settingsFragment != null)
    	{
	    	this.settingsFragment.setTrafficSavingTime(value);
	    	this.settingsFragment.refreshData();
	        AppGlobal.businessController.trafficSavingTime = this.settingsFragment.getTrafficSavingTime();
	        AppGlobal.businessController.trafficSavingTimeMilis = Helper.hours(this.settingsFragment.getTrafficSavingTime());
	        SettingDataAdapter.save("setting_traffic_saving_time", value);
	
	        Helper.log("SETTING_TRAFFIC_SAVING_TIME: " + SettingDataAdapter.get("setting_traffic_saving_time") + " -- " + AppGlobal.businessController.trafficSavingTime);
    	}
    }
    
    /**
     * Same flow for the second traffic-saving value, without a milliseconds copy.
     */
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

    /**
     * These setters only update the open settings fragment. The business controller takes the
     * values when Settings closes, in hideFragment.
     */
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
     * Live entry point. When live TV is disabled it shows the no-live-TV image and stops
     * everything instead; only the first such call opens the menu.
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
	
    /**
     * Central start routine for live and replay. It builds the URI, returns early when the same
     * channel and programme already play, retires the old controller and decides parental control.
     * It then starts the new controller, or withholds it with the rating text and optionally a PIN
     * dialog. Finally it shows the matching playbar and records the channel as last played.
     */
    private void playStream(Channel channel, Program program, boolean backup)
    {
    	// Nothing may start while the idle-shutdown dialog is up; its OK button resumes playback.
    	if (this.trafficSavingTimeFinalDialogShown) { return; }

    	Helper.log("playStream: channel: " + channel);
    	Helper.log("playStream: program: " + program);
    	FileLog.Logd("MainActivity", "playStream: channel: " + channel);
    	FileLog.Logd("MainActivity", "playStream: program: " + program);
        if (channel == null) return;
        
        // Seeded only while still null; the duplicate check below updates it afterwards.
        if(old_program == null)
        	old_program = program;

        // Any VOD player is released first, so only one player draws on the full-screen surface.
        this.releasePlayer();
 
        this.isPlaying = true;
        this.isLivePausePlaybar = false;
        this.afterChannelChange = true;
        
        // Resizes the main surface to full screen and clears it to half-transparent black,
        // removing the previous picture.
        MainActivity.this.clearSurface(this.prevSurfaceView, this.playerSurfaceRect, false);
        
        if (this.prevSurfaceView != null)
        {
	        this.prevSurfaceView.setVisibility(View.INVISIBLE);
	        this.prevSurfaceView.setVisibility(View.VISIBLE);
        }
    	
		final String channelUri;
		if (program != null)
    	{
    		// Replay addresses the channel's PVR server from pvrUrls, or from the backup map when
    		// retrying, and falls back to the live URI when no entry exists.
    		String pvrUrl = backup ? this.getPvrBackupUrl(channel) : this.getPvrUrl(channel);
    		Long startTime = program.startTime.getTime();
    		Long endTime = program.endTime.getTime();

    	    // times with as many digits as the current millisecond clock are sent in seconds
    	    int length = String.valueOf(System.currentTimeMillis()).length();
    	    
    		// Example: with a 13-digit clock, a start of 1700000000000 ms is sent as 1700000000,
    		// giving dvr/1700000000-1700003600 for a one-hour programme. Values of another length
    		// are sent unchanged.
    		channelUri = String.format("%s?mac=%s&userId=%d&sessionId=%s&channelId=%d",
	    									Uri.resolve(pvrUrl, String.format("dvr/%d-%d",
	    									startTime.toString().length() == length ? program.startTime.getTime() / 1000 : startTime,
	    									endTime.toString().length() == length ? program.endTime.getTime() / 1000 : endTime)),
	    							   BusinessGlobal.getExistingMac(), BusinessGlobal.userId, BusinessGlobal.sessionId, channel.id);
    		
    		// resetPlay makes the replay bar reload its data the next time it is shown.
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
    				// Returns when the same programme (both null for live) plays on the same
    				// channel with an identical URI. A null current channel throws into the empty
    				// catch, and the start continues.
    				if(old_program == program && currentChannel.id == channel.id &&  playerController.getUri().equals(channelUri)){
    					return;
    				}
    				else
    					if(old_program != program){
    						old_program = program;
    					}
    			} catch (Exception e) {}
    	
        Helper.log("channelUri: " + channelUri);
        
        // The old controller is only flagged to stop, not joined, and its channel becomes
        // previousChannel for TAB and the fallbacks.
        if (playerController != null) 
        {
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

        // Stream lists are reset under the activity's monitor, the one UpdateStreams and the
        // statistics callback also hold, so they do not overwrite them halfway.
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

        if (playerController == null) 
        {        
            boolean applyParentalControl;
            Program chan_prog = program;
            String parentalControlMsg = null;
            
            // Control applies when it is enabled and the entered PIN is missing or wrong. The
            // channel rating is checked first; only when it does not trigger is the programme's
            // age rating used, and for live that is the programme airing now.
            if (AppGlobal.businessController.applyParentalControl && 
            		(AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword)))
            {
            	
                // Example: with limit 13, a channel rated 14 gives 'Parental Control TV-14'. With
                // limit 3, a channel rated 5 gives 'Parental Control TV-5'. A rating of 0 never
                // triggers on the channel.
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
                    	chan_prog = ProgramDataAdapter.get(channel.id, System.currentTimeMillis() / 1000L);
                    }
                    
                    if (chan_prog != null)
                    {
                        if (chan_prog.ratingAge > 0 && chan_prog.ratingAge >= AppGlobal.businessController.parentalControlRating)
                        {
                            applyParentalControl = true;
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


            if (channelUri == null || channelUri.trim().isEmpty()) 
            {
                Toast.makeText(MainActivity.this, getString(R.string.player_error_no_media), Toast.LENGTH_SHORT).show();
            	this.hideFragment(FragmentType.Menu);
            	
                FragmentType ft = this.selectedFragmentType;
                if (playbackMode == PlaybackMode.Live)
                {
                	this.hideFragment(FragmentType.PlaybarReplay);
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

            // Live and replay both render into the single full-screen surfaceView.
            this.prevSurfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
            final SurfaceView sv = this.prevSurfaceView;

            playerController = new PlayerController(MainActivity.this, sv, playerSurfaceRect, channelUri);
            Helper.log("AppGlobal.businessController.defaultVideoBandwidth: " + AppGlobal.businessController.defaultVideoBandwidth);
            // Settings defaults are applied first, then the channel's own audio and subtitle
            // choices.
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
                    // The first error on the primary URI retries once with backup URIs. An error
                    // on the backup shows the message in a message box.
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
                            // While the live-pause bar is in use, the progress goes there, even
                            // when max is 0.
                            if (isLivePausePlaybar)
                            {
                                playbarFragmentLivePause.updateProgress(position, max);
                            }
                            else
                            {
                                if (max <= 0) return;
                                if (replayPlaybarFragment != null)
                                {
                                    replayPlaybarFragment.updateProgress(position, max);
                                    int substrTimeTiming = 3600;
                                    // Position and max are formatted as h:mm:ss seconds; for
                                    // example 3725 gives 1:02:05. When the two strings match on a
                                    // 'replay', playNextProgram continues with the next programme.
                                    int old_H = position / substrTimeTiming;
                                    int old_M = (position % substrTimeTiming) / 60;
                                    int old_S = position % 60;
                                    String old_time = String.format("%d:%02d:%02d", old_H, old_M, old_S);
                                    int total_H = max / substrTimeTiming ;
                                    int total_M = (max % substrTimeTiming) / 60;
                                    int total_S = max % 60;
                                    String total_time = String.format("%d:%02d:%02d", total_H, total_M, total_S);
                                    replayPlaybarFragment.updateTime(old_time, total_time);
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

            sv.setZOrderOnTop(false);
            sv.setZOrderMediaOverlay(false);
            
            FileLog.Logd("MainActivity", "playstream applyParentalControl: " + goParentalControl);
            // Restricted: the controller is created but not started, so only the rating text
            // shows. A PIN dialog opens only when showPCDialog was requested and none is showing,
            // with the channel parked for processRealtimeParentalControl.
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

                // Unrestricted: a still-open PIN dialog is cancelled and the controller starts.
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
            
            // Afterwards the menu closes and the matching playbar shows. Live keeps an open
            // playbar or opens the stripped one, and replay uses the replay bar.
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

            this.currentChannel = channel;
            AppGlobal.businessController.lastPlaybackUri = channel.uri;
            AppGlobal.businessController.saveSettings();

            MainActivity.this.showFragment(ft);

        }
    }

    /**
     * Same rating rules as playStream, without messages. It is true when control is on, the
     * correct PIN has not been entered, and the channel rating or, failing that, the given or
     * currently airing programme's age rating reaches the limit. A rating of 0 never restricts.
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

    /**
     * Called when a replay reaches its end. A next programme that has already ended is replayed,
     * after a PIN prompt when restricted; one still running, or none at all, switches to the live
     * channel.
     */
    private void playNextProgram(Channel chan, Program prog) {
        if (BusinessGlobal.replayEnabled == 0) {
            Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        Program next = ProgramDataAdapter.getNextProgram(prog);
        if (next == null) {
            playStream(chan, null, false);
        } else if (next.endTime.getTime() < System.currentTimeMillis()) {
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

    /**
     * Stops and joins the main controller, so its thread has finished before returning. The
     * channel moves to previousChannel and currentChannel becomes null. Stream info resets under
     * the monitor, and any VOD player is released too.
     */
    private void stopStream() {
        if (playerController != null) {
            try {
                playerController.running = false;
                playerController.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            playerController = null;
            previousChannel = currentChannel;
            currentChannel = null;
        }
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

    /**
     * Live-channel preview; when live TV is disabled it only shows the no-live-TV image.
     */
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

    /**
     * Starts the picture-in-picture player in the selected overlay's small surface (playbar,
     * EPG/Replay, PVR or Favorites). Re-previewing the same live channel does nothing; otherwise
     * the old preview is flagged to stop. Video track -3 and audio and subtitle tracks -2 are
     * requested. A restricted preview is created but not started, and a PIN dialog opens with a
     * preview restart requested.
     */
    private void playPreviewStream(Channel chan, Program program) {
        if (BusinessGlobal.pipEnabled == 0) {
            Toast.makeText(MainActivity.this, R.string.action_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        FileLog.Logd("MainActivity", "Play preview channel %d, %s", chan.id, chan.uri);
        Helper.log("Play preview channel " + chan + " , program "+program);
        // A programme preview always restarts, even on the same channel, because its dvr range may
        // differ.
        if (previewPlayerController != null && previewChannel.id == chan.id && program == null) {
            FileLog.Logd("MainActivity", "Preview channel %s is playing already", chan.uri);
            Helper.log("Preview channel "+chan.uri+" is playing already");
            return;
        }
        if (previewPlayerController != null) {
            previewPlayerController.running = false;
            previewPlayerController = null;
        }
        if (previewPlayerController == null) {
            String strParentalControll = "";
            boolean parentalControll = false;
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
            // Each host has its own cached rect, taken from the surface's layout position on first
            // use and reused later.
            if (this.selectedFragmentType == FragmentType.Playbar || this.selectedFragmentType == FragmentType.PlaybarStripped) {
                surface = playbarFragment.getVideoSurface();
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

            // No preview when the selected screen has no preview surface, for example Menu or VOD;
            // the old preview has already been flagged to stop.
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
                if (String.valueOf(start).length() == txtLength) {
                    startTime = program.startTime.getTime() / 1000;
                }
                long endTime = end;
                if (String.valueOf(end).length() == txtLength) {
                    endTime = program.endTime.getTime() / 1000;
                }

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
                // changePipAfter true makes a correct PIN restart this preview rather than the
                // full-screen stream.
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

    /**
     * Per-channel replay server from pvrUrls, falling back to the channel's live URI;
     * getPvrBackupUrl does the same with the backup map.
     */
    private String getPvrUrl(Channel chan) {
        String uri = chan.uri;
        String pvrUrl = AppGlobal.businessController.pvrUrls.get(chan.id);
        if (pvrUrl != null) {
            uri = pvrUrl;
        }

        return uri;
    }

    private String getPvrBackupUrl(Channel chan) {
        String uri = chan.uri;

        String pvrUrl = AppGlobal.businessController.pvrBackupsUrls.get(chan.id);
        if (pvrUrl != null) {
            uri = pvrUrl;
        }

        return uri;
    }

    /**
     * Stops and joins the preview player, then clears the selected screen's small surface at its
     * cached rect. Big screens get the almost transparent clear and the playbar the
     * half-transparent one.
     */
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
        stopPreviewStream();
        stopStream();
    }

    /**
     * Runs once per process; an existing small allocator means the TS buffers are already set up.
     * The budget is half the large memory class.
     */
    private void initializeAllocators() {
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

        // Below 21483520 bytes, the TS pool gets half of the budget minus 512000 and there is no
        // temp pool. Above 53708800, the TS pool gets 20971520 and the temp pool the budget minus
        // 42455040 when that is at most 20971520. Otherwise the pool is 10485760. Example: a 256
        // MB class gives 134217728; the 91762688 remainder exceeds the cap, so 20 buffers of
        // 1024*1024 are made.
        int initSize = 10485760;
        int tempSize = 20971520;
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

        // The Java TS parser is used, and the packet pool is sized as computed above.
        TsGlobal.useNativeParser = false;
        TsGlobal.initialize(initSize);

        if (tempSize > 0) {
            tempAllocator = new PacketBufferAllocator(1024 * 1024, tempSize / (1024 * 1024));
            FileLog.Logd("MainActivity", "Created temp allocator: buffers %d, size %d", tempAllocator.BufferCount(), tempAllocator.BufferSize());
        }
    }

    private void uninitializeAllocators() {
        TsGlobal.uninitialize();
        try {
            if (tempAllocator != null) {
                tempAllocator.clear();
            }
        } catch (Exception ex) {
        }
        tempAllocator = null;
    }

    /**
     * Index in the active list of the previewed channel when preview switching is on, otherwise of
     * the playing channel. A channel not in the list yields channelUris.size(), and no channel
     * yields 0.
     */
    private int getCurrentChannelIndex() {
        Channel ch = previewChannel;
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

    /**
     * Decides by the wrapper's visibility: visible means hide and return false, hidden means show
     * and return true. EpgSearch, Account and None have no wrapper here, so they return false and
     * change nothing.
     */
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

    /**
     * Auto-hide for the live playbar. The task fires 15 s after scheduling and then polls every
     * 100 ms until 15 s have passed since the last input, so each key or touch postpones the hide.
     * Cancelling only sets a flag, which is checked after the wait.
     */
    public void startPlaybarTimer() {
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The playbar stays while its story panel is showing.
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

    /**
     * Shows one overlay and makes it the focused one. Leaving VOD for anything but the menu or
     * replay bar first saves the resume point. EPG-based screens fall back to None and restart
     * live playback when the EPG is off or has zero days. On-demand fragments are committed
     * synchronously before use. Exceptions show a toast and leave selectedFragmentType unchanged.
     */
    private void showFragment(FragmentType fragment) {
        Helper.log("FRAGMENT SHOW: " + fragment);

        if (fragment != FragmentType.Menu && fragment != FragmentType.PlaybarReplay && currentVod != null) {
            continueWatching();
        }

        try {
            FragmentManager fragmentManager;
            FragmentTransaction transaction;
            switch (fragment) {
                case None:
                    break;
                case Menu:
                    // The menu does not slide over EPG search, although selectedFragmentType still
                    // becomes Menu below.
                    if (selectedFragment == epgSearchBigFragment
                        && selectedFragmentType == FragmentType.EpgSearch) {
                        break;
                    }
                    LinearLayout wrapperMenu = (LinearLayout) findViewById(R.id.wrapper_menu);
                    if (wrapperMenu.getVisibility() != View.VISIBLE) {
                        Animations.showFromBottom(this, wrapperMenu);
                    }
                    selectedFragment = menuFragment;
                    FileLog.Logd("MainActivity", "Set selected fragment to menu");
                    break;
                case Epg:
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                    } else {
                        previousFragmentType = fragment;
                        LinearLayout wrapperPlayerFragments = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                        // Setup runs only when the wrapper was hidden, so re-showing a visible EPG
                        // keeps its scroll and focus; the user guide check runs either way.
                        if (wrapperPlayerFragments.getVisibility() != View.VISIBLE) {
                            Helper.log("EPGGG: showing : " + epgBigFragment);
                            wrapperPlayerFragments.setVisibility(View.VISIBLE);
                            if (epgBigFragment.getVideoSurface() != null) {
                                epgBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                // Without a running preview, the small surface is cleared to
                                // almost transparent black at the EPG's cached size.
                                if (previewPlayerController == null) {
                                    clearSurface(epgBigFragment.getVideoSurface(), previewPlayerEpgSurfaceRect, true);
                                }
                            }
                            if (currentChannel != null) {
                                Helper.log("EPGGG: setCurrentChannel MAin Ac");
                                epgBigFragment.setCurrentChannel(currentChannel.id);
                            }
                            epgBigFragment.hidePCText();
                            epgBigFragment.setEpgTime();
                            epgBigFragment.setSearchText("");
                            epgBigFragment.scrollToPrevReplayPosition(false);
                            selectedFragment = epgBigFragment;
                            FileLog.Logd("MainActivity", "Set selected fragment to EPG");
                        }

                        epgBigFragment.showUserGuideDialog();
                    }
                    break;
                case EpgSearch:
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                        selectedFragment = null;
                    } else {
                        if (epgSearchBigFragment == null) {
                            fragmentManager = getSupportFragmentManager();
                            transaction = fragmentManager.beginTransaction();
                            epgSearchBigFragment = new EpgSearchBigFragment();
                            transaction.add(R.id.wrapper_epg_search, epgSearchBigFragment, "epgSearch");
                            if (android.os.Build.VERSION.SDK_INT > 23) {
                                transaction.commitNow();
                            } else {
                                transaction.commit();
                                fragmentManager.executePendingTransactions();
                            }
                        }
                        ((LinearLayout) findViewById(R.id.wrapper_epg_search)).setVisibility(View.VISIBLE);
                        selectedFragment = epgSearchBigFragment;
                        epgSearchBigFragment.setSearchText(searchQueryEpgSearch);
                    }
                    break;
                case Favorites:
                    if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0 || BusinessGlobal.favoritesEnabled == 0) {
                        if (BusinessGlobal.epgEnabled == 0 || BusinessGlobal.favoritesEnabled == 0) {
                            Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                        }
                        fragment = FragmentType.None;
                        if (currentChannel != null) {
                            playStream(currentChannel);
                        } else if (currentChannel == null && previousChannel != null) {
                            playStream(previousChannel);
                        }
                    }else {
                        previousFragmentType = fragment;
                        ((LinearLayout) findViewById(R.id.wrapper_player_fragments_fav)).setVisibility(View.VISIBLE);
                        if (favoritesBigFragment.getVideoSurface() != null) {
                            favoritesBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                            if (previewPlayerController == null) {
                                clearSurface(favoritesBigFragment.getVideoSurface(), previewPlayerFavoritesSurfaceRect, true);
                            }
                        }
                        // Favorites centres on the current channel when it is a favourite,
                        // otherwise on the first favourite. Nothing is set when no channel plays.
                        if (currentChannel != null) {
                            if (currentChannel.isFavorite) {
                                favoritesBigFragment.setCurrentChannel(currentChannel.id);
                            } else if (channelUrisFavorites != null && !channelUrisFavorites.isEmpty()) {
                                favoritesBigFragment.setCurrentChannel(channelUrisFavorites.get(0).id);
                            }
                        }
                        favoritesBigFragment.hidePCText();
                        favoritesBigFragment.setFavTime();
                        selectedFragment = favoritesBigFragment;
                        FileLog.Logd("MainActivity", "Set selected fragment to Fav");
                    }
                    break;
                case Replay:

                        if (getEpgDurationInDays() == 0 || BusinessGlobal.epgEnabled == 0) {
                            if (BusinessGlobal.epgEnabled == 0) {
                                Toast.makeText(this, getString(R.string.action_not_allowed), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
                            }
                            fragment = FragmentType.None;
                            if (currentChannel != null) {
                                playStream(currentChannel);
                            } else if (currentChannel == null && previousChannel != null) {
                                playStream(previousChannel);
                            }
                        } else {
                            this.previousFragmentType = fragment;
                            ((LinearLayout) findViewById(R.id.wrapper_player_fragments)).setVisibility(View.VISIBLE);
                            if (epgBigFragment.getVideoSurface() != null) {
                                epgBigFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                if (previewPlayerController == null) {
                                    clearSurface(epgBigFragment.getVideoSurface(), previewPlayerEpgSurfaceRect, true);
                                }
                            }
                            if (currentChannel != null) {
                                epgBigFragment.setCurrentChannelReplay(currentChannel.id);
                            }
                            epgBigFragment.hidePCText();
                            epgBigFragment.scrollToPrevReplayPosition(true);
                            selectedFragment = epgBigFragment;

                            FileLog.Logd("MainActivity", "Set selected fragment to EPG");
                        }

                    break;
                case Playbar:
                case PlaybarStripped:
                    // A paused live stream shows the live-pause bar instead of the normal playbar,
                    // and the auto-hide timer is not started.
                    if (isLivePausePlaybar) {
                        Helper.log("live pause: show live pause playbar");
                        hideFragment(FragmentType.Playbar);
                        ((LinearLayout) findViewById(R.id.wrapper_playbar_live_pause)).setVisibility(View.VISIBLE);
                        selectedFragment = playbarFragmentLivePause;
                        break;
                    }
                    LinearLayout wrapperPlaybar = (LinearLayout) findViewById(R.id.wrapper_playbar);
                    Helper.log("live pause: show live playbar");
                    wrapperPlaybar.setVisibility(View.VISIBLE);

                    // With preview switching, the bar describes the previewed channel, the one
                    // being browsed to.
                    Channel cur = currentChannel;
                    if (AppGlobal.businessController.channelSwitchType > 0 && (previewChannel != null)) {
                        cur = previewChannel;
                    }

                    boolean channList = false;
                    boolean showNumber = false;
                    if (fragment == FragmentType.Playbar) {
                        channList = AppGlobal.businessController.isPlaybarChannelListVisible;
                        showNumber = AppGlobal.businessController.isPlaybarNumpadVisible;
                    }

                    // The small preview surface is visible only with preview switching, and then
                    // only while a preview runs or the full playbar is requested.
                    if (playbarFragment != null && playbarFragment.getVideoSurface() != null) {
                        if (AppGlobal.businessController.channelSwitchType > 0) {
                            if (previewPlayerController != null || fragment == FragmentType.Playbar) {
                                playbarFragment.getVideoSurface().setVisibility(View.VISIBLE);
                                if (previewPlayerController == null) {
                                    clearSurface(playbarFragment.getVideoSurface(), previewPlayerPlaybarSurfaceRect, false);
                                }
                            } else {
                                playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                            }
                        } else {
                            playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                        }
                    }

                    if (channList) {
                        showChannelList(cur, false);
                    } else {
                        ((ListView) findViewById(R.id.listViewChannelList)).setVisibility(View.INVISIBLE);
                    }

                    String timeDuration = "";
                    String moreRating = "";
                    String channelNumber = "";
                    String channelName = "";
                    String currentEventName = "";
                    String currentEventDescription = "";
                    String nextEventStart = "";
                    String nextEventName = "";
                    boolean isFavouriteChannel = false;

                    if (cur != null) {

                        // Example: channel number 7 shows as 0007. The next programme is the one
                        // airing at the current one's end. Its start is formatted with kk:mm,
                        // where the hour runs 1 to 24, so midnight shows as 24:00.
                        channelNumber = String.format("%04d", cur.number);
                        channelName = cur.name;
                        isFavouriteChannel = cur.isFavorite;

                        Program currentEvent = ProgramDataAdapter.get(cur.id, System.currentTimeMillis() / 1000L);
                        if (currentEvent != null) {
                            currentEventName = currentEvent.name;
                            currentEventDescription = currentEvent.description;

                            if (currentEvent.rating != null && !currentEvent.rating.isEmpty()) {
                                moreRating = currentEvent.rating;
                            }

                            if (currentEvent.startTime != null && currentEvent.endTime != null) {
                                // Duration in whole minutes, with fractions dropped; for example
                                // 5,430,000 ms shows 90.
                                timeDuration = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(currentEvent.endTime.getTime() - currentEvent.startTime.getTime()));
                            }

                            Program nextEvent = ProgramDataAdapter.get(cur.id, currentEvent.endTime.getTime() / 1000L);
                            if (nextEvent != null) {
                                nextEventName = nextEvent.name;
                                SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
                                sdf.setTimeZone(TimeZone.getDefault());
                                nextEventStart = sdf.format(nextEvent.startTime);
                            }
                        }
                    }

                    playbarFragment.populatePlaybar(timeDuration, moreRating, channelNumber, channelName, currentEventName, currentEventDescription,
                            nextEventStart, nextEventName, isFavouriteChannel, AppGlobal.businessController.defaultAudioChannel > 0,
                            AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.channelSwitchType > 0,
                            channList, showNumber, AppGlobal.businessController.applyParentalControl &&
                                    AppGlobal.businessController.parentalControlTemporaryDisabled == 0, channelsType == ChannelsType.Favorites, isPlaying);

                    selectedFragment = playbarFragment;

                    FileLog.Logd("MainActivity", "Set selected fragment to playbar");

                    // Zeroing the activity time lets the auto-hide timer hide the bar exactly 15 s
                    // from now unless input arrives.
                    AppGlobal.lastUserActivity = 0;

                    startPlaybarTimer();

                    if (afterChannelChange) {
                        afterChannelChange = false;
                    }
                    break;
                case Vod:
                    this.previousFragmentType = fragment;
                    if (vodsFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        vodsFragment = new VodsFragment();
                        transaction.add(R.id.wrapper_other, vodsFragment, "vod");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);
                    selectedFragment = vodsFragment;
                    break;
                case Pvr:

                    Helper.log("SHOW PVR FRAGMENT " + pvrFragment) ;

                    this.previousFragmentType = fragment;
                    if (pvrFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        pvrFragment = new PvrBigFragment();
                        transaction.add(R.id.wrapper_pvr, pvrFragment, "pvr");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    if (pvrFragment.getVideoSurface() != null) {
                        pvrFragment.getVideoSurface().setVisibility(View.VISIBLE);
                        if (previewPlayerController == null) {
                            clearSurface(pvrFragment.getVideoSurface(), previewPlayerPVRSurfaceRect, true);
                        }
                    }
                    pvrFragment.hidePCText();
                    pvrFragment.setEpgTime();
                    ((LinearLayout) findViewById(R.id.wrapper_pvr)).setVisibility(View.VISIBLE);
                    selectedFragment = pvrFragment;
                    break;

                case PlaybarReplay:

                    hideFragment(FragmentType.Playbar);

                    ((LinearLayout) findViewById(R.id.wrapper_playbar_pvr)).setVisibility(View.VISIBLE);

                    Channel cur05 = currentChannel;
                    if (AppGlobal.businessController.channelSwitchType > 0 && (previewChannel != null)) {
                        cur05 = previewChannel;
                    }

                    ((ListView) findViewById(R.id.listViewChannelList)).setVisibility(View.INVISIBLE);

                    // resetPlay is set only by new replay or VOD starts, so only then is the bar
                    // refilled; plain re-shows keep its state. The last flag passes whether
                    // currentReplayProgram.recording equals 2, or for VOD whether the title is a
                    // favourite.
                    if (resetPlay) {

                        replayPlaybarFragment.setData(cur05, currentReplayProgram, currentVod, replayPlaybarTag);
                        if (!replayPlaybarTag.equals("vod")) {
                            replayPlaybarFragment.populatePlaybar(AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.defaultAudioChannel > 0,
                                    AppGlobal.businessController.applyParentalControl && AppGlobal.businessController.parentalControlTemporaryDisabled == 0,
                                    currentReplayProgram.recording == 2);
                        } else {
                            Integer vodId = currentVod.vodId;
                            replayPlaybarFragment.populatePlaybar(AppGlobal.businessController.defaultClosedCaptions > 0, AppGlobal.businessController.defaultAudioChannel > 0,
                                    AppGlobal.businessController.applyParentalControl && AppGlobal.businessController.parentalControlTemporaryDisabled == 0,
                                    isVodFav(String.valueOf(vodId)));
                        }

                        replayPlaybarFragment.resetPlayButton();
                        resetPlay = false;
                    }
                    replayPlaybarFragment.hideStoryDialog();
                    selectedFragment = replayPlaybarFragment;

                    FileLog.Logd("MainActivity", "Set selected fragment to playbar");

                    // The replay bar's idle timer is restarted with zero activity time, so it
                    // hides after 15 quiet seconds.
                    cleanupTimerPvrPlaybar();
                    AppGlobal.lastUserActivity = 0;
                    initPvrTimer();

                    break;
                case Others:
                    if (othersFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        othersFragment = new OthersFragment();
                        transaction.add(R.id.wrapper_others_fragment, othersFragment, "others");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_others_fragment)).setVisibility(View.VISIBLE);
                    selectedFragment = othersFragment;
                    break;
                case Account:
                    if (accountFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        accountFragment = new AccountFragment();
                        transaction.add(R.id.wrapper_account, accountFragment, "account");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_account)).setVisibility(View.VISIBLE);
                    selectedFragment = accountFragment;
                    break;
                case About:

                    if (aboutFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        aboutFragment = new AboutFragment();
                        transaction.add(R.id.wrapper_other, aboutFragment, "about");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);

                    selectedFragment = aboutFragment;
                    break;
                case Settings:
                    if (settingsFragment == null) {
                        fragmentManager = getSupportFragmentManager();
                        transaction = fragmentManager.beginTransaction();
                        settingsFragment = new SettingsFragment();
                        transaction.add(R.id.wrapper_other, settingsFragment, "settings");
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            transaction.commitNow();
                        } else {
                            transaction.commit();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                    settingsFragment.setTrafficSavingTime(AppGlobal.businessController.trafficSavingTime);
                    settingsFragment.setTrafficSavingTimeLC(AppGlobal.businessController.trafficSavingTimeLC);
                    settingsFragment.setDisplayTechnicalInfo(AppGlobal.businessController.displayTechnicalInfo);
                    settingsFragment.setShowParentalControlProgram(AppGlobal.businessController.applyParentalControl);
                    settingsFragment.setParentalControlPassword(AppGlobal.businessController.parentalControlPassword);
                    settingsFragment.setEnteredParentalControlPassword(AppGlobal.businessController.enteredParentalControlPassword);
                    // Map the stored rating to its position in the settings list
                    int pR = 0;
                    // Example: a stored rating of 13 becomes list position 2. Any value not
                    // listed, such as 0, maps to position 0.
                    switch (AppGlobal.businessController.parentalControlRating) {
                        case 7:
                            pR = 1;
                            break;
                        case 13:
                            pR = 2;
                            break;
                        case 14:
                            pR = 3;
                            break;
                        case 18:
                            pR = 4;
                            break;
                    }
                    settingsFragment.setParentalControlRating(pR);
                    settingsFragment.setDefaultAudioChannel(AppGlobal.businessController.defaultAudioChannel);
                    settingsFragment.setClosedCaptions(AppGlobal.businessController.defaultClosedCaptions != 0);
                    settingsFragment.setChannelSwitch(AppGlobal.businessController.channelSwitchType);
                    settingsFragment.setRecordingType(AppGlobal.businessController.recprdingType);
                    // Map the stored bandwidth to its position in the settings list
                    int bw1 = 1;
                    // Example: 2500000 becomes position 2 and 800000 position 3. An unknown value
                    // keeps position 1, the same as -4.
                    switch (AppGlobal.businessController.defaultVideoBandwidth) {
                        case -1:
                            bw1 = 0;
                            break;
                        case -3:
                            bw1 = 4;
                            break;
                        case 2500000:
                            bw1 = 2;
                            break;
                        case 800000:
                            bw1 = 3;
                            break;
                        case -4:
                            bw1 = 1;
                            break;
                    }
                    settingsFragment.setDefaultVideoBandwidth(bw1);
                    settingsFragment.refreshData();
                    ((LinearLayout) findViewById(R.id.wrapper_other)).setVisibility(View.VISIBLE);
                    selectedFragment = settingsFragment;
                    break;

            }
            selectedFragmentType = fragment;
            Helper.log("selected fragment type = "+fragment);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Hides one overlay, then works out focus from what is still visible. Settings, About, VOD,
	 * Others and Account also remove their fragment, and Settings copies its values into the
	 * business controller on the way out. The type resets to None only when it was the selected
	 * one; the first visible wrapper in a fixed order then takes focus.
	 */
	private void hideFragment(FragmentType fragment) {
        FragmentType oldFragmentType = fragment;
        Helper.log("FRAGMENT HIDE: " + fragment);
        FragmentManager acFragmentManager;
        FragmentTransaction acFragmentTransaction;

        switch (fragment) {
            case Menu:
                LinearLayout menuFragment = (LinearLayout) findViewById(R.id.wrapper_menu);
                if (menuFragment.getVisibility() == View.VISIBLE) {
                    Animations.hideToBottom(MainActivity.this, menuFragment);
                }
                FileLog.Logd("MainActivity", "Reset selected fragment (closing menu)");
                break;
            case Account:
                if (accountFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(accountFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    accountFragment = null;
                }

                LinearLayout accountFragmentPlaceholder = (LinearLayout) findViewById(R.id.wrapper_account);
                accountFragmentPlaceholder.setVisibility(View.INVISIBLE);
                break;
            case Settings:
                if (settingsFragment != null) {
                    AppGlobal.businessController.trafficSavingTime = settingsFragment.getTrafficSavingTime();
                    AppGlobal.businessController.trafficSavingTimeLC = settingsFragment.getTrafficSavingTimeLC();
                    AppGlobal.businessController.trafficSavingTimeMilis = Helper.hours(settingsFragment.getTrafficSavingTime());
                    AppGlobal.businessController.displayTechnicalInfo = settingsFragment.getDisplayTechnicalInfo();
                    if (AppGlobal.businessController.displayTechnicalInfo) {
                        showTechnicalInfo();
                    }
                    else {
                        hideTechnicalInfo();
                    }

                    // Example: list position 3 stores rating 14, and position 0 or an unknown
                    // position stores 0.
                    int ratingValue = 0;
                    switch (settingsFragment.getParentalControlRating()) {
                        case 1: ratingValue = 7;  break;
                        case 2: ratingValue = 13; break;
                        case 3: ratingValue = 14; break;
                        case 4: ratingValue = 18; break;
                    }
                    // refresh is true when the on/off switch or the rating limit changed. Only
                    // then are the channel lists and the EPG rebuilt, after the fragment is
                    // removed.
                    boolean refresh = !(AppGlobal.businessController.applyParentalControl == settingsFragment.getShowParentalControlProgram()
                            && AppGlobal.businessController.parentalControlRating == ratingValue );
                    AppGlobal.businessController.applyParentalControl = settingsFragment.getShowParentalControlProgram();
                    AppGlobal.businessController.parentalControlRating = ratingValue;
                    AppGlobal.businessController.defaultAudioChannel = settingsFragment.getDefaultAudioChannel();
                    AppGlobal.businessController.defaultClosedCaptions = settingsFragment.getClosedCaptions() ? 1 : 0;
                    AppGlobal.businessController.channelSwitchType = settingsFragment.getChannelSwitch();
                    AppGlobal.businessController.recprdingType = settingsFragment.getRecordingType();
                    // Inverse of the mapping used when Settings opens; for example position 2
                    // stores 2500000 and position 3 stores 800000.
                    switch (settingsFragment.getDefaultVideoBandwidth()) {
                        case 0: AppGlobal.businessController.defaultVideoBandwidth = -1; break;
                        case 1: AppGlobal.businessController.defaultVideoBandwidth = -4; break;
                        case 2: AppGlobal.businessController.defaultVideoBandwidth = 2500000; break;
                        case 3: AppGlobal.businessController.defaultVideoBandwidth = 800000; break;
                        case 4: AppGlobal.businessController.defaultVideoBandwidth = -3; break;
                    }

                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(settingsFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    settingsFragment = null;
                    if (refresh) {
                        channelListUpdated();
                    }
                }

                LinearLayout otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Favorites:
                LinearLayout wrapperFrgsFav = (LinearLayout) findViewById(R.id.wrapper_player_fragments_fav);
                stopPreviewStream();
                if (favoritesBigFragment != null && favoritesBigFragment.getVideoSurface() != null)
                    favoritesBigFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                wrapperFrgsFav.setVisibility(View.INVISIBLE);
                FileLog.Logd("MainActivity", "Reset selected fragment (closing Fav)");
                break;
            case About:
                if (aboutFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(aboutFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    aboutFragment = null;
                }

                otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Vod:
                if (vodsFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(vodsFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    vodsFragment = null;
                }
                otherFragments = (LinearLayout) findViewById(R.id.wrapper_other);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case Pvr:
                this.stopPreviewStream();
                if (pvrFragment != null && pvrFragment.getVideoSurface() != null)
                    pvrFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                otherFragments = (LinearLayout) findViewById(R.id.wrapper_pvr);
                otherFragments.setVisibility(View.INVISIBLE);
                break;
            case PlaybarReplay:
                this.channelListView.setVisibility(View.INVISIBLE);
                this.channelListView.invalidate();
                findViewById(R.id.surfaceView).invalidate();
                LinearLayout pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar_pvr);
                stopPreviewStream();
                pbFragment.setVisibility(View.INVISIBLE);

                // The replay bar gives up focus only when it was the selected screen.
                oldFragmentType = selectedFragmentType == FragmentType.PlaybarReplay ? selectedFragmentType : oldFragmentType;
                FileLog.Logd("MainActivity", "Reset selected fragment (closing playbar)");
                cleanupTimerPvrPlaybar();
            	break;
            case Playbar:
            case PlaybarStripped:
                this.channelListView.setVisibility(View.INVISIBLE);
                this.channelListView.invalidate();
                findViewById(R.id.surfaceView).invalidate();
                pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar);
                stopPreviewStream();
                if (playbarFragment != null && playbarFragment.getVideoSurface() != null)
                    playbarFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                pbFragment.setVisibility(View.INVISIBLE);

                // Both playbar kinds give up focus only when one of them was selected, and the
                // live-pause bar is hidden along with them.
                if (selectedFragmentType == FragmentType.Playbar || selectedFragmentType == FragmentType.PlaybarStripped)
                    oldFragmentType = selectedFragmentType;
                FileLog.Logd("MainActivity", "Reset selected fragment (closing playbar)");
                wrapperFrgsFav = (LinearLayout) findViewById(R.id.wrapper_playbar_live_pause);
                wrapperFrgsFav.setVisibility(View.INVISIBLE);
                cleanupTimerPlaybar();
                break;
            case Others:
                if (othersFragment != null) {
                    acFragmentManager = getSupportFragmentManager();
                    acFragmentTransaction = acFragmentManager.beginTransaction();
                    acFragmentTransaction.remove(othersFragment);
                    if (android.os.Build.VERSION.SDK_INT > 23)
                        acFragmentTransaction.commitNow();
                    else {
                        acFragmentTransaction.commit();
                        acFragmentManager.executePendingTransactions();
                    }

                    othersFragment = null;
                }

                LinearLayout othersFragmentsPlaceholder = (LinearLayout) findViewById(R.id.wrapper_others_fragment);
                othersFragmentsPlaceholder.setVisibility(View.INVISIBLE);
                break;
            case Replay:
            case Epg:
                LinearLayout wrapperFrgs = (LinearLayout) findViewById(R.id.wrapper_player_fragments);
                stopPreviewStream();
                if (epgBigFragment != null && epgBigFragment.getVideoSurface() != null)
                    epgBigFragment.getVideoSurface().setVisibility(View.INVISIBLE);
                wrapperFrgs.setVisibility(View.INVISIBLE);
                FileLog.Logd("MainActivity", "Reset selected fragment (closing EPG)");
                break;
            case EpgSearch:
                wrapperFrgs = (LinearLayout) findViewById(R.id.wrapper_epg_search);
                stopPreviewStream();
                wrapperFrgs.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // Focus is cleared here, and the checks below hand it to the first overlay still visible.
        selectedFragment = null;
        if (selectedFragmentType == oldFragmentType)
            selectedFragmentType = FragmentType.None;

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_player_fragments)).getVisibility() == View.VISIBLE) {
            selectedFragment = epgBigFragment;
            selectedFragmentType = FragmentType.Epg;
            FileLog.Logd("MainActivity", "Set selected fragment to EPG (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_player_fragments_fav)).getVisibility() == View.VISIBLE) {
            selectedFragment = favoritesBigFragment;
            selectedFragmentType = FragmentType.Favorites;
            FileLog.Logd("MainActivity", "Set selected fragment to Fav (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_playbar)).getVisibility() == View.VISIBLE) {
            selectedFragment =  playbarFragment;
            // A playbar that is still visible counts as the full bar when its channel list or
            // number pad is enabled.
            selectedFragmentType = playbarFragment.isCHEnabled || playbarFragment.isNumpadEnabled ? FragmentType.Playbar: FragmentType.PlaybarStripped;
            FileLog.Logd("MainActivity", "Set selected fragment to playbar (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_playbar_pvr)).getVisibility() == View.VISIBLE) {
            selectedFragment =  replayPlaybarFragment;
            selectedFragmentType = FragmentType.PlaybarReplay;
            FileLog.Logd("MainActivity", "Set selected fragment to playbar pvr (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_others_fragment)).getVisibility() == View.VISIBLE) {
            selectedFragment = othersFragment;
            selectedFragmentType = FragmentType.Others;
            FileLog.Logd("MainActivity", "Set selected fragment to others frag (hideFragment)");
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_account)).getVisibility() == View.VISIBLE) {
            selectedFragment = accountFragment;
            selectedFragmentType = FragmentType.Account;
        }

        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_pvr)).getVisibility() == View.VISIBLE) {
            selectedFragment = pvrFragment;
            selectedFragmentType = FragmentType.Pvr;
        }

        // wrapper_other hosts Settings, VOD and About; the first of them still referenced wins,
        // with Favorites as the last fallback.
        if (selectedFragment == null && ((LinearLayout) findViewById(R.id.wrapper_other)).getVisibility() == View.VISIBLE) {
            if (settingsFragment != null) {
                selectedFragment = settingsFragment;
                selectedFragmentType = FragmentType.Settings;
            }
            else if (vodsFragment != null) {
                selectedFragment = vodsFragment;
                selectedFragmentType = FragmentType.Vod;
            }
            else if (aboutFragment != null) {
                selectedFragment = aboutFragment;
                selectedFragmentType = FragmentType.About;
            }
            else if (favoritesBigFragment != null) {
                selectedFragment = favoritesBigFragment;
                selectedFragmentType = FragmentType.Favorites;
            }

            FileLog.Logd("MainActivity", "Set selected fragment to " + selectedFragmentType + " (hideFragment)");
        }
	}

    /**
     * Cancels the auto-hide timer and flags its task. Zeroing lastUserActivity also ends a poll
     * already running at once; it then sees the flag and does not hide.
     */
    private void cleanupTimerPlaybar() {
        if (timerPlaybar == null) {
            return;
        }

        AppGlobal.lastUserActivity = 0;
        timerPlaybar.cancel();

        if (timerTaskPlaybar != null) {
			timerTaskPlaybar.cancel();
		}

        timerPlaybar.purge();

        timerPlaybar = null;
        timerTaskPlaybar = null;
    }

    /**
     * Replay-bar counterpart of startPlaybarTimer, but its wait loop also ends as soon as the task
     * is cancelled. It does not cancel an earlier timer itself; showFragment does that before
     * calling it.
     */
    private void initPvrTimer() {
        timerPvrPlaybar = new Timer();
        timerTaskPvrPlaybar = new TimerTask()
        {
            private volatile boolean cancelled = false;

            @Override
            public boolean cancel()
            {
                cancelled = true;
                return true;
            }

            @Override
            public void run()
            {
                // Wait until the user has been idle for 15 seconds
                while (System.currentTimeMillis() - AppGlobal.lastUserActivity < 15000 && !cancelled) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {}
                }

                if (!cancelled) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (replayPlaybarFragment != null) {
                                hideFragment(FragmentType.PlaybarReplay);
                                int channelSwitchType = AppGlobal.businessController.channelSwitchType;
                            }
                        }
                    });
                }
            }
        };
        timerPvrPlaybar.schedule(timerTaskPvrPlaybar, 15000);
    }

    private void cleanupTimerPvrPlaybar() {
        if (timerPvrPlaybar == null) {
            return;
        }

        AppGlobal.lastUserActivity = 0;
        timerPvrPlaybar.cancel();

        if (timerTaskPvrPlaybar != null) {
            timerTaskPvrPlaybar.cancel();
        }

        timerPvrPlaybar.purge();

        timerPvrPlaybar = null;
        timerTaskPvrPlaybar = null;
    }

    @Override
    public void startPrvPlaybarTimer() {
        initPvrTimer();
    }

    @Override
    public void cancelPrvPlaybarTimer() {
        cleanupTimerPvrPlaybar();
    }

    /**
     * Makes the replay bar visible and focused, without refreshing its data or changing
     * selectedFragmentType.
     */
    @Override
    public void showPlaybarPvrFragment() {
        LinearLayout pbFragment = (LinearLayout) findViewById(R.id.wrapper_playbar_pvr);
        if (pbFragment.getVisibility() != View.VISIBLE) {
            pbFragment.setVisibility(View.VISIBLE);
        }

        selectedFragment = replayPlaybarFragment;
    }

     /**
      * Adjusts the stream the system treats as active, showing the system volume UI and playing
      * feedback. Failures are ignored.
      */
     private void increaseVolume() {
        try {
            AudioManager audio = null;
            audio = (AudioManager)getApplicationContext().getSystemService("audio");
            audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        catch (Exception e) {}
    }

    private void decreaseVolume() {
        try {
            AudioManager audio = null;
            audio = (AudioManager)getApplicationContext().getSystemService("audio");
            audio.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        catch (Exception e) {}
    }

    /**
     * Moves one place forward in the active list, wrapping from last to first. Without a player it
     * starts from the last index, so the first channel is picked. Example: with 10 channels, index
     * 9 goes to 0 and index 3 to 4. Direct switching plays at once; preview switching shows the
     * playbar and previews.
     */
    private boolean channelUp() {
        if ((selectedFragmentType != FragmentType.None && selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped)
            || (selectedFragmentType == FragmentType.PlaybarStripped && (channelUris == null || channelUris.isEmpty())))
            return false;

        int currentlyPlayingIndex=channelUris.size()-1;
        int newChannelIndex=0;

        if (playerController != null)
            currentlyPlayingIndex = getCurrentChannelIndex();

        if (currentlyPlayingIndex < channelUris.size()-1 && currentlyPlayingIndex+1 >= 0)
            newChannelIndex = currentlyPlayingIndex+1;

        Channel channel = channelUris.get(newChannelIndex);

        if (channel == null || channel.uri == null)
            return true;

        FileLog.Logd("MainActivity","Channel up to %s",channel.uri);

        if (AppGlobal.businessController.channelSwitchType == 0) {
            Helper.log("changing one channel up 1");
            showPCDialog = true;
            playStream(channel);
        } else {
           // Open Preview stream
            FragmentType previousFragmentType = selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped ? FragmentType.PlaybarStripped: selectedFragmentType;

           // The playbar is shown before the preview, so playPreviewStream finds the playbar
           // surface, and again afterwards, so the bar describes the new preview channel.
           showFragment(previousFragmentType);
           Helper.log("changing one channel up 2");
          if (currentChannel != null && currentChannel.id == channel.id)
               stopPreviewStream();
           else
               playPreviewStream(channel);

           showFragment(previousFragmentType);
       }

        return true;
    }

    /**
     * Moves one place back, wrapping from first to last. Without a player the index is 0, so the
     * last channel is picked. Example: with 10 channels, index 0 goes to 9 and index 4 to 3.
     */
    private boolean channelDown() {
        if ((selectedFragmentType != FragmentType.None && selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped)
            || (selectedFragmentType == FragmentType.PlaybarStripped && (channelUris == null || channelUris.isEmpty())))
            return false;

        int newChannelIndex;

        int currentlyPlayingIndex=0;
        if (playerController != null)
            currentlyPlayingIndex = getCurrentChannelIndex();

        // Use position of current channel in list of currently played channel to find uri of new channel

        if (currentlyPlayingIndex < 1) {         // Wrap around to the last channel
            newChannelIndex = channelUris.size()-1;
        } else {
            newChannelIndex = currentlyPlayingIndex-1;
        }

        Channel channel = channelUris.get(newChannelIndex);


        if (channel == null || channel.uri == null)
            return true;

        FileLog.Logd("MainActivity","Channel down to %s",channel.uri);

        if (AppGlobal.businessController.channelSwitchType == 0) {
           Helper.log("changing one channel down 1");
            showPCDialog = true;
            playStream(channel);
        } else {
           FragmentType previousFragmentType = selectedFragmentType != FragmentType.Playbar && selectedFragmentType != FragmentType.PlaybarStripped ? FragmentType.PlaybarStripped: selectedFragmentType;

           showFragment(previousFragmentType);
            Helper.log("changing one channel down 2");
            if (currentChannel != null && currentChannel.id == channel.id)
               stopPreviewStream();
           else
               playPreviewStream(channel);

           showFragment(previousFragmentType);
       }

        return true;
    }
	
	// resizes the surface to the given rect and clears it with an almost transparent black
	private void clearSurface(SurfaceView view, Rect rect, boolean almostTransparent) {
		// With a rect, the view's layout size becomes the rect's width and height. The clear
		// creates a throwaway EGL context and window surface on the view, clears with alpha 0.01
		// or 0.5, swaps once and releases everything, leaving the view's surface free for a
		// player. Nothing is drawn while the surface is not valid.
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
				egl.eglMakeCurrent(display, surface, surface, context);
				if (almostTransparent) {
					GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.01F);
				} else {
					GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.5F);
				}
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				egl.eglSwapBuffers(display, surface);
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
	 * The adapter reports Integer.MAX_VALUE rows and wraps positions, so the list scrolls
	 * endlessly. The checked row is kept in a block of whole list lengths near the middle. The
	 * current channel is checked there and centred when off screen. Example: 100 channels with
	 * nothing checked give base 1073741800, so index 5 is checked at 1073741805.
	 */
	private void showChannelList(Channel currentChannel, boolean fullHeight) {
		Helper.log("Show channel list");
		ViewGroup.LayoutParams layoutParams = channelListView.getLayoutParams();
		if (fullHeight) {
			// Full height covers the screen; otherwise the list stops above the playbar's channel
			// info panel.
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
				// Rounds the checked position down to a multiple of the list size; for example
				// 1073741837 with 100 channels becomes 1073741800. A result of 0, including the -1
				// reported when nothing is checked, jumps to the middle block.
				checkedItemIdx = channelListView.getCheckedItemPosition() / channelUrisAll.size() * channelUrisAll.size();
				if (checkedItemIdx == 0) {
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
		
		// Centring places the row's top at half the list height minus a dimension resource.
		int selectedItemFromTop = (int)getResources().getDimension(R.dimen.item_channel_list_info_width);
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
	 * Builds the multi-line technical overlay: channel or VOD, caption presence, each audio and
	 * video track marked on or off, a shortened server path and download speeds. It is skipped
	 * when the view is missing or the setting is off. Errors are swallowed, and the text is set
	 * through runOnUiThread.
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
			// Captions count as present only with more than one subtitle entry, and as on when the
			// selected index is above 0.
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
						// Shortens labels by dropping ' Audio' and turning described-video names
						// into 'DV'; for example 'English Audio' becomes 'English'.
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
					if (currentChannel != null) {
						// Live video labels lose the word 'Video' or 'video'; VOD labels are shown
						// unchanged.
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
					// Strips the scheme, port 80, the playlist name and the query. Example: a host
					// w.x.yy.zzz with path p is shown as 0yyzzz/p, built from the last two host
					// parts, each prefixed with one 0 when shorter than three characters, followed
					// by the path.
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
						
						// A host with fewer than three dot-separated parts is shown with all dots
						// removed.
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
				// Speeds are divided by 1,000,000 and shown with two decimals; for example
				// 4,250,000 shows as 4.25.
				DecimalFormat df = new DecimalFormat("0.00");
				strVersion.append("avg ");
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
	 * PIN prompt. Save accepts only four characters equal to the stored PIN. On success it lifts
	 * control, stamping the time, requests a forced restart of the parked channel (in the preview
	 * with forcePipChange), rebuilds lists and runs processRealtimeParentalControl, which plays
	 * it. A wrong PIN keeps the dialog open. fromTouch is only logged.
	 */
	private void displayParentalControlDialog(String title, boolean fromTouch, final boolean hideFragmentsAfter, final boolean forcePipChange) {
		Helper.log("showing pc dialog: " + title + " - fromTouch " + fromTouch + " - hideFragmentsAfter " + hideFragmentsAfter + " - forcePipChange " + forcePipChange);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_parental_control_pin, null);
		builder.setView(dialogView);
		
		// A missing or empty title falls back to the default dialog title.
		if((title == null || (title != null && title.isEmpty())) ) {
			title = getString(R.string.settings_dialog_title);
		}
		
		builder.setTitle(title);
		
		// Users still on the default PIN get a hint message.
		if (AppGlobal.businessController.isDefaultParentalControlPassword) {
			builder.setMessage(getString(R.string.settings_dialog_default_pin));
		}
		
		builder.setPositiveButton(getString(R.string.settings_dialog_btn_save), null);
		builder.setNegativeButton(getString(R.string.settings_dialog_btn_cancel), null);
		builder.setNeutralButton(getString(R.string.settings_dialog_btn_forgot_pin), null);
		final EditText pinEt = (EditText)dialogView.findViewById(R.id.dialog_parental_control_pin_value);		
		
		pinDialog = builder.create();		
		pinDialog.show();
		
		final InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
		// The keyboard is forced up so the PIN can be typed at once on a TV remote.
		imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
		
		final Button positiveButton = pinDialog.getButton(DialogInterface.BUTTON_POSITIVE);  
		final Button negativeButton = pinDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		final Button neutralButton = pinDialog.getButton(DialogInterface.BUTTON_NEUTRAL);		
		
		pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
						// Up and channel keys still zap while the dialog is open; down does so
						// only while the PIN field is empty.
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
					case KeyEvent.KEYCODE_DPAD_CENTER:
					// Enter, centre and period submit the PIN through the Save button.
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
		
		// The buttons are wired after show(), replacing the default handlers, so Save can keep the
		// dialog open on a wrong PIN.
		positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
		            try {
		            	String pin = pinEt.getText().toString();
		            	if(pin != null && !pin.isEmpty() && pin.length() == 4){
		            		if(pin.equals(AppGlobal.businessController.parentalControlPassword)) {
		                		AppGlobal.businessController.enteredParentalControlPassword = pin;
		                		AppGlobal.businessController.parentalControlTemporaryDisabled = System.currentTimeMillis();
		                		// forceChChangeInPip must be set before channelListUpdated, which
		                		// then refreshes only the channel list and leaves the EPG fragment
		                		// alone.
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
		  
		// Forgot PIN asks the business layer to e-mail the PIN and leaves the dialog open.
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
	 * Membership test by id against the active set, which is all channels or favourites.
	 */
	private boolean channelListContainsChannelId(int channelId) {
		for (Channel channel : channelUris) {
			if (channel.id == channelId) {
				return true;
			}
		}
		return false;
	}

    /**
     * Runs every minute from appTimer and after each PIN change. It expires a temporary lift,
     * performs any restart requested by a PIN entry, and then compares whether the current channel
     * should be blocked with whether its player was started. A running blocked stream is restarted
     * and withheld; a withheld unblocked stream is restarted and plays.
     */
    private void processRealtimeParentalControl()
    {
        if(AppGlobal.businessController.parentalControlTemporaryDisabled > 0)
        {
            // Example: a PIN accepted at t is still valid at the check at t + 28,740,000 ms; the
            // check at t + 28,800,060 ms sees more than 28,800,000 elapsed and re-locks.
            long nowMills = System.currentTimeMillis() - AppGlobal.businessController.parentalControlTemporaryDisabled;
            // temporary disabling expires after 8 hours
            if(nowMills > 28800000L)
            {
                AppGlobal.businessController.parentalControlTemporaryDisabled = 0;
                AppGlobal.businessController.enteredParentalControlPassword = null;

                channelListUpdated();
            }
        }

        // The parked channel and programme are used, or the current channel when none was parked.
        // A preview restart leaves the full-screen stream as it is.
        if(forceChChange)
        {
            forceChChange = false;
            final Channel channel = currentChannelPCForce;
            final Program program = currentReplayProgramPCForce;

            Helper.log("processRealtimeParentalControl force true, pip " + forceChChangeInPip + " -- " + channel + " " + program);

            if(forceChChangeInPip)
            {
                forceChChangeInPip = false;

                stopPreviewStream();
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
        if(AppGlobal.businessController.applyParentalControl && (AppGlobal.businessController.enteredParentalControlPassword == null || !AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword)))
        {
            if (currentChannel.rating > 0 && currentChannel.rating >= AppGlobal.businessController.parentalControlRating)
            {
                pcShouldBeInEffect = true;
            }
            else
            {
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
            // threadStarted tells whether the controller was started; playStream creates
            // restricted ones without starting them.
            if(currentChannel != null && playerController != null && playerController.threadStarted)
            {
                final Channel channel = currentChannel;
                final Program program = currentReplayProgram;

                Helper.log("processRealtimeParentalControl: " + channel + " " + program);

                showPCDialog = true;
                stopStream();
                playStream(channel, program, false);
            }
        }
        else
        {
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

    /**
     * Takes the third underscore-separated part; for example 'a_b_123' gives '123'.
     */
    private String getVodIdForCategory(String id)
    {
        return id.split("_")[2];
    }

    /**
     * Endless channel list. getCount reports Integer.MAX_VALUE, and getItem maps any position onto
     * the backing list with modulo; for example position 1073741805 of 100 channels is item 5.
     * Rows reuse views through ViewHolder.
     */
    private class CustomListAdapter extends ArrayAdapter<Channel>
    {
        private int ourId;
        private List<Channel> ourItems;

        public CustomListAdapter(Context context, int textViewResourceId, List<Channel> objects)
        {
            super(context, textViewResourceId, objects);

            ourId = textViewResourceId;
            // Keeps the same list object the activity holds, so changes to that list show on the
            // next redraw.
            ourItems = objects;
        }

        @Override
        public Channel getItem(int position)
        {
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
                        // Recycled rows must lose the highlight a previous channel gave them.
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
     * Fetches PVR data off the UI thread into the shared pvrItems, then refreshes the PVR screen
     * if it exists. The Boolean argument is passed back unchanged as the result.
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
     * Clears the full-screen surface, then flags the on-demand player to stop and drops the
     * reference without waiting for its thread.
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

    /**
     * Starts the on-demand player full-screen with the title's streaming URI and session query. A
     * saved position is applied at the first position report above 0, not before start. Errors are
     * only logged, with no backup retry or message.
     */
    private void playVod(Vod vod)
    {
        currentVod = vod;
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
                        // Times use h:mm:ss; for example position 95 of duration 5400 shows
                        // 0:01:35 of 1:30:00. The position is also kept in currentVodTime for
                        // continueWatching.
                        if(position >= 0 && duration > 0 && replayPlaybarFragment != null)
                        {
                            replayPlaybarFragment.updateProgress(position, duration);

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

                        if(position > 0 && mPendingSeek)
                        {
                            mPendingSeek = false;
                            videoPlayerController.seek(currentVodPlaytime);


                        }
                        // Reaching the duration ends playback and returns to the catalogue or PVR
                        // through onPlaybackFinished.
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

        // Switches to OnDemand and shows the replay bar, which also serves as the VOD bar.
        FragmentType previousFragmentType = selectedFragmentType;
        if(selectedFragmentType != FragmentType.PlaybarReplay)
            previousFragmentType = FragmentType.PlaybarReplay;


        playbackMode = PlaybackMode.OnDemand;
        showFragment(previousFragmentType);
    }

    /**
     * Runs on the thread pool, so pvrItems is replaced when the fetch finishes, not when this
     * method returns.
     */
    public void refreshPvrData()
    {
        new PreparePvrBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Looks for a 'vod' PVR item whose id equals the given id. It depends on pvrItems having been
     * fetched.
     */
    public boolean isVodFav(String vodId)
    {
        if(AppGlobal.businessController.pvrItems != null)
        {
            for (PvrItem pvr: AppGlobal.businessController.pvrItems )
            {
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

    /**
     * Maps the EPG duration setting to a replay window: 4 days give 24 h, 6 give 48 h, and 14 and
     * 21 give 168 h; any other value gives 0.
     */
    public int getDvrTimeInHours()
    {
        int epgDuration = getEpgDurationInDays();
        int hours = 0;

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
    /**
     * Reads preferences only while the cached value is -1 and then caches it; the default is 4.
     */
    public int getEpgDurationInDays()
    {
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

    /**
     * Both HDMI callbacks ignore the first event after start-up.
     */
    @Override
    public void connected()
    {
        if(skipHdmiEvent)
        {
            skipHdmiEvent = false;
            return;
        }

        Helper.log("MainActivity -> HDMIListener: connected");
        FileLog.Logd("MainActivity", "MainActivity -> HDMIListener: connected");
        isHdmiConnected = true;

    }

    /**
     * Marks HDMI as lost and, if it is still lost three seconds later, stops playback at once
     * through the traffic-saving shutdown path. Example: unplugged at t and replugged at t + 2 s,
     * the field is true again at t + 3 s, so nothing happens.
     */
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
     * Re-hides the system bars every 30 seconds on the UI thread; the finally block re-posts even
     * after an error.
     */
    private void startStatusBarTimer()
    {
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
                    statusBarHandler.postDelayed(statusBarRunnable, 30000);
                }
            }
        };
        statusBarHandler.postDelayed(statusBarRunnable, 30000);
    }

    /**
     * Hides the bars once more before removing the repeating task.
     */
    private void stopStatusBarTimer()
    {
        hideSystemBar();
        if(statusBarHandler != null && statusBarRunnable != null)
        {
            statusBarHandler.removeCallbacks(statusBarRunnable);
            statusBarHandler = null;
            statusBarRunnable = null;
        }
    }


    /**
     * Uses the immersive-sticky flags on API 16 and later, and the plain fullscreen window flag
     * before that.
     */
    private void hideSystemBar()
    {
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
        // Sends the last reported position in seconds as pause_sec with the VOD id, through
        // JsonClient's vod method with 'pause'.
        int time = currentVodTime;
        if(currentVod != null)
        {
            Helper.log("Continue watching vod time " + time + " seconds");
            final Bundle params = new Bundle();
            params.putString("vod_id", String.valueOf(currentVod.vodId));
            params.putInt("pause_sec", time);

            // The network call runs on a separate thread. currentVod is cleared there after the
            // request finishes, unless another VOD has become current meanwhile.
            final Vod savedVod = currentVod;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    JsonClient jsonClient = new JsonClient();
                    jsonClient.read(JsonClient.ApiMethod.vod, "pause", params);

                    Helper.log("Continue watching saved " + savedVod.name);

                    if (currentVod == savedVod) {
                        currentVod = null;
                    }
                }
            }).start();
        }
        else
        {
            Helper.log("Continue watching VOD is null");
        }
    }

    /**
     * 'pvr' and 'vod' endings return to the previous browsing screen. 'replay' endings are handled
     * in the position callback through playNextProgram instead.
     */
    private void onPlaybackFinished(String tag)
    {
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

    /**
     * Returns false, so no options menu is shown; onKeyDown handles the MENU key.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void onItemClickSearch(Channel ch, Program pr)
    {
        if (epgSearchBigFragment != null) epgSearchBigFragment.onItemClickSearch(ch, pr);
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
        if (epgSearchBigFragment != null) epgSearchBigFragment.onItemDoubleClickSearch(ch, pr);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment f)
    {

    }


    /**
     * Applies subtitle events while holding the subtitles map, then renders the map into the
     * subtitlesView column. Views are added but never removed: surplus views at the top are
     * blanked, and active subtitles fill the bottom ones in id order. Example: 3 views and 1
     * active subtitle leave views 0 and 1 blank and show it in view 2.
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
            synchronized (subtitles) {
                for (SubtitleEvent e: subtitleEvents) {
                    switch (e.eventType) {
                        case Start:
                            // Start stores by the subtitle's own id, while End and the log use the
                            // event's subtitleId.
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
     * Builds the UI on first login and re-wires it on later ones. It sets the layout, gesture
     * filter, channel lists and adapters, the list and surface listeners and the fixed fragments.
     * It then starts the last-played or first channel and schedules the one-minute
     * parental-control and grid-cursor refresh.
     */
    public class InitializeActivity implements Runnable {

        public void run() {
            // The layout must be set first, because every findViewById below depends on it. A later
            // login keeps it, as the fragments attached below keep their views in it.
            if (menuFragment == null) {
                setContentView(R.layout.activity_main);
            }
            afterFirstStart = true;

            // The gesture filter uses the screen size measured in onCreate.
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
                    // The adapter is endless, so the clicked position is reduced modulo the list
                    // size; for example 1073741805 with 100 channels is channel 5.
                    Channel channel = channelUris.get(position % channelUris.size());

                    // Direct switching, or clicking the channel already playing, plays it
                    // full-screen. Otherwise selectedFragmentType is forced to Playbar first, so
                    // the preview uses the playbar surface.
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

                        // Handles up and down itself, moving one row while keeping it at the same
                        // offset from the top. Example: first visible 1073741800, selected
                        // 1073741803 and rows of 80 px; UP selects 1073741802 and places it 160 px
                        // down. Past the last visible row, DOWN uses the visible row count as the
                        // offset.
                        if (!v.isShown())
                            return false;
                        AppGlobal.lastUserActivity = System.currentTimeMillis();

                        ListView listView = (ListView) v;
                        int current = listView.getSelectedItemPosition();

                        int visibleItemCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        int selectedItemHeight = listView.getSelectedView().getHeight() + listView.getDividerHeight();

                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                current--;
                                if (current < 0)
                                    current = 0;

                                int offset = current - listView.getFirstVisiblePosition();
                                if (offset < 0)
                                    offset = 0;
                                listView.setSelectionFromTop(current, offset * selectedItemHeight);
                                Helper.log("MainActivity Channel list position up to " + current);
                                FileLog.Logd("MainActivity", "Channel list position up to %d", current);
                            }
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                current++;

                                if (current >= listView.getCount())
                                    current = listView.getSelectedItemPosition();

                                int offset = current - listView.getFirstVisiblePosition();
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
            // Tapping the video closes the menu, or toggles the playbar that fits the current mode
            // when no other screen has focus.
            surfaceView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Helper.log("selectedFragmentType/previousFragmentType " + selectedFragmentType + " / " + previousFragmentType);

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

            // The fixed overlays are created once and added in one transaction, committed
            // synchronously before the playStream calls below use them. On later runs nothing is
            // added.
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

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    fragmentTransaction.commitNow();
                } else {
                    fragmentTransaction.commit();
                    fm.executePendingTransactions();
                }

            }


            no_live_tv_image = (ImageView) findViewById(R.id.no_live_tv_image);

            // Startup plays the channel last played live, or else the first channel, with
            // showPCDialog asking for a PIN when it is restricted. The second identical call
            // returns at playStream's duplicate check once the first has started the stream.
            // previousChannel is restored from the saved previous URI for TAB.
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


            if (appTimer != null) {
                appTimer.cancel();
                appTimer = null;
            }
            appTimer = new Timer();

            // Fires on the Timer's background thread, first after 60 s and then every 60 s, and
            // posts the work to the UI thread. Exceptions are swallowed so a failing tick does
            // not stop later ones.
            appTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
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
                    });
                }
            }, 60000, 60000);

        }
    }

    // Update list with Recordings Items
    public class RefreshEpgData implements Runnable {

        /**
         * Starts an asynchronous PVR fetch, then marks programmes in the grids from the pvrItems
         * held at this moment. Status 2 is sent for ended programmes and 1 for others. The EPG
         * last-updated time is then stamped.
         */
        public void run() {

            try {
                refreshPvrData();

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

                AppGlobal.businessController.updateEpgLastUpdated();
            } catch (Exception e) {
                Helper.log("updateEpgViewProgramsInCache e:" + e);
            }
        }
    }

    public class RefreshEPGDataAndView implements Runnable {

        /**
         * Like RefreshEpgData, but it also re-caches EPG data and rebuilds both grids first, and
         * finally re-centres the EPG on the current channel. An exception in the first part skips
         * that last step.
         */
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
                return;
            }
            try {
                epgBigFragment.setCurrentChannel(currentChannel.id);
            } catch (Exception e) {
            }
        }
    }

	// Hands new stream lists and selections over to the activity and refreshes the technical information.
	public class UpdateStreams implements Runnable
	{
		private String videoStreams[];
		private String audioStreams[];
		private String subtitleStreams[];
		int selectedVideoIndex = 0;
		int selectedAudioIndex =0;
		int selectedSubtitleIndex =0;
		
		public UpdateStreams(String videoStreams[], int selectedVideoIndex, String audioStreams[], int selectedAudioIndex, String subtitleStreams[],  int selectedSubtitleIndex )
		{
			this.videoStreams = videoStreams;
			this.selectedVideoIndex = selectedVideoIndex;
			this.audioStreams = audioStreams;
			this.selectedAudioIndex = selectedAudioIndex;
			this.subtitleStreams = subtitleStreams;
			this.selectedSubtitleIndex = selectedSubtitleIndex;
		}
		@Override
		public void run() {
			// Written under the activity's monitor, the same one playStream and stopStream hold
			// while clearing these fields.
			synchronized(MainActivity.this)
			{
				MainActivity.this.videoStreams=videoStreams;
				MainActivity.this.selectedVideoIndex=selectedVideoIndex;
				MainActivity.this.audioStreams=audioStreams;
				MainActivity.this.selectedAudioIndex=selectedAudioIndex;
				MainActivity.this.subtitleStreams=subtitleStreams;
				MainActivity.this.selectedSubtitleIndex=selectedSubtitleIndex;
				updateTechnicalInformation();
			}
		}
	}	

}
