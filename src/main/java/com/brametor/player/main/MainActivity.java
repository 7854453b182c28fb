package com.brametor.player.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.domain.Vod;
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
import com.brametor.utils.Helper;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

public class MainActivity extends FragmentActivity
		implements BackHandledFragment.BackHandlerInterface, BusinessCallback, PlayerCallback, EpgCallback,
		EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener,
		EPGDownloader.EPGDownloaderListener, HDMIEventCallback {

	private enum FragmentType {None, Menu, Favorites, Epg, Playbar, PlaybarStripped, Replay, Pvr, Vod, Others, Account, About, Settings, PlaybarReplay, EpgSearch}

	private enum PlaybackMode {Live, Replay, OnDemand}
	private enum ChannelsType {Favorites, All}

	private static final long TRAFFIC_SAVING_TIME_1_SEC = 1000;

	private static final long TRAFFIC_SAVING_TIME_5_MIN = 30000;
	private static final long TRAFFIC_SAVING_TIME_TIMER_MILIS = 6000;

	private static final String TYPE_HLS = "hls";

	private AboutFragment aboutFragment;
	private AccountFragment accountFragment;
	private Timer appTimer;
	public String[] audioStreams;
	private Handler backPressedHandler;
	private Program currentReplayProgram;
	private Program currentReplayProgramPCForce;
	private Vod currentVod;
	private int currentVodPlaytime;
	private int currentVodTime;
	private EpgBigFragment epgBigFragment;
	private EpgSearchBigFragment epgSearchBigFragment;
	private AlertDialog exitDialog;
	private FavoritesBigFragment favoritesBigFragment;
	private HDMIListener hdmiListener;
	BroadcastReceiver mCriticalDataReceiver;
	private MenuFragment menuFragment;
	private ImageView no_live_tv_image;
	private OthersFragment othersFragment;
	private AlertDialog pinDialog;
	private PlaybarFragment playbarFragment;
	private LivePausePlaybarFragment playbarFragmentLivePause;
	private SurfaceView prevSurfaceView;
	private FragmentType previousFragmentType;
	private PvrBigFragment pvrFragment;
	private ReplayPlaybarFragment replayPlaybarFragment;
	private String searchQueryEpgSearch;
	private BackHandledFragment selectedFragment;
	private SettingsFragment settingsFragment;
	public String[] subtitleStreams;
	private TextView tstMessage;
	private long tstMessageTime;
	private Handler updateEPGHandler;
	public String[] videoStreams;
	private VodsFragment vodsFragment;
	private LinearLayout wrapper_menu;

	private Handler statusBarHandler;
	private Runnable statusBarRunnable;
	private Timer trafficSavingTimeTimer;

	private final boolean DEBUG_SKIP_PLAYBACK = false;

	public Rect playerSurfaceRect = null;
	public int selectedVideoIndex = 0;
	public int selectedAudioIndex = 0;
	public int selectedSubtitleIndex = 0;
	Rect previewPlayerEpgSurfaceRect = null;
	Rect previewPlayerPVRSurfaceRect = null;
	Rect previewPlayerFavoritesSurfaceRect = null;
	Rect previewPlayerPlaybarSurfaceRect = null;
	private Program old_program = null;
	private boolean channelListFromRemote = false;
	private ArrayList<Channel> channelUris = new ArrayList<Channel>();
	private ArrayList<Channel> channelUrisAll = new ArrayList<Channel>();
	private ArrayList<Channel> channelUrisFavorites = new ArrayList<Channel>();
	private ChannelsType channelsType = ChannelsType.All;
	private PlayerController playerController = null;
	private Channel currentChannelPCForce = null;
	private Channel currentChannel = null;
	private Channel previousChannel = null;

	private PlayerController previewPlayerController = null;
	private Channel previewChannel = null;
	private ConcurrentSkipListMap<Long, Subtitle> subtitles = new ConcurrentSkipListMap<Long, Subtitle>();
	private MainGestureFilter gestureFilter = null;
	private int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	private ListView channelListView = null;
	private CustomListAdapter channelListAdapterAll = null;
	private CustomListAdapter channelListAdapterFavorites = null;
	private TextView textViewTechnicalInfo = null;
	private TextView textViewParentalControl = null;
	private long lastChannelChanged = 0;
	private PlayerStatistics playerStat = null;
	private PlaybackMode playbackMode = PlaybackMode.Live;
	private Stack<FragmentType> fragmentStack = new Stack<>();
	private FragmentType selectedFragmentType = FragmentType.None;
	private Timer timerPlaybar = null;
	private TimerTask timerTaskPlaybar = null;
	private PacketBufferAllocator tempAllocator = null;
	private boolean showTstDialog = true;
	private boolean resetPlay = false;
	private Timer timerPvrPlaybar = null;
	private TimerTask timerTaskPvrPlaybar = null;
	private String replayPlaybarTag = null;
	private Boolean afterFirstStart = true;
	private PlayerController videoPlayerController = null;
	private boolean isPlaying = true;
	private boolean afterChannelChange = true;
	private boolean isLivePausePlaybar = false;
	private long epgCloseTime = 0;
	private boolean showPCDialog = false;
	private boolean forceChChange = false;
	private boolean forceChChangeInPip = false;
	private boolean trafficSavingTimeFinalDialogShown = false;
	private boolean mPendingSeek = false;
	private int backPressedHandlerCounter = 0;

	final String AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

	private Timer timer = null;

	private long lastTechnicalInfoRefresh = System.currentTimeMillis();

	private boolean isHdmiConnected = true;
	private boolean skipHdmiEvent = true;

	@Override // android.support.v4.app.FragmentActivity, android.app.Activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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

		AppGlobal.mainActivity = MainActivity.this;
		AppGlobal.businessController.loadSettings();

		FileLog.Initialize(4);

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

		playerSurfaceRect = new Rect(0, 0, realWidth, realHeight);

		try {
			FileLog.Logi("MainActivity", "BrameTor v%s application started", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			FileLog.Logd("MainActivity", "OS: %s, Manufacturer: %s, Device: %s, Product: %s, Model: %s", android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.DEVICE, android.os.Build.PRODUCT, android.os.Build.MODEL);

			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			FileLog.Logd("MainActivity", "Memory class %d, large memory class %d, max %d", activityManager.getMemoryClass(), activityManager.getLargeMemoryClass(), Runtime.getRuntime().maxMemory());

			ConnectivityManager cm = (ConnectivityManager) GlobalContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			FileLog.Logd("MainActivity", "Network: %s, State: %s", activeNetwork.getTypeName(), activeNetwork.getState().toString());

			FileLog.Logd("MainActivity", "Display: %dx%d", playerSurfaceRect.right, playerSurfaceRect.bottom);
		} catch (Exception e) {
			Helper.log("Exception: " + e);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		resetTrafficSavingTime();
		initTrafficSavingTimeTimer();

		FileLog.Logd("MainActivity", "oncreate");
		registerHDMIListener();
		createUpdateEPGHandler();
	}

	private void createUpdateEPGHandler() {
		updateEPGHandler = new Handler();
		updateEPGHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefsPl = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
				int epgDurationIdDays = prefsPl.getInt("epgDurationIdDays", 4);
				String epgIdUrl = "http://epg.tools.example/epg_file.php?mac=" + BusinessGlobal.getExistingMac() + "&session=" + BusinessGlobal.sessionId + "&os=android&day=" + (epgDurationIdDays == 21 ? "" : epgDurationIdDays);

				EPGDownloader downloader = new EPGDownloader(MainActivity.this, true);
				downloader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, epgIdUrl);

				updateEPGHandler.postDelayed(this, 12 * 60 * 60 * 1000); //12h refresh
				AppGlobal.businessController.checkForUpdateNewVersion(false);
			}
		}, 12 * 60 * 60 * 1000);//12h refresh
	}

	private void registerHDMIListener() {
		try {
			IntentFilter filter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
			hdmiListener = new HDMIListener(this);
			registerReceiver(hdmiListener, filter);
		} catch (Exception e) {
			Helper.logError("registerHDMIListener", e);
		}
	}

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

	private void initTrafficSavingTimeTimer() {
		resetTrafficSavingTimeTimer();
		trafficSavingTimeTimer = new Timer();
		trafficSavingTimeTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												if (AppGlobal.businessController.trafficSavingTimeMilis > 0 && AppGlobal.trafficSavingTime > 0) {

													AppGlobal.trafficSavingTime -= TRAFFIC_SAVING_TIME_TIMER_MILIS;
													Helper.log("traffic saving time: " + AppGlobal.trafficSavingTime);

													if (AppGlobal.trafficSavingTime - TRAFFIC_SAVING_TIME_5_MIN <= 0 && showTstDialog) {
														showTstDialog = false;

														Helper.log("traffic saving time -- display dialog");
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

	private void resetTrafficSavingTime() {
		AppGlobal.trafficSavingTime = AppGlobal.businessController.trafficSavingTimeMilis;
	}

	public void displayTrafficSavingTimeDialog(final boolean shutDownNow) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.settings_item_traffic_saving_time);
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
				initTrafficSavingTimeTimer();
				alert.dismiss();
				showTstDialog = true;
				playAgainLastContent();
			}
		});

	}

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

}
