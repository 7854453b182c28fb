/*
 * Runs the device check, sign-in and data loading against the JSON backend, and holds the settings
 * and caches that other screens read. onStartup checks the network, the MAC and mac_status,
 * registering the MAC when needed. It then opens either the upgrade dialog or createSession, which
 * leads to loginUser or the trial dialog. A successful login posts loadCriticalData, which loads
 * EPG, channels, PVR data and caches, starts ProvisioningTask for VOD and ends in finalizeStartup.
 * Network steps run inside WaitingDialog completion checkers and report failures through dialog
 * fragments. Many methods write fields through AppGlobal.businessController while others use them
 * directly, so that reference must be this instance.
 */
package com.brametor.player.business;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.brametor.AppController;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.DatabaseHelper;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.database.VodCategoryDataAdapter;
import com.brametor.database.VodContinueWatchingDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.database.VodSlideshowDataAdapter;
import com.brametor.database.VodSmartCategoryDataAdapter;
import com.brametor.database.VodSubCategoryDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.Vod;
import com.brametor.domain.VodBanner;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodContinueWatchingItem;
import com.brametor.domain.VodSlideshowItem;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;
import com.brametor.elements.epg.ProgramCache;
import com.brametor.player.R;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.CriticalErrorDialogFragment;
import com.brametor.player.main.Decompress;
import com.brametor.player.main.LoginDialogFragment;
import com.brametor.player.main.MessageBoxDialogFragment;
import com.brametor.player.main.RegisterUserDialogFragment;
import com.brametor.player.main.ResellerCodeDialogFragment;
import com.brametor.player.main.TrialDialogFragment;
import com.brametor.player.main.UserAgreementDialogFragment;
import com.brametor.player.main.WaitingDialog;
import com.brametor.update.UpgradeDialogFragment;
import com.brametor.utils.AppConfig;
import com.brametor.utils.Helper;
import com.brametor.utils.task.VodUpdateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessController {
	public static final int IMAGE_CHANNEL_LOGO_RESIZE_WIDTH = 70;
    public static final int IMAGE_CHANNEL_LOGO_RESIZE_HEIGHT = 70;

    public static final int MENU_BAR_FAVORITES = 0;
    public static final int MENU_BAR_LIVE = 1;
    public static final int MENU_BAR_REPLAY = 2;
    public static final int MENU_BAR_PVR = 3;
    public static final int MENU_BAR_VIDEO = 4;
    public static final int MENU_BAR_OTHERS = 5;
    public static final int MENU_BAR_ACCOUNT = 6;
    public static final int MENU_BAR_ABOUT = 7;
    public static final int MENU_BAR_SETTINGS = 8;

	public static final long STATUSBAR_AUTO_HIDE = 15;
	public static final long PLAYBAR_AUTO_HIDE_TIMEOUT = 15000;
	
	/**
	 * Default for the epgDurationIdDays preference, read by both loadCriticalData and updateEpg. A
	 * stored 0 there turns the EPG refresh off, and 21 sends an empty day parameter in the
	 * download request.
	 */
	public static final int DEFAULT_EPG_DURATION_IN_DAYS = 4;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the next constant is 2 * 60 * 60 * 1000 =
     * 7,200,000 ms, two hours. Both products are computed in int before widening to long and fit
     * well below the int limit of 2,147,483,647.
     */
    public static final long epgUpdateIntervalMs = 24 * 60 * 60 * 1000;
    public static final long epgUpdateIntervalDiffMs = 2 * 60 * 60 * 1000;

	/**
	 * True when mac_status reports status 1, or after a successful user_register; createSession
	 * uses it to choose between the login path and the trial dialog. It is not read from
	 * preferences, so each start begins false until onStartup sets it.
	 */
	public boolean registered = false;
	/**
	 * Set to true on the trial branch of createSession. Once true, onTrialLogin opens the login
	 * dialog instead of calling loadCriticalData.
	 */
	public boolean trialExpired = false;
	/**
	 * Starts true, but loadSettings replaces it with the stored value (default false). It is
	 * switched off again when the stored user id or password is missing or empty, and
	 * createSession tries a silent login only while it stays true.
	 */
	public boolean autoLogin = true;
	public String autoLoginUserId = null;
	public String autoLoginUserPassword = null;
	/**
	 * Set only by a successful loginUser. emailParentalControlPin sends it as the username, so
	 * before the first login that request goes out with a null username.
	 */
	public String lastLoginUserId = null;
	
	/**
	 * Popup text plus an optional button label and link from the login response. They are copied
	 * here only after user_info succeeds, and displayMessageDialog treats null, empty or the
	 * literal text "null" as absent.
	 */
	public String popupMessage; 
	public String popupMessageBtnText; 
	public String popupMessageBtnUrl;

    /**
     * Branding and about-box values from the login response. The four about_ fields change only
     * when the response carries a non-null about object, and company_url comes from user_info.
     */
    public String isp_domain,isp_logo,about_logo,about_isp,about_note,about_img,company_url; 
	
	/**
	 * True until a login succeeds. Combined with registered, it decides the argument passed to
	 * LoginDialogFragment.createAndShow, and saveSettings persists it.
	 */
	public boolean firstLogin = true;
	/**
	 * Tax values read as integers from the pst and gst keys of the user_info response during
	 * login.
	 */
	public int taxPst = 0;
	public int taxGst = 0;

	public String registrationFirstName = null;
	public String registrationLastName = null;
	public String registrationUserId = null;
	public String registrationUserPassword = null;
	public String companyName = null;
	public String companyDomainName = null;
	public String companyLogo = null;
	/**
	 * Zero means no company is known; onTrialRegister goes straight to requestLicense only when
	 * this is above zero. It is filled from the optional company_id of mac_status or company_code
	 * and stays unchanged when that key is missing.
	 */
	public int companyId = 0;
	/**
	 * Set to the current time when the server EPG version differs from cachedEpgVersion or when
	 * loadCriticalData decides to refresh. It is reset to 0 at the start of updateEpg.
	 */
	public long nextEpgUpdate = 0;
	/**
	 * Last EPG version seen in the login response. A null value, or any difference from the new
	 * version, marks the EPG for refresh, and saveSettings stores the value.
	 */
	public String cachedEpgVersion = null;
	
	/**
	 * Copied from the heartbeat key of the login response.
	 */
	public int heartbeatPeriodMin = 0;
	
	public int userRating = 0;
	public int alertId = 0;
	
	/**
	 * Timestamps in milliseconds. channelsLastUpdated is set when channels are downloaded.
	 * vodLastUpdated and epgLastUpdated are loaded from preferences during login, and
	 * loadCriticalData compares epgLastUpdated with the current time.
	 */
	public long channelsLastUpdated = 0;
	public long vodLastUpdated = 0;
	public long epgLastUpdated = 0;
	
	/**
	 * trafficSavingTime is a count of hours (default 3 in loadSettings) and trafficSavingTimeMilis
	 * is its Helper.hours conversion. Both loadSettings and saveSettings recompute the conversion,
	 * so the two values stay in step.
	 */
	public long trafficSavingTimeMilis = 0;
	public int trafficSavingTime = 0;
	public int trafficSavingTimeLC = 0;
	public boolean displayTechnicalInfo = false;
	
	/**
	 * When applyParentalControl is on, getChannels hides rated channels unless
	 * enteredParentalControlPassword equals parentalControlPassword. loadSettings defaults these
	 * to on, PIN 0000 and rating 18.
	 */
	public boolean applyParentalControl = false;
	public String parentalControlPassword = null;
	public String enteredParentalControlPassword = null;
	public int parentalControlRating = 0;
	/**
	 * Time in milliseconds when the entered PIN was accepted, or 0. getChannels clears it,
	 * together with the entered PIN, once more than PIN_EXPIRATION_TIMEOUT has passed.
	 */
	public long parentalControlTemporaryDisabled = 0;
	/**
	 * Stays true while the PIN is 0000. Login and PIN updates only move it from true to false when
	 * a different PIN appears; loadSettings can set it back to true, from the stored value or
	 * through the one-time reset.
	 */
	public boolean isDefaultParentalControlPassword = true;  
	/**
	 * 8 * 60 * 60 * 1000 = 28,800,000 ms. It fits in an int, and getChannels compares it with a
	 * long difference of two timestamps.
	 */
	public static final int PIN_EXPIRATION_TIMEOUT = 8 * 60 * 60 * 1000; //8 hours
	
	/**
	 * Preferred video bandwidth. loadSettings maps old stored indexes 0 to 3 onto the values used
	 * now.
	 */
	public int defaultVideoBandwidth = 0;
	public int defaultAudioChannel = 0;
	public int defaultClosedCaptions = 0;
	
	public boolean programReminder = false;
	
	/**
	 * loadSettings defaults channelSwitchType to 0 and recprdingType to 1; saveSettings stores
	 * both under these exact names.
	 */
	public int channelSwitchType = 0;
	public int recprdingType = 0;
	
	/**
	 * Playbar panel visibility flags, persisted by saveSettings and restored by loadSettings with
	 * default false.
	 */
	public boolean isPlaybarChannelListVisible = false;
	public boolean isPlaybarNumpadVisible = false;
	
	public List<Long> times;
	public int columns;
	public int maxRows;
	
	/**
	 * Static, so the value is shared by every controller instance. saveSettings stores
	 * lastPlaybackUri under the key lastChannel, and loadSettings reads it back from there.
	 */
	public static String lastPlaybackUri = null;
	public static String prevPlaybackUri = null;
	
	/**
	 * Built by getPvrData as upcoming recordings, then past recordings, then favourite VOD items.
	 * hideProgramsFromPvrItems swaps in a list of only the VOD items. The field is reassigned
	 * rather than edited, so a reader holding the old list keeps seeing it unchanged.
	 */
	public List<PvrItem> pvrItems = new ArrayList<PvrItem>();
	
	/**
	 * Per-channel program lists keyed by channel id, cleared and rebuilt by cacheEpgData.
	 */
	public HashMap<Integer, ProgramCache> programCache = new HashMap<Integer, ProgramCache>();
	
	/**
	 * Recording stream URLs per channel id, primary and backup, filled by getPvrUrls. Entries are
	 * only added or overwritten, so a channel whose URL disappears from the server response keeps
	 * its old entry in these maps.
	 */
	public Map<Integer, String> pvrUrls = new HashMap<Integer, String>();
	public Map<Integer, String> pvrBackupsUrls = new HashMap<Integer, String>();
	
	public long livePauseStart = 0;
	
	public HashMap<Integer, List<Program>> programSearchCache;
	public Map<Integer, List<Program>> programSearchCacheTmp;
	
	public int epgDurationInDays = -1;
	/**
	 * Static flag cleared at the start of updateEpg and set only when the downloaded archive fails
	 * to unzip; a failed download leaves it false.
	 */
	public static boolean epgFailedToUpdate = false;
	
	/**
	 * Calls close, so a session monitor thread that is still running is stopped when the
	 * controller is finalized.
	 */
	protected void finalize() throws Throwable {
		close();
	}
	
	/**
	 * Stops the session monitor by clearing its running flag and then joining, which blocks the
	 * caller until that thread finishes. The field is then nulled, so a second call does nothing.
	 * finalizeStartup calls this before starting a new monitor, so this class never keeps two
	 * monitors started at once.
	 */
	public void close() {
		if (sessionMonitor != null) {
			try {
				sessionMonitor.running = false;
				sessionMonitor.join();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			sessionMonitor = null;
		}
	}
	
	public BusinessController() {
		super();
	}
	
	/**
	 * True only when an active network exists and is both available and connected. A null
	 * NetworkInfo, as when no network is active, gives false.
	 */
	private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) GlobalContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
        	return true;
        }

		return false;
	}
	
	/**
	 * Shows the logging-in wait dialog and runs the startup checks inside its completion checker.
	 * Each failed check shows a critical error dialog and stops; every path, including the
	 * exception handler, returns true. On success the flow ends either in the mandatory upgrade
	 * dialog or in createSession.
	 */
	public void onStartup() {
		Helper.log("BusinessController onStartup");
		new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(com.brametor.R.string.logging_in), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				try {
					JsonClient client = new JsonClient();

					//Check if there is internet connection
					ConnectivityManager cm = (ConnectivityManager) GlobalContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo netInfo = cm.getActiveNetworkInfo();
			        // Same test as isConnected, done inline. Without a network none of the
			        // following JSON calls can succeed, so startup stops here with the
			        // no-connection message.
			        if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
			        	FileLog.Loge("BusinessController", "No internet connection, exiting");
				    	CriticalErrorDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.no_connection));
			        	return true;
			        }
			        
					String fixedDistributorMac = BusinessGlobal.getMac();
					if (fixedDistributorMac == null) {
						FileLog.Loge("BusinessController", "MAC not found, exiting");
						CriticalErrorDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.mac_not_found));
						return true;
					}
					FileLog.Logd("BusinessController", "Found MAC %s", fixedDistributorMac);
					
					//Verify if mac is already used by trial user, i.e. check if mac_status be able to find the mac to the server
					JSONArray macResponse = client.read(JsonClient.ApiMethod.mac_status);
					// A null response means the request itself failed; the generic critical error
					// dialog is shown without a reason text.
					if (macResponse == null) {
				    	CriticalErrorDialogFragment.createAndShow();
				    	return true;
				    } 
					
					// Only the first element of the response array is read. A success code other
					// than 1 shows the server's reason text as the error.
					JSONObject objName = macResponse.getJSONObject(0);
					int success = objName.getInt("success");
					if(success != 1) {
						FileLog.Loge("BusinessController", "Unexpected JSON mac_status success code %d: %s", success, objName.getString("reason"));
						CriticalErrorDialogFragment.createAndShow(objName.getString("reason"));
						return true;
					}
					
					int status = objName.getInt("status");
					// Status -1 means the server does not know the MAC, so it is registered.
					// objName is replaced by the registration response, so the app_version check
					// below reads that object. registered is not touched here, so createSession
					// then follows the value it already had.
					if(status == -1) { //not exist yet; create one
						JSONArray registerResponse = client.read(JsonClient.ApiMethod.mac_register);
						if (registerResponse == null) {
							CriticalErrorDialogFragment.createAndShow();
							return true;
						}
						
						objName = registerResponse.getJSONObject(0);
						success = objName.getInt("success");
						if(success != 1) {
							FileLog.Loge("BusinessController", "Unexpected JSON mac_register success code %d: %s", objName.getInt("success"), objName.getString("reason"));
							CriticalErrorDialogFragment.createAndShow(objName.getString("reason"));
							return true;
						}
					}
					
					else if (status == 0 || status == 1) //Free or paid
					{
						//Mac already being used by a trial user or paid user
						AppGlobal.businessController.registered = objName.getInt("status") == 1; //free = 0; paid = 1
													
						//get the device type for regular mac
						int type = objName.getInt("type");
						// Status 0 or 1: registered becomes true only for 1. The device type is
						// required, while a missing company_id is ignored and the previous
						// companyId is kept. Any other status value falls through with no state
						// change.
						BusinessGlobal.deviceType = type;
						try {
							int companyID = objName.getInt("company_id");
							AppGlobal.businessController.companyId = companyID;
						} catch (Exception e) {
						}
					}
					
					//Verify app update
					PackageInfo packageInfo = AppGlobal.mainActivity.getPackageManager().getPackageInfo(AppGlobal.mainActivity.getPackageName(), 0);
					int currentVersionCode = packageInfo.versionCode;
					
					//the latest app version comes with the mac_status (or mac_register) response
					int macStatusVersionCode = currentVersionCode;
					try { macStatusVersionCode = objName.getInt("app_version"); } 
					catch (Exception e) { }
					
					// Example: installed version 40, server version 41 and the isUpdating
					// preference unset show the mandatory upgrade dialog and skip createSession.
					// With server version 40, or isUpdating set, createSession runs.
					if (macStatusVersionCode > currentVersionCode && !isUpdating())
					{//Trigger the mandatory update dialog
						UpgradeDialogFragment.createAndShow(false);
					}
					else
					{
						//do the regular trial user validation
						AppGlobal.businessController.createSession();						
					}
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "onStartup1 exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}
	/**
	 * Reads the isUpdating flag from the default preferences, false when it was never written.
	 * onStartup uses it to hold back the mandatory upgrade dialog, and createSession resets it to
	 * false.
	 */
	public boolean isUpdating(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		return prefs.getBoolean("isUpdating", false);
	}
	/**
	 * commit writes synchronously, so the flag is on disk before the method returns.
	 */
	public void updateIsUpdating(boolean isUpdating){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isUpdating", isUpdating);
        editor.commit();
	}
	/**
	 * Repeats the version check of onStartup on a new background thread. It ignores the isUpdating
	 * flag and opens the upgrade dialog with true instead of false. When no newer version exists,
	 * a toast is posted to the UI thread only if showToast is set. A failed mac_status call shows
	 * the critical error dialog; other exceptions are only logged.
	 */
	public void checkForUpdateNewVersion(final boolean showToast) {

		Helper.log("checkForUpdateNewVersion ");
		Thread postThread = new Thread(new Runnable() {
			@Override
			public void run() {
								
				try {
					JsonClient client = new JsonClient();
					JSONArray macResponse = client.read(JsonClient.ApiMethod.mac_status);
					if (macResponse == null) {
				    	CriticalErrorDialogFragment.createAndShow();
				    	return;
				    } 
					
					JSONObject objName = macResponse.getJSONObject(0);
					int success = objName.getInt("success");
					if(success != 1) {
						FileLog.Loge("BusinessController", "Unexpected JSON mac_status success code %d: %s", success, objName.getString("reason"));
						CriticalErrorDialogFragment.createAndShow(objName.getString("reason"));
						return;
					}
					
				
					//Verify app update
					PackageInfo packageInfo = AppGlobal.mainActivity.getPackageManager().getPackageInfo(AppGlobal.mainActivity.getPackageName(), 0);
					int versionCode = packageInfo.versionCode;
					
					//verify the app_version from macstatus
					int macStatusVersionCode = versionCode;
					try { macStatusVersionCode = objName.getInt("app_version"); } 
					catch (Exception e) { }
					
					if (macStatusVersionCode > versionCode)
					{//Trigger the dialog update 
						UpgradeDialogFragment.createAndShow(true);
					}
					else if (showToast)
					{//Just Show a toast
						AppGlobal.mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() { 
								Toast.makeText(GlobalContext.context,GlobalContext.context.getString(com.brametor.R.string.updates_not_found),Toast.LENGTH_LONG).show();
							}
						});
					
					}
				} catch (Exception e) {
					FileLog.Logd("BusinessController", "onStartup2 exception: "+e.toString());
					Helper.logError("BusinessController checkForUpdateNewVersion exception: ", e);
					e.printStackTrace();
				}
				
			}
		
		});
		postThread.start();
	}
	/**
	 * Clears the isUpdating flag, then branches on registered. A registered device with autoLogin
	 * runs loginUser with the stored credentials on the UI thread; without autoLogin the login
	 * dialog opens. An unregistered device gets the trial dialog with trialExpired already set.
	 */
	public void createSession() {
		updateIsUpdating(false);
		if (AppGlobal.businessController.registered) { //get the session to decide if it is fixed device if status is registered device
			if (autoLogin) {
				AppGlobal.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						AppGlobal.businessController.loginUser(AppGlobal.businessController.autoLoginUserId, AppGlobal.businessController.autoLoginUserPassword); 
					}						
				});
			}
			else
				LoginDialogFragment.createAndShow(registered && firstLogin);
		}
		else
		{ //Trial user
			AppGlobal.businessController.trialExpired = true;
			TrialDialogFragment.createAndShow(true);
		}
		return;
	}

	/**
	 * Called from the trial dialog. An expired trial needs a login first; otherwise the critical
	 * data is loaded directly. After createSession the flag is always true, so this path opens the
	 * login dialog.
	 */
	public void onTrialLogin() {
		if (trialExpired)
			LoginDialogFragment.createAndShow(registered && firstLogin);
		else
			loadCriticalData();
	}
	
	/**
	 * A known company goes straight to the licence agreement. With companyId 0 the user must first
	 * enter a reseller code, which reaches requestLicense through onResellerCodeEntered.
	 */
	public void onTrialRegister() {
		if (companyId > 0) {
			requestLicense();
		}
		else
			ResellerCodeDialogFragment.createAndShow();
	}
	
	/**
	 * Keeps the credentials as registration data only when no registration user id is pending, and
	 * sets the auto-login credentials when requested. Settings are saved before loginUser is
	 * called, so the stored credentials persist even if the login then fails.
	 */
	public void onLogin(boolean autoLogin, String userId, String password) {
		if (AppGlobal.businessController.registrationUserId == null) {
			AppGlobal.businessController.registrationFirstName = null;
			AppGlobal.businessController.registrationLastName = null;
			AppGlobal.businessController.registrationUserId = userId;
			AppGlobal.businessController.registrationUserPassword = password;
		}
		
		AppGlobal.businessController.autoLogin = autoLogin;
		if(autoLogin) {
			AppGlobal.businessController.autoLoginUserId = userId;
			AppGlobal.businessController.autoLoginUserPassword = password;
		}
		AppGlobal.businessController.saveSettings();
		
		AppGlobal.businessController.loginUser(userId, password);
	}
	
	/**
	 * Sends user_register from the wait dialog. A refused registration reopens the registration
	 * form with the entered values and shows the server reason over it. On success the device
	 * counts as registered, the data is saved, and a verification message appears. Its
	 * continuation either logs in directly with the new credentials or, for device type 21, opens
	 * the login dialog.
	 */
	public void registerUser(final String firstName, final String lastName, final String userId, final String userPwd, final boolean autoLogin) {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.registration), AppGlobal.mainActivity.getString(com.brametor.R.string.registering_user), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();
				
				Bundle params = new Bundle();
				params.putString("f_name", firstName);
				params.putString("l_name", lastName);
				params.putString("username", userId);
				params.putString("password", userPwd);
				
				// A null response means the request failed; the generic critical error is shown
				// and no registration state changes.
				JSONArray macResponse = client.read(JsonClient.ApiMethod.user_register, params);
				if (macResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					{
						JSONObject objName = macResponse.getJSONObject(0);
						if (objName.getInt("success") != 1) {
							RegisterUserDialogFragment.createAndShow(firstName, lastName, userId, userPwd, autoLogin);
							MessageBoxDialogFragment.createAndShow(objName.getString("reason"));
							return true;
						}
					}
					
					AppGlobal.businessController.registered = true;
					AppGlobal.businessController.firstLogin = true;
					AppGlobal.businessController.registrationFirstName = firstName;
					AppGlobal.businessController.registrationLastName = lastName;
					AppGlobal.businessController.registrationUserId = userId;
					AppGlobal.businessController.registrationUserPassword = userPwd;
					
					AppGlobal.businessController.autoLogin = autoLogin;
					if(autoLogin) {
						AppGlobal.businessController.autoLoginUserId = userId;
						AppGlobal.businessController.autoLoginUserPassword = userPwd;
					}
					AppGlobal.businessController.saveSettings();

					Bundle continuationData = new Bundle();
					continuationData.putString("UserId", userId);
					continuationData.putString("UserPwd", userPwd);
					MessageBoxDialogFragment.ContinuationType continuationType = MessageBoxDialogFragment.ContinuationType.Login;
					if (BusinessGlobal.deviceType == 21)
						continuationType = MessageBoxDialogFragment.ContinuationType.ShowLoginDialog;
					
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.check_verification_email), continuationType, continuationData);
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "registerUser exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Logs out the current session and then logs in as another user.
	 * AppGlobal.changeUserLoginAtThisMoment stays set for the whole switch. Every failure path
	 * clears it at once, while the success path clears it 2 seconds after restarting the activity.
	 */
	public void logoutLogin(final boolean autoLogin, final String userId, final String userPw) {
		
		AppGlobal.changeUserLoginAtThisMoment = true;
		
		new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(com.brametor.R.string.logging_out), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();


				Bundle params = new Bundle();
				params.putString("session", BusinessGlobal.sessionId); 
				params.putString("mac",BusinessGlobal.getMac());
				
				JSONArray loginResponse = client.read(JsonClient.ApiMethod.logout, params);
				Helper.log("logoutLogin: "+loginResponse);
				if (loginResponse == null) {
					AppGlobal.changeUserLoginAtThisMoment = false;
					
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				try {
					JSONObject objName = loginResponse.getJSONObject(0);
					if (objName.getInt("success") != 1) {
						MessageBoxDialogFragment.createAndShow(objName.getString("reason"));
						AppGlobal.changeUserLoginAtThisMoment = false;
						
						return true;    
					}
					else
					{
						AppGlobal.businessController.close();
						//Release and delete the databases, clear the settings and log in again
						AppGlobal.mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each database helper is released before its file is deleted, so
								// no open helper still points at the removed file.
								DatabaseHelper.releaseInstance();
								GlobalContext.context.deleteDatabase("brametor.db");
								AppController.getInstance().releaseWritableEPGDatabase();	
								AppGlobal.mainActivity.deleteDatabase("brametor-epg.db");
								  
								 	// Clears all default preferences, then writes the in-memory
								 	// settings back, so only the keys saveSettings writes survive.
								 	// Dropped keys include vodLastUpdated, epgLastUpdated,
								 	// isUpdating, epgDurationIdDays and build42. With build42
								 	// gone, the next loadSettings runs the one-time parental
								 	// control and bandwidth reset again.
								 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
					    			SharedPreferences.Editor editor = prefs.edit();
					    			editor.clear();
							        editor.commit();
									AppGlobal.businessController.saveSettings();
									
								// onLogin stores the new user's credentials and starts loginUser
								// before the activity is relaunched with a cleared task.
								AppGlobal.businessController.onLogin(autoLogin, userId, userPw); 
								Helper.log("TVSTATE: onPause AppGlobal.changeUserLoginAtThisMoment 2 "+AppGlobal.changeUserLoginAtThisMoment);
								
									
								Intent intent = new Intent(AppGlobal.mainActivity.getIntent()); 
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								AppGlobal.mainActivity.startActivity(intent);  
								  
								 // The Handler is created inside this UI-thread runnable, so it
								 // uses that thread's looper and the 2000 ms delayed reset also
								 // runs on the UI thread.
								 new Handler().postDelayed(new Runnable(){
								     public void run() {
										AppGlobal.changeUserLoginAtThisMoment = false;
										
								     }
								 }, 2000L);  
								 Helper.log("TVSTATE: onPause AppGlobal.changeUserLoginAtThisMoment 3 "+AppGlobal.changeUserLoginAtThisMoment);
							}
						});
						 
				
					}
				} catch (Exception e) {
					AppGlobal.changeUserLoginAtThisMoment = false;
					FileLog.Logd("BusinessController", "logoutLogin exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}
	/**
	 * Sends the login request with the user name, the password, the device's ANDROID_ID as udid
	 * and getModel's text as model. A failure code opens a message box whose continuation carries
	 * the credentials. Success stores the session, EPG version, branding, feature flags, PIN and
	 * user info, then posts loadCriticalData to the UI thread.
	 */
	public void loginUser(final String userId, final String userPwd) {
		new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(com.brametor.R.string.logging_in), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				String androidId = Settings.Secure.getString(GlobalContext.context.getContentResolver(), Settings.Secure.ANDROID_ID);
								
				JsonClient client = new JsonClient();
				
				// Stored globally before the request, so it holds this password even when the
				// login fails.
				BusinessGlobal.password = userPwd;
				
				String defaultBrand = getModel();
				Bundle loginParams = new Bundle(); 
				loginParams.putString("username", userId); 
				loginParams.putString("password", userPwd);
				loginParams.putString("udid", androidId); 
				loginParams.putString("model", defaultBrand);
				
				JSONArray loginResponse = client.read(JsonClient.ApiMethod.login, loginParams);
				if (loginResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					JSONObject objName = loginResponse.getJSONObject(0);
					int code = objName.getInt("success");
					
					if (code != 1) {
						Bundle continuationData = new Bundle();
						continuationData.putString("UserId", userId);
						continuationData.putString("UserPwd", userPwd);
						String content = objName.getString("reason");
						MessageBoxDialogFragment.ContinuationType continuationType = MessageBoxDialogFragment.ContinuationType.ShowLoginDialog;
						// Failure codes choose the message box continuation: -28 starts
						// registration, -8 opens the signup web page, and any other code reopens
						// the login dialog.
						switch (code) {
						case -28:
							continuationType = MessageBoxDialogFragment.ContinuationType.StartRegistration;
							break;
						case -8:
							continuationType = MessageBoxDialogFragment.ContinuationType.SignupWebPage;
							break;
						}
						MessageBoxDialogFragment.createAndShow(content, continuationType, continuationData);
						return true;
					}
					{
						AppGlobal.businessController.registrationFirstName = null;
						AppGlobal.businessController.registrationLastName = null;
						AppGlobal.businessController.registrationUserId = null;
						AppGlobal.businessController.registrationUserPassword = null;
						AppGlobal.businessController.firstLogin = false;
						AppGlobal.businessController.lastLoginUserId = userId;
						
						BusinessGlobal.epgVersion = objName.getString("version");
						Helper.log("EPG VERSION: cachedEpgVersion="+AppGlobal.businessController.cachedEpgVersion+", version="+BusinessGlobal.epgVersion);
						// A first login or a changed server version sets nextEpgUpdate to now. The
						// new version is held only in memory until saveSettings runs after
						// user_info.
						if (AppGlobal.businessController.cachedEpgVersion == null || !BusinessGlobal.epgVersion.equals(AppGlobal.businessController.cachedEpgVersion)) {
							AppGlobal.businessController.nextEpgUpdate = System.currentTimeMillis();
							AppGlobal.businessController.cachedEpgVersion = BusinessGlobal.epgVersion;
						}
						BusinessGlobal.sessionId = objName.getString("session");
						AppGlobal.businessController.heartbeatPeriodMin = objName.getInt("heartbeat");
						BusinessGlobal.userId = objName.getInt("uid");
						AppGlobal.businessController.userRating = objName.getInt("rating");
						
						// Both timestamps are read back from preferences. loadCriticalData later
						// compares epgLastUpdated with the current time to decide on an EPG
						// refresh.
						AppGlobal.businessController.vodLastUpdated = getVodLastUpdated(); 
						AppGlobal.businessController.epgLastUpdated = getEpgLastUpdated();
						
											
						//About dialog	
						Log.d("BrameTor","aboutjson macResponse22 "+objName.opt("about"));
						// The about object is optional, but when it is present all four keys are
						// required. A missing one throws, and the whole login ends in the critical
						// error dialog.
						if(!objName.isNull("about"))
						{
							JSONObject aboutjson = objName.getJSONObject("about");
							Log.d("BrameTor","aboutjson macResponse2 "+aboutjson);
							
							AppGlobal.businessController.about_logo = aboutjson.getString("about_logo");
							AppGlobal.businessController.about_isp = aboutjson.getString("about_isp");
							AppGlobal.businessController.about_note = aboutjson.getString("about_note");
							AppGlobal.businessController.about_img = aboutjson.getString("about_img");
						}
						
						// These keys are required. isp_domain and isp_logo fill both the isp_
						// fields and the company fields.
						AppGlobal.businessController.isp_domain = objName.getString("isp_domain");
						AppGlobal.businessController.isp_logo = objName.getString("isp_logo");
						
						AppGlobal.businessController.companyName = objName.getString("isp_name");
						AppGlobal.businessController.companyDomainName = objName.getString("isp_domain");
						AppGlobal.businessController.companyLogo = objName.getString("isp_logo");
						// Popup values are optional and kept in locals. They reach the fields only
						// after user_info has been read, so a failure there leaves the previous
						// popup values in place.
						String popup_message = null;
						try {
							if (objName.has("message"))
								popup_message = objName.getString("message");
						}
						catch (Exception e){
							Helper.log("ExceptionException: "+e);
						}
						String popup_message_btn_text = null;
	
						try {
							if (objName.has("btn_txt"))
								popup_message_btn_text = objName.getString("btn_txt");
						}
						catch (Exception e){
							Helper.log("ExceptionException: "+e);
						}
	
	
						String popup_message_btn_url = null;
						try {		
							if (objName.has("btn_url"))
							popup_message_btn_url = objName.getString("btn_url");
						}
						catch (Exception e){
							Helper.log("ExceptionException: "+e);
						}
						
						// Only the first feature object is read. Each flag arrives as a string and
						// is parsed to an int. A missing key leaves the current BusinessGlobal
						// value, and a non-numeric value is logged and also leaves it unchanged.
						if (objName.has("feature")) {
							JSONArray featureArr = objName.getJSONArray("feature");
							Helper.log("featureArr: "+featureArr);
							if (featureArr.length() > 0) {
								JSONObject featureObj = featureArr.getJSONObject(0);
								
								if (featureObj.has("livetv")) {
									try {
										BusinessGlobal.liveTvEnabled = Integer.parseInt(featureObj.getString("livetv"));
									}
									catch (Exception e) {
										Helper.logError("error getting livetvenabled", e);
									}
								}
								
								if (featureObj.has("pvr")) {
									try {
										BusinessGlobal.pvrEnabled = Integer.parseInt(featureObj.getString("pvr"));
									}
									catch (Exception e) {
										Helper.logError("error getting pvrenabled", e);
									}
								}
								
								if (featureObj.has("replay")) {
									try {
										BusinessGlobal.replayEnabled = Integer.parseInt(featureObj.getString("replay"));
									}
									catch (Exception e) {
										Helper.logError("error getting replayenabled", e);
									}
								}
								
								if (featureObj.has("vod")) {
									try {
										BusinessGlobal.vodEnabled = Integer.parseInt(featureObj.getString("vod"));
									}
									catch (Exception e) {
										Helper.logError("error getting vodenabled", e);
									}
								}
								
								if (featureObj.has("pip")) {
									try {
										BusinessGlobal.pipEnabled = Integer.parseInt(featureObj.getString("pip"));
									}
									catch (Exception e) {
										Helper.logError("error getting pipEnabled", e);
									}
								}
								
								if (featureObj.has("epg")) {
									try {
										BusinessGlobal.epgEnabled = Integer.parseInt(featureObj.getString("epg"));
									}
									catch (Exception e) {
										Helper.logError("error getting epgEnabled", e);
									}
								}

								if (featureObj.has("fav")) {
									try {
										BusinessGlobal.favoritesEnabled = Integer.parseInt(featureObj.getString("fav"));
									}
									catch (Exception e) {
										Helper.logError("error getting favorites", e);
									}
								}
							}
						}
						
						//read and store the alert id
						try {
							// Optional; without an alert key, alertId keeps its previous value.
							AppGlobal.businessController.alertId = objName.getInt("alert");
						} catch(Exception e) {
						}
					
						//Parental Control Pin retrieving
						if (objName.has("PIN")) {
							// The server PIN replaces the local one. Any PIN other than 0000
							// clears the default flag, and saveSettings after user_info below
							// persists both.
							AppGlobal.businessController.parentalControlPassword = objName.getString("PIN");
							if (AppGlobal.businessController.isDefaultParentalControlPassword && AppGlobal.businessController.parentalControlPassword.equals("0000") == false) {
							    AppGlobal.businessController.isDefaultParentalControlPassword = false;
							}    
						}  
						
						FileLog.Logd("BusinessController", "Logged in successfully: user id %d, mac %s", BusinessGlobal.userId, BusinessGlobal.getMac());
						
						//find out the right company_id
						JSONArray macResponse = client.read(JsonClient.ApiMethod.mac_status);
						// A second mac_status call refreshes companyId for the logged-in device. A
						// null response, a failure code or another status leaves it unchanged.
						if (macResponse != null) {
							JSONObject objNameTmp = macResponse.getJSONObject(0);
							int successTmp = objNameTmp.getInt("success");
							int status = objNameTmp.getInt("status");
							
							//check mac device status
							if(successTmp == 1 && (status == 0 || status == 1)) { 
								Log.d("BrameTor","isp_logoisp_logo "+objNameTmp.getString("isp_logo"));
								try {
									int companyID = objNameTmp.getInt("company_id");
									AppGlobal.businessController.companyId = companyID;
								} catch (Exception e) {
								}
							}
						}
											
						// user_info is required: any failure here, including no response, reaches
						// the outer catch and the critical error dialog, so loadCriticalData is
						// not posted.
						JSONArray objNamesArr = client.read(JsonClient.ApiMethod.user_info);
						objName = objNamesArr.getJSONObject(0);
									Helper.log("user_info objName: "+objName);
									String firstName = objName.get("f_name").toString();
									String lastName = objName.get("l_name").toString();
									String companyUrl = objName.get("company_url").toString();
									
						AppGlobal.businessController.taxPst = objName.getInt("pst");
						AppGlobal.businessController.taxGst = objName.getInt("gst");
						//Store User Info
						AppGlobal.businessController.registrationFirstName = firstName;
						AppGlobal.businessController.registrationLastName = lastName;
						// Persists everything gathered so far, including cachedEpgVersion, the
						// server PIN and the user's names.
						AppGlobal.businessController.saveSettings();

						AppGlobal.businessController.company_url = companyUrl;
						AppGlobal.businessController.popupMessage = popup_message;
						AppGlobal.businessController.popupMessageBtnText = popup_message_btn_text;
						AppGlobal.businessController.popupMessageBtnUrl = popup_message_btn_url;
						// Runs loadCriticalData on the UI thread only after every login value
						// above has been stored.
						AppGlobal.mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() { loadCriticalData(); }
						});
					}
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "loginUser exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}

	/**
	 * Builds a manufacturer-model string with spaces replaced by underscores; a null part becomes
	 * empty. Example: manufacturer "Maker One" and model "TV 2" give Maker_One-TV_2, and a null
	 * manufacturer with the same model gives -TV_2.
	 */
	private String getModel()
	{
		String manufactor = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		if (manufactor == null)
			manufactor = "";

		if (model == null)
			model = "";
		return manufactor.replace(" ", "_")+"-"+model.replace(" ", "_");
	}
	
	/**
	 * After the user accepts the agreement, the registration form opens empty.
	 */
	public void onLicenseAgreed() {
		RegisterUserDialogFragment.createAndShow();
	}
	
	/**
	 * Validates a reseller code through company_code; a null code is sent as an empty string. On
	 * failure, a null code ends in the critical error dialog, while a typed code shows the reason
	 * and then reopens the code dialog. On success the company details are stored and
	 * requestLicense starts on the UI thread.
	 */
	public void onResellerCodeEntered(final String code) {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.registration), AppGlobal.mainActivity.getString(com.brametor.R.string.validating_reseller_code), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();
			    
			    Bundle params = new Bundle();
				params.putString("code", code == null ? "" : code);
				
				JSONArray macResponse = client.read(JsonClient.ApiMethod.company_code, params);
				if (macResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					JSONObject objName = macResponse.getJSONObject(0);
					if (objName.getInt("success") != 1) {
						if (code == null)
							CriticalErrorDialogFragment.createAndShow(objName.getString("reason"));
						else
							MessageBoxDialogFragment.createAndShow(objName.getString("reason"), MessageBoxDialogFragment.ContinuationType.ShowResellerCodeDialog);
						return true;
					}
					
					AppGlobal.businessController.companyName = objName.getString("isp_name");
					AppGlobal.businessController.companyDomainName = objName.getString("isp_domain");
					AppGlobal.businessController.companyLogo = objName.getString("isp_logo");
					try {
						int companyID = objName.getInt("company_id");
						AppGlobal.businessController.companyId = companyID;
					} catch (Exception e) {
					}
					AppGlobal.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() { AppGlobal.businessController.requestLicense(); }
					});
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "onResellerCodeEntered exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}
	
	/**
	 * Reopens the registration form filled with the pending registration values and the current
	 * autoLogin choice.
	 */
	public void onUpdateRegistration() {
		RegisterUserDialogFragment.createAndShow(registrationFirstName, registrationLastName, registrationUserId, registrationUserPassword, autoLogin);
	}

	/**
	 * Asks the server to resend the verification message with re_verify. A refusal shows the
	 * server reason in a message box and does not end the app flow.
	 */
	public void onResendConfirmation(final String userId, final String userPassword) {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.registration), AppGlobal.mainActivity.getString(com.brametor.R.string.resending_confirmation), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();
				
				Bundle params = new Bundle();
				params.putString("username", userId);
				params.putString("password", userPassword);
				
				JSONArray macResponse = client.read(JsonClient.ApiMethod.re_verify, params);
				if (macResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					JSONObject objName = macResponse.getJSONObject(0);
					if (objName.getInt("success") != 1) {
						MessageBoxDialogFragment.createAndShow(objName.getString("reason"));
						return true;
					}
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.check_verification_email));
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "onResendConfirmation exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}

	/**
	 * Requests a password reset with forgot_pwd. Unlike onResendConfirmation, a refusal here shows
	 * the reason in the critical error dialog.
	 */
	public void onResetPassword(final String userId) {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.registration), AppGlobal.mainActivity.getString(com.brametor.R.string.resetting_password), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();
				
				Bundle params = new Bundle();
				params.putString("username", userId);
				
				JSONArray macResponse = client.read(JsonClient.ApiMethod.forgot_pwd, params);
				if (macResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					JSONObject objName = macResponse.getJSONObject(0);
					if (objName.getInt("success") != 1) {
						CriticalErrorDialogFragment.createAndShow(objName.getString("reason"));
						return true;
					}
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.check_password_email));
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "onResendConfirmation exception: "+e.toString());
					e.printStackTrace();
			    	CriticalErrorDialogFragment.createAndShow();
				}
				return true;
			}
		});
	}

	/**
	 * Opens the signup page in a browser, passing this device's MAC as the mac query parameter.
	 */
	public void showSignupWebPage() {
		Uri uri = Uri.parse("http://portal.example/Signup.aspx?mac="+BusinessGlobal.getMac());
		Intent web = new Intent(Intent.ACTION_VIEW, uri);
		AppGlobal.mainActivity.startActivity(web);
	}
	
	/**
	 * Fills the settings fields from the default preferences. Order matters: the parental control
	 * values are read first and then overwritten by the one-time build42 reset. The bandwidth
	 * value is mapped before the build42 flag is cleared at the end, so the reset runs once until
	 * that key is removed.
	 */
	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		if (prefs == null) {
			return;
		}
		 
		int versionCode = 0;
		try {
			PackageInfo packageInfo = AppGlobal.mainActivity.getPackageManager().getPackageInfo(AppGlobal.mainActivity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch(Exception e) {}
		
		//true until the one-time reset of parental control and bandwidth settings below has run
		boolean build42 = prefs.getBoolean("build42", true);
		
		lastPlaybackUri = prefs.getString("lastChannel", null);
		prevPlaybackUri = prefs.getString("prevPlaybackUri", null);
		
		firstLogin = prefs.getBoolean("firstLogin", true);
		registrationFirstName = prefs.getString("registrationFirstName", null);
		registrationLastName = prefs.getString("registrationLastName", null);
		registrationUserId = prefs.getString("registrationUserId", null);
		// saveSettings stores passwords encrypted, and they are decrypted here.
		registrationUserPassword = BusinessGlobal.decrypt(prefs.getString("registrationUserPassword", null));
		cachedEpgVersion = prefs.getString("cachedEpgVersion", null);
		
		// Auto-login needs both a stored user id and a stored password. If either is null or
		// empty, auto-login is switched off and both values are discarded.
		autoLogin = prefs.getBoolean("autoLogin", false);
		if (autoLogin) {
			autoLoginUserId = prefs.getString("autoLoginUserId", null);
			autoLoginUserPassword = BusinessGlobal.decrypt(prefs.getString("autoLoginUserPassword", null));
			if (autoLoginUserId == null || autoLoginUserPassword == null || autoLoginUserId.isEmpty() || autoLoginUserPassword.isEmpty()) {
				autoLogin = false;
				autoLoginUserId = null;
				autoLoginUserPassword = null;
			}
		}
		
		// Defaults are 3 hours of traffic saving and 1 for the LC value; Helper.hours turns the
		// hour count into milliseconds.
		trafficSavingTime = prefs.getInt("trafficSavingTime", 3);
		trafficSavingTimeLC = prefs.getInt("trafficSavingTimeLC", 1);
		trafficSavingTimeMilis = Helper.hours(trafficSavingTime);
		
		displayTechnicalInfo = prefs.getBoolean("displayTechnicalInfo", false);
		applyParentalControl = prefs.getBoolean("applyParentalControl", true);
		parentalControlPassword = prefs.getString("parentalControlPassword", "0000");
		parentalControlRating = prefs.getInt("parentalControlRating", 18); //18
		isDefaultParentalControlPassword = prefs.getBoolean("isDefaultParentalControlPassword", true);
		// A stored PIN other than 0000 forces the default flag off, even if the stored flag says
		// otherwise.
		if (isDefaultParentalControlPassword && parentalControlPassword.equals("0000") == false) {
		    isDefaultParentalControlPassword = false;
		}   
		
		if (build42) {
			applyParentalControl = true;
			parentalControlPassword = "0000";
			parentalControlRating = 18; //18
			isDefaultParentalControlPassword = true;
		}
		
		defaultAudioChannel = prefs.getInt("defaultAudioChannel", 0);
		defaultClosedCaptions = prefs.getInt("defaultClosedCaptions", 0);

		programReminder = prefs.getBoolean("programReminder", false); 
		
		channelSwitchType = prefs.getInt("channelSwitchType", 0);
		recprdingType = prefs.getInt("recprdingType", 1);			
		isPlaybarChannelListVisible = prefs.getBoolean("isPlaybarChannelListVisible", false);
		isPlaybarNumpadVisible = prefs.getBoolean("isPlaybarNumpadVisible", false);
		
		//values 0..3 are old bandwidth indexes, mapped to the current values
		defaultVideoBandwidth = prefs.getInt("defaultVideoBandwidth", 2500000);
		// Stored values 0 to 3 become -4, -4, 2,500,000 and 800,000. Anything outside that range
		// is kept, except on the build42 run, where it is reset to 2,500,000. Example: a saved -4
		// falls outside 0 to 3, so on later runs it stays -4 rather than being mapped again.
		if (defaultVideoBandwidth < 0 || defaultVideoBandwidth > 3) {
			if (build42) {
				defaultVideoBandwidth = 2500000;
			}
		}
		else {
			switch(defaultVideoBandwidth) {
			case 0: defaultVideoBandwidth = -4; break;
			case 1: defaultVideoBandwidth = -4; break;
			case 2: defaultVideoBandwidth = 2500000; break;
			case 3: defaultVideoBandwidth = 800000; break;
			default: defaultVideoBandwidth = -4; break;
			}
		}
		
		// Marks the one-time reset as done; commit writes it before the method returns.
		if (build42) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("build42", false);
			editor.commit();
		}
		
	}
		
	/**
	 * Writes the settings fields to the default preferences with apply, which stores them
	 * asynchronously, unlike the commit calls elsewhere in this class. Auto-login credentials are
	 * written only while autoLogin is on. When it is off, older stored credentials remain, but
	 * loadSettings ignores them because it reads them only when autoLogin is true. The traffic
	 * saving time is also recomputed and copied to AppGlobal.
	 */
	public void saveSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("lastChannel", lastPlaybackUri);
		editor.putString("prevPlaybackUri", prevPlaybackUri);
		editor.putBoolean("autoLogin", autoLogin);
		editor.putBoolean("firstLogin", firstLogin);
		editor.putString("cachedEpgVersion", cachedEpgVersion);

		editor.putString("registrationFirstName", registrationFirstName);
		editor.putString("registrationLastName", registrationLastName);
		editor.putString("registrationUserId", registrationUserId);
		editor.putString("registrationUserPassword", BusinessGlobal.encrypt(registrationUserPassword));

		if (autoLogin) {
			editor.putString("autoLoginUserId", autoLoginUserId);
			editor.putString("autoLoginUserPassword", BusinessGlobal.encrypt(autoLoginUserPassword));
		}

		editor.putInt("trafficSavingTime", trafficSavingTime);
		editor.putInt("trafficSavingTimeLC", trafficSavingTimeLC);

		editor.putBoolean("displayTechnicalInfo", displayTechnicalInfo);
	
		editor.putBoolean("applyParentalControl", applyParentalControl);
		editor.putString("parentalControlPassword", parentalControlPassword);
		editor.putInt("parentalControlRating", parentalControlRating);
		editor.putBoolean("isDefaultParentalControlPassword", isDefaultParentalControlPassword);
		
		editor.putInt("defaultVideoBandwidth", defaultVideoBandwidth);
		editor.putInt("defaultAudioChannel", defaultAudioChannel);
		editor.putInt("defaultClosedCaptions", defaultClosedCaptions);
		editor.putInt("channelSwitchType", channelSwitchType);
		editor.putInt("recprdingType", recprdingType);
		editor.putBoolean("programReminder", programReminder);
		editor.putBoolean("isPlaybarNumpadVisible", isPlaybarNumpadVisible);
		editor.putBoolean("isPlaybarChannelListVisible", isPlaybarChannelListVisible);
		
		editor.apply();
		
		AppGlobal.trafficSavingTime = trafficSavingTimeMilis = Helper.hours(trafficSavingTime);
	}

	/**
	 * Refreshes the channel cache from the active channels in the database. A null or empty result
	 * keeps the previous cache instead of clearing it.
	 */
	public void updateChannels() {
		ArrayList<Channel> channels = ChannelsDataAdapter.getActiveChannels();
		if(channels == null || channels.isEmpty()) {
			return;
		}
		cachedChannels = channels;
	}
	
	/**
	 * Loaded on first use by getChannels and replaced only by a non-empty updateChannels result.
	 */
	private ArrayList<Channel> cachedChannels = null;
	
	/**
	 * Returns the cached channels, loading them on first use. With parental control on and no
	 * matching PIN entered, it returns a new filtered list instead. When nothing is cached, the
	 * result is null with parental control off and an empty list with it on.
	 */
	public ArrayList<Channel> getChannels() {
		if(cachedChannels == null) {
			updateChannels();
		}
		
		ArrayList<Channel> channels = cachedChannels;
		if (applyParentalControl) {
			
			//check if timeout expired
			if(parentalControlTemporaryDisabled > 0) {
				// The entered PIN expires 8 hours after it was accepted. Both the timestamp and
				// the entered PIN are cleared, so the filter below applies again.
				long timeoutPeriod = System.currentTimeMillis() - parentalControlTemporaryDisabled;
				if (timeoutPeriod > PIN_EXPIRATION_TIMEOUT) {
					parentalControlTemporaryDisabled = 0;
					enteredParentalControlPassword = null;
				}
				
			}

			if (enteredParentalControlPassword == null || !enteredParentalControlPassword.equals(parentalControlPassword)) {
				channels = new ArrayList<Channel>();
			
				if(cachedChannels != null) {
					for(Channel channel: cachedChannels) {
						// A rating of 0 is always shown, and the comparison is strict. Example
						// with limit 18: ratings 0 and 16 are kept, while 18 and 21 are dropped.
						if (channel.rating == 0 || channel.rating < parentalControlRating) {
							channels.add(channel);
						}
					}
				}
			}
		}
		
		return channels;
	}	
	
	/**
	 * Silent reports run on a background-priority thread and show no dialogs. Otherwise the same
	 * work runs inside a wait dialog and the result is shown to the user.
	 */
	public void reportIssue(final String description, final boolean silent) {
		if (silent) {
			new Thread(new Runnable() {
			    public void run() {
			        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					reportIssueInternal(description, silent);
			    }
			}).start();
		}
		else {
			new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(com.brametor.R.string.sending_report), new WaitingDialog.CompletionChecker() {
				public boolean checkCompletion() {
					reportIssueInternal(description, silent);
					return true;
				}		
			});
		}
	}
	
	/**
	 * Sends the new PIN with user_pin_update and changes the local PIN only after the server
	 * accepts it. This method does not call saveSettings, so the new PIN is stored only by a later
	 * save.
	 */
	public void updateParentalControlPin(final String pin) {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.settings_dialog_title), AppGlobal.mainActivity.getString(com.brametor.R.string.updating_pin), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				try {
					JsonClient client = new JsonClient();
					
					Bundle params = new Bundle();
					params.putString("pin", pin);
					
					JSONArray macResponse = client.read(JsonClient.ApiMethod.user_pin_update, params);
					if (macResponse == null) {
						FileLog.Logd("BusinessController", "JSON request user_pin_update failed");
						MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_error));
						return true;
					}
	
					JSONObject objName = macResponse.getJSONObject(0);
					int code = objName.getInt("success");
					if (code != 1) {
						FileLog.Loge("BusinessController", "Unexpected JSON user_pin_update success code %d: %s", code, objName.getString("reason"));
						MessageBoxDialogFragment.createAndShow(objName.getString("reason"));
						return true;
					}
					
					// A changed PIN also clears any entered PIN and its timer, so rated channels
					// are hidden again. Sending the current PIN again leaves the entered PIN and
					// its timer as they are.
					if(!AppGlobal.businessController.parentalControlPassword.equals(pin)) {
						AppGlobal.businessController.parentalControlPassword = pin;
					    if (AppGlobal.businessController.isDefaultParentalControlPassword && AppGlobal.businessController.parentalControlPassword.equals("0000") == false) {
						    AppGlobal.businessController.isDefaultParentalControlPassword = false;
						}   
						AppGlobal.businessController.enteredParentalControlPassword = null;
						AppGlobal.businessController.parentalControlTemporaryDisabled = 0;
					}
					return true;
				}
				catch (Exception e) {
					FileLog.Logd("BusinessController", "updateParentalControlPin exception: "+e.toString());
					e.printStackTrace();
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_error));
					return true;
				}
			}
		});
	}

	/**
	 * Asks the server to email the PIN for lastLoginUserId through forgot_pin. Request failures
	 * and exceptions show the generic sending error, and a refusal shows the server reason.
	 */
	public void emailParentalControlPin() {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.settings_dialog_title), AppGlobal.mainActivity.getString(com.brametor.R.string.sending_pin), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				try {
					JsonClient client = new JsonClient();
					
					Bundle params = new Bundle();
					params.putString("username", AppGlobal.businessController.lastLoginUserId);
					
					JSONArray macResponse = client.read(JsonClient.ApiMethod.forgot_pin, params);
					if (macResponse == null) {
						FileLog.Logd("BusinessController", "JSON request forgot_pin failed");
						MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_error));
						return true;
					}
	
					JSONObject objName = macResponse.getJSONObject(0);
					int code = objName.getInt("success");
					if (code != 1) {
						FileLog.Loge("BusinessController", "Unexpected JSON forgot_pin success code %d: %s", code, objName.getString("reason"));
						MessageBoxDialogFragment.createAndShow(objName.getString("reason"));
						return true;
					}

					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.check_pin_email));
					return true;
				} 
				catch (Exception e) {
					FileLog.Logd("BusinessController", "emailParentalControlPin exception: "+e.toString());
					e.printStackTrace();
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_error));
					return true;
				}
			}
		});
	}
	
	/**
	 * True from ProvisioningTask.onPreExecute until its onPostExecute or onCancelled. It is
	 * static, so isProvisioning reports it for any controller.
	 */
	private static boolean mDataLoading;
	private static ProvisioningTask mDataLoaderTask;
	
	public static boolean isProvisioning(){
		return mDataLoading;
	}
	
	/**
	 * cancel(false) does not interrupt doInBackground. AsyncTask then calls onCancelled instead of
	 * onPostExecute, which restores the vod flag without sending the loaded broadcast. The
	 * reference is dropped only when the task was not already cancelled.
	 */
	public static void cancelProvisioning(){
		if(mDataLoaderTask != null){
			if(!mDataLoaderTask.isCancelled()){
				mDataLoaderTask.cancel(false);
				mDataLoaderTask = null;
			}
		}
	}
	
	/**
	 * Fetches the agreement text through the alert method with id 99 and shows it with its OK and
	 * cancel labels. A null response, a failure code or a parsing error all end in the critical
	 * error dialog.
	 */
	private void requestLicense() {
		new WaitingDialog(AppGlobal.mainActivity.getString(com.brametor.R.string.registration), AppGlobal.mainActivity.getString(com.brametor.R.string.waiting_user_agreement), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
				JsonClient client = new JsonClient();
				
				Bundle params = new Bundle();
				final int agreementAlertId = 99;
				params.putInt("id", agreementAlertId);
				boolean alertShown = false;
					
				JSONArray macResponse = client.read(JsonClient.ApiMethod.alert, params);
				if (macResponse == null) {
			    	CriticalErrorDialogFragment.createAndShow();
			    	return true;
			    }
				
				try {
					JSONObject objName = macResponse.getJSONObject(0);
					if (objName.getInt("success") == 1) {
						UserAgreementDialogFragment.createAndShow(objName.getString("message"), objName.getString("btn_ok"), objName.getString("btn_cancel"));
						alertShown = true;
					}
					else 
						FileLog.Loge("BusinessController", "Unexpected JSON alert success code %d, skipping registration", objName.getInt("success"));
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "onTrialRegister exception: "+e.toString());
					e.printStackTrace();
				}
				if (!alertShown)
					CriticalErrorDialogFragment.createAndShow();
				return true;
			}
		});
	}
	
	/**
	 * Loads what the player needs before its main screen, inside a wait dialog, in this order: the
	 * EPG refresh decision, channels when the table is empty, PVR items and URLs, the program
	 * cache, the popup message and the mobile network warning, then the background VOD task and
	 * finalizeStartup. cacheEpgData runs after channels are stored, so the cache covers new
	 * channels. An escaping exception shows the critical error dialog and skips the remaining
	 * steps.
	 */
	private void loadCriticalData() {
		new WaitingDialog(AppGlobal.mainActivity.getString(R.string.app_name), AppGlobal.mainActivity.getString(com.brametor.R.string.provisioning), new WaitingDialog.CompletionChecker() {
			public boolean checkCompletion() {
		    try {
		    	
		    		//EPG
		    		boolean info=true;
					// A failing program count is taken to mean an unusable EPG database, and it
					// forces a refresh.
					try {
						ProgramDataAdapter.getProgramsCount(); 
					} catch(Exception e) {
						FileLog.Logd("BusinessController", "ProgramDataAdapter.getProgramsCount() failed %s", e.toString());
						info=false;
					}
					
					// The preference key is epgDurationIdDays; when it was never written, the
					// 4-day default applies.
					int epgDurationDays = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity).getInt("epgDurationIdDays", DEFAULT_EPG_DURATION_IN_DAYS);
					
					{
						boolean epgRefresh = false;
					
						if (info) {
							long currentTime = System.currentTimeMillis();
							
							//refresh when the EPG database is missing or older than 22 hours
							File epgDbFile = new File("/data/data/" + GlobalContext.context.getPackageName() + "/databases/brametor-epg.db");							
							// 22 * 60 * 60 * 1000L = 79,200,000 ms. Example: with epgLastUpdated
							// 23 hours ago, the difference exceeds the limit and the EPG is
							// refreshed. With 0 stored, as after preferences are cleared, any
							// current time exceeds it.
							if (!epgDbFile.exists() ||
									(currentTime - epgLastUpdated) > (22 * 60 * 60 * 1000L)
								)
								epgRefresh = true;
						}
						else
							epgRefresh = true;
											
						if (!info || (epgRefresh)) 
						{
							Helper.log("EPG-PVR refreshing epg: "+epgDurationDays+"  "+BusinessGlobal.epgEnabled);
							// No download happens when the EPG duration preference is 0 or the epg
							// feature flag is 0, even if the database file is missing. The PVR
							// step below then strips program items under the same condition.
							if(epgDurationDays != 0 && BusinessGlobal.epgEnabled != 0)
							{
								AppGlobal.businessController.nextEpgUpdate = System.currentTimeMillis();
								AppGlobal.businessController.cachedEpgVersion = BusinessGlobal.epgVersion;
								AppGlobal.businessController.saveSettings();
																
								// The new version and refresh time are saved before the download
								// starts.
								ChannelsDataAdapter.deleteAllPrograms(); //Truncate all the epg table
								updateEpg();
							}
						}
					}
						
		    	//channels
				int chCount = ChannelsDataAdapter.getChannelCount(); 
				// Channels are downloaded only when the table is empty. Otherwise the stored rows
				// are used as they are and favourites are not refreshed.
				if(chCount == 0) { //update channel
					
					JsonClient client = new JsonClient();
					JSONArray macResponse = client.read(JsonClient.ApiMethod.channel);		
					if (macResponse == null) {
				    	CriticalErrorDialogFragment.createAndShow();
				    	return true;
				    }
					
					for(int i = 0; i < macResponse.length(); ++i) {
						JSONObject objName = macResponse.getJSONObject(i);
						
						Channel neoChannel = new Channel();
						
						neoChannel.id = objName.getInt("channel_id");
						neoChannel.name = objName.getString("name").trim();
						neoChannel.uri = objName.getString("url");
						if(neoChannel.uri == null || "null" == neoChannel.uri) {
							neoChannel.uri = null;
						}
						else {
							neoChannel.uri = neoChannel.uri.trim();
						}
						
						neoChannel.backupUri = objName.getString("url2");
						if(neoChannel.backupUri == null || "null" == neoChannel.backupUri) {
							neoChannel.backupUri = null;
						}
						else {
							neoChannel.backupUri = neoChannel.backupUri.trim();
						}
						
						neoChannel.description = objName.getString("description").trim();
						neoChannel.number = objName.getInt("number");
						neoChannel.quality = objName.getString("quality").trim();
						// price, rating and private are optional; when one is missing, the Channel
						// keeps its default for that field.
						try {
							neoChannel.price = objName.getDouble("price");
						} catch(Exception e) {}
						try {
							neoChannel.rating = objName.getInt("rating");
						} catch(Exception e) {}
						try {
							neoChannel.privateCh = objName.getInt("private");
						} catch(Exception e) {}
						
						neoChannel.imageUri = objName.getString("b_image");
						if(neoChannel.imageUri == null || "null" == neoChannel.imageUri) {
							neoChannel.imageUri = null;
							neoChannel.image = null;
						}
						else {
							// A relative logo path is resolved against the fixed media base. The
							// image field names the local file logo<id>.png in the app's files
							// directory.
							neoChannel.imageUri = com.brametor.common.Uri.resolve("http://media.example/json/", neoChannel.imageUri);
							neoChannel.image = GlobalContext.context.getFilesDir() + "/images/channels/logo" + neoChannel.id + ".png";
						}
						
						ChannelsDataAdapter.add(neoChannel);
					}
					
					// Kept in memory only; nothing in this class writes it to preferences.
					AppGlobal.businessController.channelsLastUpdated = System.currentTimeMillis();
											
					//update the fav whenever the channel is populated
					JSONArray favResponse = client.read(JsonClient.ApiMethod.like_live);			
					Helper.log("favResponse: "+favResponse);
					
					// Favourite channels are marked only after a fresh channel download. Entries
					// without a readable channel_id are skipped one by one.
					if (favResponse != null) {
						for(int j = 0; j < favResponse.length(); ++j) {
							try {
								JSONObject objNameFav = favResponse.getJSONObject(j);
								int channelID = objNameFav.getInt("channel_id");
								ChannelsDataAdapter.updateFavorite(channelID, true);
							}
							catch(Exception e){
								
							}
						}
					}
				}
				try {
					// getPvrData also writes recording markers into the EPG programs. Each of
					// these steps has its own try block, so a PVR failure does not stop the rest
					// of the load.
					pvrItems = getPvrData();
					Helper.log("EPG-PVR refreshing pvr: "+epgDurationDays+"  "+BusinessGlobal.epgEnabled);
					
					// Same condition that skipped the EPG refresh above; false keeps the EPG
					// database file. The filter is posted to the UI thread, so it may run after
					// the following steps.
					if(epgDurationDays == 0 || BusinessGlobal.epgEnabled == 0) {
						hideProgramsFromPvrItems(false);
					}
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "pvrItems1: "+e.toString());
				}
				
				//update the pvr urls
				try {
					getPvrUrls();
				} catch(Exception e) {
					FileLog.Logd("BusinessController", "pvrUrls: : "+e.toString());
				}
				
				cacheEpgData();
				
				//displayMessageDialog
				displayMessageDialog();
				
				//checking the network.
				checkNetworkData();
				
				// The VOD task runs on the shared thread pool, and finalizeStartup is called right
				// away, so the main screen starts without waiting for VOD data. The task's
				// broadcast reports when that data is in.
				mDataLoaderTask = new ProvisioningTask();
				mDataLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				AppGlobal.businessController.finalizeStartup();
		    } catch(Exception e) {
				FileLog.Logd("BusinessController", "loadCriticalData exception: "+e.toString());
				e.printStackTrace();
		    	CriticalErrorDialogFragment.createAndShow();
		    }
		    
			return true;
		}
		});
	}
	
	
		//checking the network
	private void checkNetworkData() {
		// When a mobile connection is up, warns the user on the UI thread. OK only closes the
		// dialog, while Cancel ends the process with System.exit(0). Errors while preparing the
		// dialog are ignored.
		try {
			if (isMobileDataEnabled() == true) {
				AppGlobal.mainActivity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	 
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AppGlobal.mainActivity);
						dlgAlert.setMessage(AppGlobal.mainActivity.getString(com.brametor.R.string.cellular_network_used));
						dlgAlert.setTitle(AppGlobal.mainActivity.getString(R.string.app_name));
						dlgAlert.setPositiveButton(AppGlobal.mainActivity.getString(com.brametor.R.string.ok),
						    new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							    //dismiss the dialog
							    dialog.cancel();
							}
						    });
						
						dlgAlert.setNegativeButton(AppGlobal.mainActivity.getString(com.brametor.R.string.cancel),
							    new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								    //exit the application
									System.exit(0);
								}
							    });
						
						dlgAlert.create().show();
				    	
				    }
				});
				
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks only the mobile network type: true when it exists and is available and connected,
	 * whatever other networks are also active.
	 */
	private Boolean isMobileDataEnabled(){
		ConnectivityManager cm = (ConnectivityManager)AppGlobal.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		  NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		  if ((networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected()) {
			return true;
		  }
		  
		  return false;
	}

	
	//Display popup message
	private void displayMessageDialog() {
		// Shows the login popup message on the UI thread when it is present and not the text
		// "null". The button is added only with a usable label, and its link is opened only with a
		// usable URL. The browser intent is started through AppController.getInstance() with
		// FLAG_ACTIVITY_NEW_TASK, after AppGlobal.fromBrowserIntent is set.
		try {
			if (AppGlobal.businessController.popupMessage !=null && !AppGlobal.businessController.popupMessage.isEmpty() && !(AppGlobal.businessController.popupMessage.equals("null"))) {
				Helper.log("displaying popup message!");
				
				AppGlobal.mainActivity.runOnUiThread(new Runnable() { 
				    @Override 
				    public void run() { 
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AppGlobal.mainActivity); 
						dlgAlert.setMessage(AppGlobal.businessController.popupMessage); 

						if (AppGlobal.businessController.popupMessageBtnText !=null && !AppGlobal.businessController.popupMessageBtnText.isEmpty()  && !(AppGlobal.businessController.popupMessageBtnText.equals("null"))) {  
							dlgAlert.setPositiveButton(AppGlobal.businessController.popupMessageBtnText,
							    new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								    //dismiss the dialog
								    dialog.cancel();

									if (AppGlobal.businessController.popupMessageBtnUrl !=null && !AppGlobal.businessController.popupMessageBtnUrl.isEmpty()  && !(AppGlobal.businessController.popupMessageBtnUrl.equals("null"))) {  
										//redirect
										AppGlobal.fromBrowserIntent = true; 
										Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( AppGlobal.businessController.popupMessageBtnUrl ) );
										browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										AppController.getInstance().startActivity( browse );
									}
								}
							    });
						}
						dlgAlert.create().show(); 
				    } 
				}); 
			}
		} catch (Exception e) {
			Helper.logError("error displaying popup message: ", e);
		}
		
		
	}
	
	/**
	 * On the UI thread, replaces pvrItems with a list of only the items typed vod. With
	 * clearDatabase it also releases and deletes the EPG database and asks the main activity to
	 * refresh the PVR view. Exceptions are swallowed, leaving pvrItems either unchanged or already
	 * replaced.
	 */
	public void hideProgramsFromPvrItems(final boolean clearDatabase) {
		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<PvrItem> tempPvrItems = new ArrayList<PvrItem>();
				
				List<PvrItem> pvrItemsLocal = pvrItems;
				try {
					if (pvrItemsLocal != null) {
						for(PvrItem item:pvrItemsLocal) {
							if (item.type.equals("vod")) 
								tempPvrItems.add(item);
						}
					}	
					
					pvrItems = tempPvrItems;
					
					if(clearDatabase) {
						AppController.getInstance().releaseWritableEPGDatabase();
						AppGlobal.mainActivity.deleteDatabase("brametor-epg.db");
						
						AppGlobal.mainActivity.refreshPvr();
					}
				} catch (Exception e) {
					
				}
			}
		
		});
	}
	/**
	 * Downloads the zipped EPG database and unpacks it into the app's databases directory. After a
	 * successful unzip, the writable EPG database is released and the main activity refreshes EPG
	 * data on the UI thread.
	 */
	private void updateEpg() {
		
		epgFailedToUpdate = false;
		FileLog.Logd("BusinessController", "updateEpg()");
		AppGlobal.businessController.nextEpgUpdate = 0;
		
	    String downpath = GlobalContext.context.getFilesDir()+"/epgdb.zip";
	    int epgDays = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity).getInt("epgDurationIdDays", DEFAULT_EPG_DURATION_IN_DAYS);
	    
        // The day parameter is empty for 21 and the number otherwise; for example, 4 days gives
        // day=4. The MAC and session id are added as their own parameters.
        String url = AppConfig.EPG_URI_PHP + "?mac="+BusinessGlobal.getExistingMac()+"&session="+BusinessGlobal.sessionId+"&os=android&day="+(epgDays==21?"":epgDays);

	    boolean downloaded = downloadEpgFile(url);
	    Helper.log("EPGDownloader bc: day="+epgDays+", downloaded="+downloaded);
	    FileLog.Logd("EPGDownloader", "bc: day="+epgDays+", downloaded="+downloaded);
		if (downloaded) {
		    // The archive is unpacked into the same databases directory whose EPG file
		    // loadCriticalData checks for existence.
		    Decompress uncompress = new Decompress(downpath, "/data/data/"+GlobalContext.context.getPackageName()+"/databases/");
		    boolean unzipped = uncompress.unzip();
		    FileLog.Logd("EPGDownloader", "bc: unzipped="+unzipped);
		    
		    if (unzipped) {
				AppController.getInstance().releaseWritableEPGDatabase();						
		    	AppGlobal.mainActivity.runOnUiThread(AppGlobal.mainActivity.new RefreshEpgData());
		    } else
		    	epgFailedToUpdate = true;
		}
	}

	/**
	 * Streams the response body into epgdb.zip in 4096-byte chunks.
	 * HttpURLConnection.getInputStream throws for error status codes, so those return false, as do
	 * connection and write errors. true means the whole body was copied. Streams and the
	 * connection are closed in finally.
	 */
	private boolean downloadEpgFile(final String uriString) {
	    HttpURLConnection con = null; 
	    InputStream is = null;
	    OutputStream os = null;
	    
	    try {

	        
	        java.net.URL url = new URL(uriString);
	        con = (HttpURLConnection) url.openConnection();
	        con.connect();
	        
	        FileLog.Logd("EPGDownloader", "bc res code="+con.getResponseCode());
	        
	        con.getResponseCode();

	        // download the file
	        is = con.getInputStream();
	        // Each download overwrites the previous epgdb.zip at the same path that updateEpg
	        // passes to Decompress.
	        os = new FileOutputStream(GlobalContext.context.getFilesDir()+"/epgdb.zip");

	        byte data[] = new byte[4096];
	        int count;
	        while ((count = is.read(data)) != -1) {
	            os.write(data, 0, count);
	        }
	    } catch (Exception e) {
		    Helper.log("EPGDownloader bc e: "+e);
		    FileLog.Logd("EPGDownloader", "bc e=", e);
			if (os != null) {
				try {os.flush(); os.close();} catch (IOException e1) {}
			}
			if (is != null) {
				try {is.close();} catch (IOException e1) {}
			}
	    	return false;
	    } finally {
			if (os != null) {
				try {os.flush(); os.close();} catch (IOException e1) {}
			}
			if (is != null) {
				try {is.close();} catch (IOException e1) {}
			}
	        if (con != null)
	            con.disconnect();
	    }
	    
	    return true;
	}
		
	/**
	 * Stops any running session monitor before starting a new one, then runs the main activity's
	 * InitializeActivity on the UI thread.
	 */
	private void finalizeStartup() {
		close();
		sessionMonitor = new SessionMonitor();
		sessionMonitor.start();
		Helper.log("Finalizing Startup");
		AppGlobal.mainActivity.runOnUiThread(AppGlobal.mainActivity.new InitializeActivity());
	}
	
	
	/**
	 * Marks each recording in the EPG database. Times are converted to milliseconds in place on
	 * the PvrItem, so getPvrData's later check of the same objects finds 13 digits and does not
	 * scale them again. A program that matches name, channel and time range gets the recording
	 * data; otherwise the closest matching program is updated.
	 */
	private void populateEpgWithRecordingData(List<PvrItem> pvrItems) {
		if(pvrItems == null || pvrItems.isEmpty()) {
			return;
		}
		// Digit count of the current time in milliseconds, 13; any timestamp of a different length
		// is taken as seconds. Example: a 10-digit value is multiplied by 1000 and becomes 13
		// digits.
		int millis13len = String.valueOf(System.currentTimeMillis()).length();
		
		for(PvrItem pvrItem: pvrItems) {
			Long startMillis = pvrItem.startTime.getTime();
			Long endMillis = pvrItem.endTime.getTime();
			
			//times given in seconds are converted to milliseconds
			if (startMillis.toString().length() != millis13len)
				pvrItem.startTime = new Date(pvrItem.startTime.getTime() * 1000);
			
			if (endMillis.toString().length() != millis13len)
				pvrItem.endTime = new Date(pvrItem.endTime.getTime() * 1000);
			
			//try to find a program that matches the pvr item
			Program program = ProgramDataAdapter.findMatchingProgram(pvrItem.name, pvrItem.channelId, pvrItem.startTime.getTime()/1000, pvrItem.endTime.getTime()/1000);
			
			Helper.log("populateEpgWithRecordingData: "+pvrItem+" match: "+program);
			
			//If matching success
			if(program != null) {
				
				// The flag comes from the matched program's end time through getProgramRecording
				// and is stored with the recording id and type.
				int actionsEnabled = getProgramRecording(program.endTime);
				ProgramDataAdapter.updateProgramData(program.id, program.channelId, actionsEnabled, pvrItem.recordingId, pvrItem.recordingType);
			}
			else {
				//otherwise update the closest matching program
				ProgramDataAdapter.findAndUpdateClosestMatchingProgram(pvrItem.name, pvrItem.startTime, pvrItem.endTime, pvrItem.channelId, 
					getProgramRecording(pvrItem.endTime), pvrItem.recordingId, pvrItem.recordingType); 
			}
		}
	}
	
	/**
	 * Example: a program ending an hour from now gives 1, and one that ended a minute ago gives 2.
	 */
	private int getProgramRecording(Date endTime) {
		//1 while the program has not ended yet, 2 once it has ended
		return (endTime.getTime() > System.currentTimeMillis()) ? 1 : 2;
	}
	
	/**
	 * Builds the PVR list: upcoming recordings sorted by order, largest first, then past
	 * recordings in server order, then favourite VOD items. A missing order becomes 0 and an empty
	 * name becomes Program. A recording ending exactly now counts as upcoming, because Date.after
	 * is strict.
	 */
	public List<PvrItem> getPvrData() {
		Helper.log("getPvrData bc");
		
		JsonClient client = new JsonClient();
		List<PvrItem> recordedPrograms = getRecordedPrograms(client);
		
		populateEpgWithRecordingData(recordedPrograms);
		
		List<PvrItem> favVods = getFavoriteVod(client);
		
		List<PvrItem> futurePrograms = new ArrayList<PvrItem>();
		List<PvrItem> oldPrograms = new ArrayList<PvrItem>();
		
		int millis13len = String.valueOf(System.currentTimeMillis()).length();
		
		Date currentTime = new Date();
		for(PvrItem recordedProgram: recordedPrograms) {
			
			if (recordedProgram.order == null)
				recordedProgram.order = new Long(0);
			
			if (recordedProgram.name == null || recordedProgram.name.isEmpty())
				recordedProgram.name = "Program";
			
			Long startMillis = recordedProgram.startTime.getTime();
			Long endMillis = recordedProgram.endTime.getTime();
			
			// Same seconds-to-milliseconds conversion as in populateEpgWithRecordingData; items
			// already converted there have 13 digits and are left alone.
			if (startMillis.toString().length() != millis13len)
				recordedProgram.startTime = new Date(recordedProgram.startTime.getTime() * 1000);
			
			if (endMillis.toString().length() != millis13len)
				recordedProgram.endTime = new Date(recordedProgram.endTime.getTime() * 1000);
			 
			if(currentTime.after(recordedProgram.endTime)) {
				oldPrograms.add(recordedProgram);
			}
			else
				futurePrograms.add(recordedProgram);
		}
		try {
			Collections.sort(futurePrograms, new Comparator<PvrItem>() {
				public int compare(PvrItem arg0, PvrItem arg1) {
					return arg1.order.compareTo(arg0.order);
				}
			});
		} catch (Exception e) {
			FileLog.Logd("BusinessController", "sorting future programs: "+e.toString());
		}
		
		List<PvrItem> result = new ArrayList<PvrItem>();
		
		//future programs
		for(PvrItem recordedProgram: futurePrograms) {
			result.add(recordedProgram);
		}
		for(PvrItem recordedProgram: oldPrograms) {
			result.add(recordedProgram);
		}
		//vod programs
		for(PvrItem recordedProgram: favVods) 
			result.add(recordedProgram);
		

		return result;
	}
	
	/**
	 * Fills pvrUrls and pvrBackupsUrls from the pvr method's channel listing; a bad entry is
	 * logged and skipped without stopping the loop.
	 */
	private void getPvrUrls() {
		//pvr urls
		JsonClient client = new JsonClient();
			JSONArray objNamesArr = client.read(JsonClient.ApiMethod.pvr, "channel", null);
			
		// No response means no changes; the existing URL maps stay as they are.
		if(objNamesArr == null) return;
		
		for(int i = 0; i < objNamesArr.length(); ++i) {
			
			JSONObject objName;
			try {
				objName = objNamesArr.getJSONObject(i);
				Integer channelId = objName.getInt("channel_id");
				// Blank values and the literal text "null" are not stored, so a channel gets an
				// entry only for a usable URL.
				String pvrUrl1 = objName.getString("pvr_url");
				if(pvrUrl1 != null && !pvrUrl1.trim().isEmpty() && !pvrUrl1.equals("null"))
					pvrUrls.put(channelId, pvrUrl1);
				
				String pvrUrl2 = objName.getString("pvr_url2");
				if(pvrUrl2 != null && !pvrUrl2.trim().isEmpty() && !pvrUrl2.equals("null"))
					pvrBackupsUrls.put(channelId, pvrUrl2);
			} catch (Exception e) {
				Helper.logError("pvr url data", e);
			}
		}
	}
	
	
	
	/**
	 * Reads recordings from the pvr method. channel_id, start_time, end_time, recording_id and
	 * recording_type are required for each entry, and the first arr_epg element is optional. The
	 * channel must exist in the local database; otherwise the entry throws and is skipped, as is
	 * any malformed entry. A failed read gives an empty list.
	 */
	private List<PvrItem> getRecordedPrograms(JsonClient client) {
		List<PvrItem> result = new ArrayList<PvrItem>();	
		try {
			JSONArray arr = client.read(JsonClient.ApiMethod.pvr);
			if (arr != null) {
			    for (int i = 0; i < arr.length(); ++i) {
			    	try {
						JSONObject objName = arr.getJSONObject(i);
						int channelId = objName.getInt("channel_id");
						long startTime = objName.getLong("start_time");
						long endTime = objName.getLong("end_time");
						int recordingId = objName.getInt("recording_id");
						String recordingType = objName.getString("recording_type");
						
						String programName = null;
						String programDescription = null;
						int duration = 0;
						String playTime = null;
						//the epg details are optional
						try {
							JSONArray epgArray = objName.getJSONArray("arr_epg");
							JSONObject epgObjName;
							// Only the first EPG element is used. A missing arr_epg or an empty
							// array throws inside this inner try and leaves the EPG fields null
							// and the duration 0.
							if(epgArray != null && (epgObjName = epgArray.getJSONObject(0)) != null) {
			                	programName = epgObjName.getString("name");
			                	programDescription = epgObjName.getString("description");
			                	try {
									playTime = epgObjName.getString("play_time");
								} catch(Exception e) { }
								try {
									duration = epgObjName.getInt("duration");
								} catch(Exception e) { }
							}
						} catch(Exception e) { }
												
						Program program = new Program();
						program.id = 0;
						program.channelId = channelId;
						program.rating = null;
						
						// The Program gets a numbered name, such as Program 3 for the third entry,
						// when the EPG name is missing. The PvrItem keeps the raw name, which
						// getPvrData later replaces with Program.
						if(programName == null || programName.isEmpty()) {
						    program.name = String.format("Program %d", i+1);
						}
						else {
							program.name = programName;
						}
						
						if(programDescription != null && !programDescription.isEmpty()) {
							program.description = programDescription;
						}
						
						program.startTime = new Date(startTime);
						program.endTime = new Date(endTime);
						
						
						program.rating = "";
						program.ratingAge = 0;
						program.genre = "";
						program.recording = 2;
						program.recordingId = recordingId;
						program.recordingType = recordingType;
						program.rating = null;
						
						Channel channel = ChannelsDataAdapter.get(channelId); 

						PvrItem item = new PvrItem(String.valueOf(0), "program", programName, programDescription, channel.uri, 
								recordingId, recordingType, channelId, playTime, new Date(startTime), new Date(endTime), duration, channel.number, channel.name, channel.image,new Long(startTime), null);
						item.channel = channel;
						program.ratingAge = item.getRatingAge();
						
						item.program = program;
						result.add(item);	
					} catch (Exception e) {
						
						FileLog.Logd("BusinessController", "error adding recorded program", e.toString());
					}
			    }
			}
			
		} catch(Exception e) {

			FileLog.Logd("BusinessController", "error getting recorded program", e.toString());
		}
		
		return result;
	}
	
	/**
	 * Reads favourite VOD titles with like_vod for the current session and user. Most fields are
	 * required, the duration defaults to 0, and the two image sets are optional. Each title
	 * becomes a PvrItem typed vod with no channel and no times, which getPvrData appends after the
	 * recordings without touching their times.
	 */
	private List<PvrItem> getFavoriteVod(JsonClient client) {
		List<PvrItem> result = new ArrayList<PvrItem>();	
		try {
			Bundle params = new Bundle();
			params.putString("session", BusinessGlobal.sessionId); 
			// The session and user id come from the last successful loginUser.
			params.putString("uid", String.valueOf(BusinessGlobal.userId));
			JSONArray arr = client.read(JsonClient.ApiMethod.like_vod, params);
			if (arr != null) {
			    for (int i = 0; i < arr.length(); ++i) {
			    	try {
						JSONObject objName = arr.getJSONObject(i);
												
						int vodId = objName.getInt("vod_id");
						String productionYear = objName.getString("production_year");
						String name = objName.getString("name");
						String description = objName.getString("description");
						String director = objName.getString("director");
						String actors = objName.getString("actors");
						
						Integer duration = 0;

						try {
							duration = objName.getInt("duration");
						}
						catch(Exception e){
						}
						
						String quality = objName.getString("quality");
						String rating = objName.getString("rating");
						String largeImage = objName.getString("b_image");
						String smallImage = objName.getString("s_image");
						double price = objName.getDouble("price");
						
						String vodUrl = objName.getString("url");
						
						JSONObject objimg1080;
						String posterr1080 = null, slideshow1080 = null, playscreen1080 = null;
						Img_1080 img_1080 = null;
						if (objName.has("img_1080"))
							if((objimg1080 = objName.getJSONObject("img_1080")) != null) {
								posterr1080 = objimg1080.getString("poster");
								slideshow1080 = objimg1080.getString("slideshow");
								playscreen1080 = objimg1080.getString("playscreen");
								img_1080 = new Img_1080(slideshow1080,posterr1080,playscreen1080);
							}
						
						JSONObject objimg720;
						String posterr720 = null, slideshow720 = null, playscreen720 = null;
						Img_720 img_720 = null;
						if (objName.has("img_720"))
							if((objimg720 = objName.getJSONObject("img_720")) != null) {
								posterr720 = objimg720.getString("poster");
								slideshow720 = objimg720.getString("slideshow");
								playscreen720 = objimg720.getString("playscreen");
								img_720 = new Img_720(slideshow720,posterr720,playscreen720);
							}
						
						Vod vod = new Vod(vodId,name,description,director,actors,productionYear,String.valueOf(duration),quality,rating,largeImage,smallImage,price,"",vodUrl,0,true,true,true,0,img_720,img_1080);
						PvrItem item = new PvrItem(String.valueOf(vodId), "vod", name, description, vodUrl, 
								0, null, 0, null, null, null, duration, 0, null, null,new Long(0), rating);
						item.vod = vod;
						result.add(item);	
			    	} catch(Exception ex) {
			    		FileLog.Logd("BusinessController", "error adding vod list", ex.toString());
			    	}
			    }
			}
			
		} catch(Exception e) {
			FileLog.Logd("BusinessController", "error getting vod list", e.toString());
		}
		
		return result;
	}

    /**
     * Builds a report from the description and device details, passes it to FileLog.Copy for the
     * file to upload, and sends that file with report_bug. A failure while collecting details
     * stops only that part, so the lines gathered so far remain. For example, with no active
     * network the network and display lines are missing. Result dialogs last 30000 ms and appear
     * only when not silent.
     */
    private void reportIssueInternal(String description, boolean silent) {
		try {
			StringBuilder info = new StringBuilder();
			info.append(String.format("Issue Description:\n%s\n\nTechnical Information:\n", description));
			try {
				info.append(String.format("BrameTor v%s\n", AppGlobal.mainActivity.getPackageManager().getPackageInfo(AppGlobal.mainActivity.getPackageName(), 0).versionName)); 
				info.append(String.format("OS: %s, Manufacturer: %s, Device: %s, Product: %s, Model: %s\n", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE, Build.PRODUCT, Build.MODEL));
				ActivityManager actManager = (ActivityManager) AppGlobal.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
				info.append(String.format("Memory class %d, large memory class %d, max %d\n", actManager.getMemoryClass(), actManager.getLargeMemoryClass(), Runtime.getRuntime().maxMemory()));
		        ConnectivityManager cm = (ConnectivityManager) GlobalContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        info.append(String.format("Network: %s, State: %s\n", netInfo.getTypeName(), netInfo.getState().toString()));
		        info.append(String.format("Display: %dx%d\n", AppGlobal.mainActivity.playerSurfaceRect.right, AppGlobal.mainActivity.playerSurfaceRect.bottom));
			}
			catch(Exception e) {}
			
			info.append("\nDebug Log:\n");
		
			// A null file means no report could be prepared, and it counts as a failed send.
			File file = FileLog.Copy(info.toString());
			if (file != null) {
				JsonClient client = new JsonClient();
				boolean sent = client.write(JsonClient.ApiMethod.report_bug, file);
				if (sent) {
					if (!silent)
						MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_report_success), 30000L);
				}
				else
				{
					if (!silent)
						MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_report_error), 30000L);
				}
			}
			else {
				if (!silent)
					MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_report_error), 30000L);
			}
		}
		catch (Exception e) {
			FileLog.Logd("BusinessController", "reportIssue exception: "+e.toString());
			e.printStackTrace();
			if (!silent)
				MessageBoxDialogFragment.createAndShow(AppGlobal.mainActivity.getString(com.brametor.R.string.sending_report_error), 30000L);
		}
	}
	  
	/**
	 * Runs inside ProvisioningTask's background work. The VOD timestamp is saved before any
	 * request, so it advances even when the fetches fail. Slideshow and continue-watching items
	 * are synced here, and the rest is left to VodUpdateHelper.
	 */
	private void updateVod() {
		JsonClient client = new JsonClient();

		AppGlobal.businessController.updateVodLastUpdated(); 

		Helper.log("updating vods...");
		getVodSlideshowData(client);
		getVodContinueWathhingData(client);
		
		VodUpdateHelper vodHelper = new VodUpdateHelper();
		vodHelper.execute();  
	} 
	/**
	 * Syncs the continue-watching table with the server. The stored ids are loaded, each received
	 * item is added with its list position and its id is removed from that list, and the ids left
	 * over are deleted. A null response returns before any deletion. An item that fails to parse
	 * is not removed from the list, so a stored copy of it is deleted.
	 */
	public static void getVodContinueWathhingData(JsonClient client)
	{
		JSONArray objNamesArr = client.read(JsonClient.ApiMethod.vod, "continue", null);
		Helper.log("getVodContinueWathhingData: "+objNamesArr);
		
		if(objNamesArr == null) return;
 
		List<Integer> vodContinueWatchingItems = VodContinueWatchingDataAdapter.getAllItems();
		for(int i = 0; i < objNamesArr.length(); ++i) {
			
			JSONObject objName;
			int vodId = 0, pauseSec = 0;
			String name = null, description = null, director = null, actors = null, sImage = null, bImage = null, url = null, rating = null, duration = null, productionYear = null, quality = null;
			double price = 0.0d;
			int playtime = 0;
			try {
				objName = objNamesArr.getJSONObject(i);
				vodId = objName.getInt("vod_id");
				pauseSec = objName.getInt("pause_sec");
				name = objName.getString("name");
				description = objName.getString("description");
				director = objName.getString("director");
				actors = objName.getString("actors");
				sImage = objName.getString("s_image");
				bImage = objName.getString("b_image");
				url = objName.getString("url");
				
				price = objName.getDouble("price");
				rating = objName.getString("rating");
				duration = objName.getString("duration");
				productionYear = objName.getString("production_year");
				
				// playtime is optional and stays 0 when absent.
				if (objName.has("playtime"))
					playtime = objName.getInt("playtime");
				
				quality = objName.getString("quality");
				
				{
					VodContinueWatchingItem item = new VodContinueWatchingItem(vodId, pauseSec, name, description, director, actors, sImage, bImage, url, price, rating, duration, productionYear, playtime, quality, i);
					VodContinueWatchingDataAdapter.add(item);
					vodContinueWatchingItems.remove(Integer.valueOf(item.vodId));
				}
			
			} catch (Exception e) {
				Helper.logError("unable to get vod continue watching item", e);
			}
		}
		
		//now delete any extra vod continue watching items
		if(!vodContinueWatchingItems.isEmpty()) {
			for(Integer vodId: vodContinueWatchingItems) {
				Helper.log("deleting vod continue watching item "+vodId);
				VodContinueWatchingDataAdapter.delete(vodId);
			}
		}
	}
	/**
	 * Runs RetrieveContinueWatchingTask and waits on get(), so the caller blocks until the task's
	 * doInBackground has finished; errors are only logged.
	 */
	public static void retrieveContinueWatching() {
		BusinessGlobal.isContinueWatchingRetrieved = false;
		try {
			new RetrieveContinueWatchingTask().execute(new JsonClient()).get();

		}
		catch (Exception e) {
			Helper.logError("unable to get vod continue watching item", e);
		}
	}
	/**
	 * Same add-then-delete-leftovers sync as the continue-watching method, applied to slideshow
	 * items. The large image passed on is the 720 slideshow image, so it is null when img_720 is
	 * missing.
	 */
	private void getVodSlideshowData(JsonClient client) {
		JSONArray objNamesArr = client.read(JsonClient.ApiMethod.vod, "slideshow", null);
		Helper.log("getVodSlideshowData: "+objNamesArr);
		
		if(objNamesArr == null) return;

		List<Integer> SlideshowItems = VodSlideshowDataAdapter.getAllSlideshoItems();
		for(int i = 0; i < objNamesArr.length(); ++i) {
			
			JSONObject objName;
			int vodId = 0;
			String name = null, description = null, director = null, actors = null, sImage = null, bImage = null, url = null, rating = null, duration = null, productionYear = null, quality = null;
			double price = 0.0d;
			
			try {
				objName = objNamesArr.getJSONObject(i);
				
				JSONObject objimg1080;
				String posterr1080 = null, slideshow1080 = null, playscreen1080 = null;
				Img_1080 img_1080 = null;
				if (objName.has("img_1080"))
					if((objimg1080 = objName.getJSONObject("img_1080")) != null) {
						posterr1080 = objimg1080.getString("poster");
						slideshow1080 = objimg1080.getString("slideshow");
						playscreen1080 = objimg1080.getString("playscreen");
						img_1080 = new Img_1080(slideshow1080,posterr1080,playscreen1080);
					}
				
				JSONObject objimg720;
				String posterr720 = null, slideshow720 = null, playscreen720 = null;
				Img_720 img_720 = null;
				if (objName.has("img_720"))
					if((objimg720 = objName.getJSONObject("img_720")) != null) {
						posterr720 = objimg720.getString("poster");
						slideshow720 = objimg720.getString("slideshow");
						playscreen720 = objimg720.getString("playscreen");
						img_720 = new Img_720(slideshow720,posterr720,playscreen720);
					}
				vodId = objName.getInt("vod_id");
				name = objName.getString("name");
				description = objName.getString("description");
				director = objName.getString("director");
				actors = objName.getString("actors");
				bImage = objName.getString("b_image");
				sImage = objName.getString("s_image");
				
				String largeImage = slideshow720;
				url = objName.getString("url");
				
				price = objName.getDouble("price");
				rating = objName.getString("rating");
				duration = objName.getString("duration");
				productionYear = objName.getString("production_year");
				
				quality = objName.getString("quality");
				
				{
					VodSlideshowItem item = new VodSlideshowItem(vodId, name, description, director, actors, bImage, sImage, largeImage, url, price, rating, duration, productionYear, quality, i, img_1080, img_720);
					VodSlideshowDataAdapter.add(item);
					SlideshowItems.remove(Integer.valueOf(item.vodId));
				}
			
			} catch (Exception e) {
				Helper.logError("unable to get vod slideshow item", e);
			}
		}
		
		//now delete any extra vod slideshow items
		if(!SlideshowItems.isEmpty()) {
			for(Integer vodId: SlideshowItems) {
				Helper.log("deleting vod slideshow item "+vodId);
				VodSlideshowDataAdapter.delete(vodId);
			}
		}
	}
	/**
	 * Syncs categories, their subcategories and the titles of each from pkg_subpkg_vod. Each
	 * category is stored and its titles fetched before its subcategories. Leftover subcategories
	 * are deleted per category, and leftover categories at the end. A category that fails after
	 * being stored, for example one without arr_subpkg, keeps its row but skips its subcategory
	 * cleanup.
	 */
	private void updateVodCategoryAndSubCategory(JsonClient client) {
		
		JSONArray objNamesArr = client.read(JsonClient.ApiMethod.pkg_subpkg_vod);
		
		if(objNamesArr == null) return;
		
		// Ids of stored categories; each received category is removed from this list, and whatever
		// remains at the end is deleted.
		List<Integer> vodCategoryIds = VodCategoryDataAdapter.getExistingVodCategoriesIds(); //get the list of all existing categories
		
		for(int i = 0; i < objNamesArr.length(); ++i) {
			try {
				JSONObject objName = objNamesArr.getJSONObject(i);
				VodCategory vodCategory = new VodCategory(objName.getInt("pkg_id"), objName.getString("name"), objName.getString("description"));
				VodCategoryDataAdapter.add(vodCategory);
				vodCategoryIds.remove(Integer.valueOf(vodCategory.pkgId));
				getVodsForCategory(client, vodCategory.pkgId);
				
				
				// Stored subcategory ids for this category only, so the cleanup below never
				// touches another category's subcategories.
				List<Integer> vodSubCategoryIds = VodSubCategoryDataAdapter.getExistingVodSubCategoriesIds(vodCategory.pkgId);
				JSONArray subCategories = objName.getJSONArray("arr_subpkg");
				if(subCategories != null && subCategories.length() > 0) {
					for(int j = 0; j < subCategories.length(); ++j) {
						JSONObject subCategory = subCategories.getJSONObject(j);
						VodSubCategory vodSubCategory = new VodSubCategory(subCategory.getInt("subpkg_id"), subCategory.getString("name"), subCategory.getString("description"), vodCategory.pkgId);
						VodSubCategoryDataAdapter.add(vodSubCategory);
						vodSubCategoryIds.remove(Integer.valueOf(vodSubCategory.subPkgId));
						
						getVodsForSubCategory(client, vodSubCategory.subPkgId, vodCategory.pkgId);
					}
				}
				if(!vodSubCategoryIds.isEmpty()) {
					for(Integer vodSubCatId: vodSubCategoryIds) {
						Helper.log("deleting sub category "+vodSubCatId+" for category "+vodCategory.pkgId);
						VodSubCategoryDataAdapter.delete(vodSubCatId, vodCategory.pkgId);
					}
				}
			} catch (Exception e) {
				Helper.logError("unable to get vod category", e);
			}
		}
		//now delete any extra categories
		if(!vodCategoryIds.isEmpty()) {
			for(Integer vodId: vodCategoryIds) {
				Helper.log("deleting category "+vodId);
				VodCategoryDataAdapter.delete(vodId);
			}
		}
		
	}
	
	/**
	 * Same sync for smart categories: each one is stored, removed from the delete list and has its
	 * titles fetched; categories missing from the response are deleted afterwards.
	 */
	private void updateVodSmartCategory(JsonClient client) {
		
		JSONArray objNamesArr = client.read(JsonClient.ApiMethod.smtpkg_vod);
		
		if(objNamesArr == null) return;
		
		List<Integer> vodSmartCategoryIds = VodSmartCategoryDataAdapter.getExistingVodSmartCategoriesIds(); //get the list of all existing categories
	
		for(int i = 0; i < objNamesArr.length(); ++i) {
			try {
				JSONObject objName = objNamesArr.getJSONObject(i);
				VodSmartCategory vodSmartCategory = new VodSmartCategory(objName.getInt("smtpkg_id"), objName.getString("name"));
				VodSmartCategoryDataAdapter.add(vodSmartCategory);
				vodSmartCategoryIds.remove(Integer.valueOf(vodSmartCategory.smtPkgId));
				
				getVodsForSmartCategory(client, vodSmartCategory.smtPkgId);
				
			} catch (Exception e) {
				Helper.logError("unable to get vod smart category", e);
			}
		}
		//now delete the extra smart categories
		if(!vodSmartCategoryIds.isEmpty()) {
			for(Integer vodId: vodSmartCategoryIds) {
				Helper.log("deleting category "+vodId);
				VodSmartCategoryDataAdapter.delete(vodId);
			}
		}
		
	}
	
	/**
	 * Fetches only page 1 of a category's titles and stores each with the category id and its
	 * position in the response. Stored ids that did not come back are passed to
	 * VodDataAdapter.deleteAll. A title that fails to parse is skipped without logging.
	 */
	private void getVodsForCategory(JsonClient client, int categoryId) {
		VodCategory vodCategory = new VodCategory(categoryId, null, null);
		Bundle params = new Bundle();
		params.putString("pkg_id", String.valueOf(categoryId));
		params.putString("page", "1");
		JSONArray catVodsResponse = client.read(JsonClient.ApiMethod.pkg_vod_channel, params);
		
		if(catVodsResponse == null) return;
		
		Helper.log("cat vods response for cat id "+categoryId +" response: "+catVodsResponse.toString());
		
		List<Integer> vodIds = VodCategoryDataAdapter.getAllVodIdsForCategory(vodCategory);
		for(int j = 0; j < catVodsResponse.length(); ++j) {
			try {
				JSONObject objName = catVodsResponse.getJSONObject(j);
				
				JSONObject objimg1080;
				String posterr1080 = null, slideshow1080 = null, playscreen1080 = null;
				Img_1080 img_1080 = null;
				if (objName.has("img_1080"))
					if((objimg1080 = objName.getJSONObject("img_1080")) != null) {
						posterr1080 = objimg1080.getString("poster");
						slideshow1080 = objimg1080.getString("slideshow");
						playscreen1080 = objimg1080.getString("playscreen");
						img_1080 = new Img_1080(slideshow1080,posterr1080,playscreen1080);
					}
				
				JSONObject objimg720;
				String posterr720 = null, slideshow720 = null, playscreen720 = null;
				Img_720 img_720 = null;
				if (objName.has("img_720"))
					if((objimg720 = objName.getJSONObject("img_720")) != null) {
						posterr720 = objimg720.getString("poster");
						slideshow720 = objimg720.getString("slideshow");
						playscreen720 = objimg720.getString("playscreen");
						img_720 = new Img_720(slideshow720,posterr720,playscreen720);
					}
				Integer vodId = objName.getInt("vod_id");
				String name = objName.getString("name");
				String description = objName.getString("description");
				String director = objName.getString("director");
				String actors = objName.getString("actors");
				String productionYear = objName.getString("production_year");
				String duration = objName.getString("duration");
				String quality = objName.getString("quality");
				String rating = objName.getString("rating");
				String largeImage = objName.getString("b_image");
				String smallImage = objName.getString("s_image");
				double price = objName.getDouble("price");
				String expiry = objName.getString("expiry");
				String vodUrl = objName.getString("url");
				Vod vod = new Vod(vodId, name, description, director, actors, productionYear, duration, quality, rating, largeImage, smallImage, price, expiry,vodUrl , categoryId, true, false, false,j,img_720,img_1080);
				
				VodDataAdapter.addForCategory(vod, vodCategory);
				vodIds.remove(vod.vodId);
				
			} catch (Exception e) {
			}
		}
		//delete all extra vod
		if(!vodIds.isEmpty())
			VodDataAdapter.deleteAll(vodIds);
	}
	/**
	 * Same as getVodsForCategory for one subcategory, keyed by the subcategory id and with errors
	 * logged; only page 1 is read.
	 */
	private void getVodsForSubCategory(JsonClient client, int subCategoryId, int categoryId) {
		
		VodSubCategory vodSubCategory = new VodSubCategory(subCategoryId, null, null, categoryId);
		
		Bundle params = new Bundle();
		params.putString("subpkg_id", String.valueOf(subCategoryId));
		params.putString("page", "1");
		JSONArray catVodsResponse = client.read(JsonClient.ApiMethod.subpkg_vod_channel, params);
		
		if(catVodsResponse == null) return;
		
		Helper.log("sub cat vods response for cat id "+subCategoryId +" response: "+catVodsResponse.toString());
		
		List<Integer> vodIds = VodSubCategoryDataAdapter.getAllVodIdsForSubCategory(vodSubCategory);
		for(int j = 0; j < catVodsResponse.length(); ++j) {
			try {
				JSONObject objName = catVodsResponse.getJSONObject(j);
				
				JSONObject objimg1080;
				String posterr1080 = null, slideshow1080 = null, playscreen1080 = null;
				Img_1080 img_1080 = null;
				if (objName.has("img_1080"))
					if((objimg1080 = objName.getJSONObject("img_1080")) != null) {
						posterr1080 = objimg1080.getString("poster");
						slideshow1080 = objimg1080.getString("slideshow");
						playscreen1080 = objimg1080.getString("playscreen");
						img_1080 = new Img_1080(slideshow1080,posterr1080,playscreen1080);
					}
				
				JSONObject objimg720;
				String posterr720 = null, slideshow720 = null, playscreen720 = null;
				Img_720 img_720 = null;
				if (objName.has("img_720"))
					if((objimg720 = objName.getJSONObject("img_720")) != null) {
						posterr720 = objimg720.getString("poster");
						slideshow720 = objimg720.getString("slideshow");
						playscreen720 = objimg720.getString("playscreen");
						img_720 = new Img_720(slideshow720,posterr720,playscreen720);
					}
				Integer vodId = objName.getInt("vod_id");
				String name = objName.getString("name");
				String description = objName.getString("description");
				String director = objName.getString("director");
				String actors = objName.getString("actors");
				String productionYear = objName.getString("production_year");
				String duration = objName.getString("duration");
				String quality = objName.getString("quality");
				String rating = objName.getString("rating");
				String largeImage = objName.getString("b_image");
				String smallImage = objName.getString("s_image");
				double price = objName.getDouble("price");
				String expiry = objName.getString("expiry");
				String vodUrl = objName.getString("url");
				Vod vod = new Vod(vodId, name, description, director, actors, productionYear, duration, quality, rating, largeImage, smallImage, price, expiry, vodUrl, subCategoryId,false, true, false,j,img_720,img_1080);
				VodDataAdapter.addForSubCategory(vod, vodSubCategory);
				
				vodIds.remove(vod.vodId);
				
			} catch (Exception e) {
				Helper.logError("error getting vod for subcategory", e);
			}
		}
		//delete all extra vod
		if(!vodIds.isEmpty())
			VodDataAdapter.deleteAll(vodIds);
	}
	
	/**
	 * Same pattern for a smart category, keyed by its id; only page 1 is read.
	 */
	private void getVodsForSmartCategory(JsonClient client, int categoryId) {
		VodSmartCategory vodSmartCategory = new VodSmartCategory(categoryId, null);
		Bundle params = new Bundle();
		params.putString("smtpkg_id", String.valueOf(categoryId));
		params.putString("page", "1");
		JSONArray catVodsResponse = client.read(JsonClient.ApiMethod.smtpkg_vod_channel, params);
		
		if(catVodsResponse == null) return;
		
		Helper.log("smart cat vods response for cat id "+categoryId +" response: "+catVodsResponse.toString());
		
		List<Integer> vodIds = VodSmartCategoryDataAdapter.getAllVodIdsForSmartCategory(vodSmartCategory);
		for(int j = 0; j < catVodsResponse.length(); ++j) {
			try {
				JSONObject objName = catVodsResponse.getJSONObject(j);
				
				JSONObject objimg1080;
				String posterr1080 = null, slideshow1080 = null, playscreen1080 = null;
				Img_1080 img_1080 = null;
				if (objName.has("img_1080"))
					if((objimg1080 = objName.getJSONObject("img_1080")) != null) {
						posterr1080 = objimg1080.getString("poster");
						slideshow1080 = objimg1080.getString("slideshow");
						playscreen1080 = objimg1080.getString("playscreen");
						img_1080 = new Img_1080(slideshow1080,posterr1080,playscreen1080);
					}
				
				JSONObject objimg720;
				String posterr720 = null, slideshow720 = null, playscreen720 = null;
				Img_720 img_720 = null;
				if (objName.has("img_720"))
					if((objimg720 = objName.getJSONObject("img_720")) != null) {
						posterr720 = objimg720.getString("poster");
						slideshow720 = objimg720.getString("slideshow");
						playscreen720 = objimg720.getString("playscreen");
						img_720 = new Img_720(slideshow720,posterr720,playscreen720);
					}
				Integer vodId = objName.getInt("vod_id");
				String name = objName.getString("name");
				String description = objName.getString("description");
				String director = objName.getString("director");
				String actors = objName.getString("actors");
				String productionYear = objName.getString("production_year");
				String duration = objName.getString("duration");
				String quality = objName.getString("quality");
				String rating = objName.getString("rating");
				String largeImage = objName.getString("b_image");
				String smallImage = objName.getString("s_image");
				double price = objName.getDouble("price");
				String expiry = objName.getString("expiry");
				String vodUrl = objName.getString("url");
				Vod vod = new Vod(vodId, name, description, director, actors, productionYear, duration, quality, rating, largeImage, smallImage, price, expiry, vodUrl, categoryId,false, false, true, j,img_720,img_1080);
				
				VodDataAdapter.addForSmartCategory(vod, vodSmartCategory);
				vodIds.remove(vod.vodId);
				
			} catch (Exception e) {
				Helper.logError("error getting vod for subcategory", e);
			}
		}
		//delete all extra vod
		if(!vodIds.isEmpty())
			VodDataAdapter.deleteAll(vodIds);
	}
	
	/**
	 * Rebuilds programCache. Every channel gets its program list, and all entries share the
	 * overall first start and last end from the program table. An exception stops the loop and
	 * leaves the channels cached so far.
	 */
	public void cacheEpgData() {
		programCache.clear();
		
		List<Channel> channelList = ChannelsDataAdapter.getChannels(); 
		
		long cacheStartTime = ProgramDataAdapter.getFirstProgramStartDate();
		long cacheEndTime = ProgramDataAdapter.getLastProgramEndDate();
		try {
			for(Channel channel: channelList) {
				ProgramCache cache = new ProgramCache();
				cache.programs = ProgramDataAdapter.get(channel.id);
				cache.startTime = cacheStartTime;
				cache.endTime = cacheEndTime;
				programCache.put(channel.id, cache);
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Replaces one channel's programs with back-to-back entries across the whole program time
	 * range, working in seconds. Entries alternate between a rated Test PC item (TV-MA, age 18)
	 * and an unrated Test item. Even channel ids start with the rated entry and odd ids with the
	 * unrated one.
	 */
	private void insertTestEpgData(int channelId){
		ProgramDataAdapter.deleteProgramsForChannel(channelId);
		long startDate = ProgramDataAdapter.getFirstProgramStartDate()/1000;
		long endDate = ProgramDataAdapter.getLastProgramEndDate()/1000;

		int programId = 0;
		// programId < 100000000 caps the count, and each step adds 10 * 60 = 600 seconds.
		for(long time = startDate; programId < 100000000 && time <= endDate; time+=10*60){
			Program program;
			if(channelId%2 == 0){ //even
				if(programId % 2 == 0){
					program = new Program(programId++, channelId, "Test PC", null, time, time+10*60, "TV-MA", 18, null, 0, 0, null);
				}else{
					program = new Program(programId++, channelId, "Test", null, time, time+10*60, null, 0, null, 0, 0, null);
				}
			}else{//odd
				if(programId % 2 == 0){
					program = new Program(programId++, channelId, "Test", null, time, time+10*60, null, 0, null, 0, 0, null);
				}else{
					program = new Program(programId++, channelId, "Test PC", null, time, time+10*60, "TV-MA", 18, null, 0, 0, null);
				}
			}
			ProgramDataAdapter.add(program);
		}
	}
	
	/**
	 * Loads VOD data in the background while the vod feature flag is held at 0. onPreExecute saves
	 * the real flag to the features preferences and to a field. doInBackground fetches VOD only
	 * when that flag was on and the VOD table is empty. onPostExecute and onCancelled both restore
	 * the flag from the preferences.
	 */
	private class ProvisioningTask extends AsyncTask<Void, Void, Void> {
		
		SharedPreferences prefs;
		private int vodEnabled;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mDataLoading = true;
			
			//keep the vod feature disabled while the vod data is loading
			prefs = AppController.getInstance().getApplicationContext().getSharedPreferences("features", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putInt("vod", BusinessGlobal.vodEnabled);
	    	editor.commit();
	    	vodEnabled = BusinessGlobal.vodEnabled;
	    	BusinessGlobal.vodEnabled = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			Log.d("ProvisioningTask", "doInBackground: STARTRED");
			try {  
				// The saved field decides, not BusinessGlobal.vodEnabled, which onPreExecute has
				// just set to 0.
				if (vodEnabled != 0 && VodDataAdapter.getCount() == 0) {
					BusinessController.this.updateVod();
				}
			}
			catch (Exception e) {
				FileLog.Logd("BusinessController", "pvrItems1: "+e.toString());
			}
			
			return null;
		}
		 
		@Override
		protected void onPostExecute(Void result) {
			Log.d("ProvisioningTask", "onPostExecute: FINISHED");
			super.onPostExecute(result);
			mDataLoading = false;
			// Restored from the saved preference, defaulting to 0 when it is missing.
			BusinessGlobal.vodEnabled = prefs.getInt("vod", 0);
			
			// Sends the local broadcast announcing loaded data, then clears mDataLoaderTask so a
			// later cancelProvisioning finds no task.
			if (!isCancelled()) {
				LocalBroadcastManager.getInstance(AppController.getInstance().getApplicationContext())
				.sendBroadcast(new Intent("com.cipfertv.player.CRITICAL_DATA_LOADED"));
			}
			
			mDataLoaderTask = null;
			
		}
		
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			mDataLoading = false;
			// Same restore as onPostExecute, but no broadcast is sent and mDataLoaderTask is left
			// as it is.
			BusinessGlobal.vodEnabled = prefs.getInt("vod", 0);
		}
		
		
	}
	
	/**
	 * Stored VOD update time in milliseconds, 0 when it was never written.
	 */
	public long getVodLastUpdated() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		long lastV = prefs.getLong("vodLastUpdated", 0);
		return lastV;
	}	
	/**
	 * Sets the field and stores the same value with commit, so memory and preferences match.
	 */
	public void updateVodLastUpdated() {
		AppGlobal.businessController.vodLastUpdated = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("vodLastUpdated", AppGlobal.businessController.vodLastUpdated);
		editor.commit();
	}
	
	/**
	 * Stored EPG update time in milliseconds, 0 when it was never written or after preferences
	 * were cleared.
	 */
	public long getEpgLastUpdated() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		long lastV = prefs.getLong("epgLastUpdated", 0);
		return lastV;
	}
	/**
	 * Same pattern as updateVodLastUpdated, for the EPG timestamp that loadCriticalData compares
	 * against 22 hours.
	 */
	public void updateEpgLastUpdated() {
		AppGlobal.businessController.epgLastUpdated = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("epgLastUpdated", AppGlobal.businessController.epgLastUpdated);
		editor.commit();
	}
	
	/**
	 * The monitor thread started by finalizeStartup and stopped by close.
	 */
	private SessionMonitor sessionMonitor = null;
	
	 /**
	  * Background form of the continue-watching sync, run by retrieveContinueWatching. It returns
	  * true when the list was processed or the server returned nothing, and false when an
	  * exception escaped the loop. Per-item failures are logged and set
	  * BusinessGlobal.isContinueWatchingRetrieved.
	  */
	 private static class RetrieveContinueWatchingTask extends AsyncTask<JsonClient, Void, Boolean> {

			@Override
			protected Boolean doInBackground(JsonClient... arg0) {
				
				try {
					JSONArray objNamesArr = arg0[0].read(JsonClient.ApiMethod.vod, "continue", null);
					
					if(objNamesArr == null) return true;
			 
					List<Integer> vodContinueWatchingItems = VodContinueWatchingDataAdapter.getAllItems();
					for(int i = 0; i < objNamesArr.length(); ++i) {
						
						JSONObject objName;
						int vodId = 0, pauseSec = 0;
						String name = null, description = null, director = null, actors = null, sImage = null, bImage = null, url = null, rating = null, duration = null, productionYear = null, quality = null;
						double price = 0.0d;
						int playtime = 0;
						try {
							objName = objNamesArr.getJSONObject(i);
							vodId = objName.getInt("vod_id");
							pauseSec = objName.getInt("pause_sec");
							name = objName.getString("name");
							description = objName.getString("description");
							director = objName.getString("director");
							actors = objName.getString("actors");
							sImage = objName.getString("s_image");
							bImage = objName.getString("b_image");
							url = objName.getString("url");
							
							price = objName.getDouble("price");
							rating = objName.getString("rating");
							duration = objName.getString("duration");
							productionYear = objName.getString("production_year");
							
							if (objName.has("playtime"))
								playtime = objName.getInt("playtime");
							
							quality = objName.getString("quality");
							
							{
								VodContinueWatchingItem item = new VodContinueWatchingItem(vodId, pauseSec, name, description, director, actors, sImage, bImage, url, price, rating, duration, productionYear, playtime, quality, i);
								VodContinueWatchingDataAdapter.add(item);
								vodContinueWatchingItems.remove(Integer.valueOf(item.vodId));
							}
						
						} catch (Exception e) {
							Helper.logError("unable to get vod continue watching item", e);
							BusinessGlobal.isContinueWatchingRetrieved = true;
						}
					}
					
					//now delete any extra vod continue watching items
					if(!vodContinueWatchingItems.isEmpty()) {
						for(Integer vodId: vodContinueWatchingItems) {
							Helper.log("deleting vod continue watching item "+vodId);
							VodContinueWatchingDataAdapter.delete(vodId);
						}
					}
					
					return true;
					
				} catch (Exception e) {
					Helper.logError("RetrieveContinueWatchingTask exception", e);
					BusinessGlobal.isContinueWatchingRetrieved = true;
				}
				BusinessGlobal.isContinueWatchingRetrieved = true;
				return false;
			}
			
			
			protected void onPostExecute(JSONArray result) {
			}
		}


	// Banner pages caching
	public List<VodBanner> vodBanners;

	public List<? extends Program>  getVodBanners() {
		return vodBanners;
	}

	/**
	 * Keeps the given list itself, not a copy, cast to a VodBanner list without checking its
	 * elements.
	 */
	public void setVodBanners(List<? extends Program> vodBanners) {
		this.vodBanners = (List<VodBanner>) vodBanners;
	}
}
