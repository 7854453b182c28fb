/*
 * Runs a low-priority background loop that wakes about once a second while the session is active.
 * On each pass it sends a heartbeat when one is due, shows any alert the heartbeat announced,
 * starts EPG, channel and VOD refreshes whose timers have expired, and handles one queued server
 * command. State is shared through AppGlobal.businessController and BusinessGlobal fields that
 * other threads also read and write. The loop ends when running is cleared, the thread is
 * interrupted, the server rejects the heartbeat or heartbeats keep failing, and the monitor then
 * logs out the session it was started for.
 */
package com.brametor.player.business;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.common.Uri;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.CriticalErrorDialogFragment;
import com.brametor.player.main.MessageBoxDialogFragment;
import com.brametor.utils.AppConfig;
import com.brametor.utils.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionMonitor extends Thread 
{
	/**
	 * Setting this to false ends the loop within about a second, after which logout is sent.
	 */
	public volatile boolean running = true;	


	private long lastHeartbeatSent = 0;
	private JsonClient jsonApi = null;
	// The session this monitor was started for. Ending, it logs out that one, not the session of a
	// later login that stops it.
	private final String sessionId = BusinessGlobal.sessionId;
	private Random rnd = new Random();
	private long lastDebugReportSent = 0;
	private static final long channelUpdateIntervalMs = 60 * 60 * 1000;
	private static final long vodUpdateIntervalMs = 2 * 60 * 60 * 1000;

	public SessionMonitor() {
		Helper.log("SessionMonitor initialize");
		// The first heartbeat is sent only after a full heartbeat period has elapsed since
		// construction.
		lastHeartbeatSent = System.currentTimeMillis(); 
		jsonApi = new JsonClient();
		
		setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void run() 
	{
		Helper.log("SessionMonitor Running...");
		int errorCount = 0;
		
		// Read once when the thread starts, so later changes to heartbeatPeriodMin have no effect
		// on a running monitor.
		long hbPeriodMs = AppGlobal.businessController.heartbeatPeriodMin * 60 * 1000L;
		
		while (running && !interrupted()) 
		{
			long current = System.currentTimeMillis();

			if (current - lastHeartbeatSent > hbPeriodMs)
			{
				JSONArray hbResponse = jsonApi.read(JsonClient.ApiMethod.heartbeat);
				if (hbResponse == null) {
					errorCount += 1;
					// Moves the last-sent time back so the period expires about a minute later.
					// For a 5-minute period, last = current − 240000, and current − last exceeds
					// 300000 on the first pass more than 60 s later.
					lastHeartbeatSent = current - hbPeriodMs + 60 * 1000; // Try again in a minute
				} else {
					try {
						JSONObject hbObj = hbResponse.getJSONObject(0);
						Helper.log("hbResponse: " + hbObj);
						int success = hbObj.getInt("success");
						if (success != 1) {
							FileLog.Loge("SessionMonitor", "Unexpected JSON heartbeat success code %d: %s", success, hbObj.getString("reason"));
							// A rejected heartbeat starts a new session and ends this loop; the
							// logout below still targets this monitor's own sessionId.
							AppGlobal.businessController.createSession();
							break;
						}
						
						BusinessGlobal.epgVersion = hbObj.getString("version");
						
						if (hbObj.getInt("epg") != 0) {
							FileLog.Logd("SessionMonitor", "Received new EPG version %s", BusinessGlobal.epgVersion);
							Helper.log("SessionMonitor - Received new EPG version " + BusinessGlobal.epgVersion);
							// update epg at some random time over the next 1 hour
							AppGlobal.businessController.nextEpgUpdate = current + rnd.nextInt(60 * 60 * 1000);
						}
						
						// A nonzero alert id is fetched and shown further down in this same pass.
						AppGlobal.businessController.alertId = hbObj.getInt("alert");
						
						lastHeartbeatSent = current;
						errorCount = 0;
						
					} catch (Exception ex) {
						FileLog.Logd("SessionMonitor", "Exception: " + ex.toString());
						ex.printStackTrace();
						errorCount += 1;
						lastHeartbeatSent = current - hbPeriodMs + 60 * 1000; // Try again in a minute
					}
				}
			}
			
			if (AppGlobal.businessController.alertId > 0) {
				FileLog.Logd("SessionMonitor", "Received alert id %d", AppGlobal.businessController.alertId);
				Bundle params = new Bundle();
				params.putInt("id", AppGlobal.businessController.alertId);
				JSONArray alertResponse = jsonApi.read(JsonClient.ApiMethod.alert, params);
				if (alertResponse != null) {
					try {
						JSONObject alertObj = alertResponse.getJSONObject(0);
						int success = alertObj.getInt("success");
						if (success == 1) {
							FileLog.Logd("SessionMonitor", "Alert message: %s", alertObj.getString("message"));
							MessageBoxDialogFragment.createAndShow(alertObj.getString("message"), 
																   alertObj.getString("btn_ok"), 
																   alertObj.getString("btn_cancel"));
						} else {
							FileLog.Loge("SessionMonitor", "Unexpected JSON alert success code %d", alertObj.getInt("success"));
						}
					} catch (Exception ex) {
						FileLog.Logd("SessionMonitor", "alert exception: " + ex.toString());
						ex.printStackTrace();
					}
				}
				// Reset whether or not the alert was fetched, so each alert id is requested only
				// once.
				AppGlobal.businessController.alertId = 0;
			}
			
			if (AppGlobal.businessController.nextEpgUpdate > 0 && current >= AppGlobal.businessController.nextEpgUpdate)
			{
				FileLog.Logd("SessionMonitor", "Starting full EPG version %s update...", BusinessGlobal.epgVersion);
				// Cleared before the download starts, so this scheduled update runs once even if
				// it fails.
				AppGlobal.businessController.nextEpgUpdate = 0; // In case sync fails, wait for next EPG version
				updateEpg();
			}
			
			// force the update every 24 hours
			long epgTimeDiff = current - AppGlobal.businessController.epgLastUpdated;
			// After updateEpg's else branch has set epgLastUpdated an hour ahead, the difference
			// starts negative and this branch fires about 25 hours later.
			if(epgTimeDiff > 24 * 60 * 60 * 1000L)
			{
				FileLog.Logd("SessionMonitor", "Starting full EPG version %s update... (epgLastUpdated)", BusinessGlobal.epgVersion);
				updateEpg();
			}
			else if(BusinessController.epgFailedToUpdate)
			{
				FileLog.Logd("SessionMonitor", "Starting full EPG version %s update... (epgFailedToUpdate)", BusinessGlobal.epgVersion);
				updateEpg();
			}
			
			// check if channels need an update
			long chnUpdateTimeDiff = current - AppGlobal.businessController.channelsLastUpdated;

			// Channels are refreshed at most once an hour, or about a minute after a failed fetch.
			if (chnUpdateTimeDiff > channelUpdateIntervalMs) {
				updateChannels();
			}
			
			// check if vod need an update
			long vodUpdateTimeDiff = current - AppGlobal.businessController.vodLastUpdated;
			// The timestamp is set when the VOD refresh starts, so the next one comes two hours
			// later even if this one fails.
			if(vodUpdateTimeDiff > vodUpdateIntervalMs && BusinessGlobal.vodEnabled == 1) {
				updateVod();
			}

			// Handle commands from server (e.g. "send debug report")
			String cmd = GlobalContext.serverCommands.poll();
			if (cmd != null) {
				processServerCommand(cmd);
			}
			
			// If heartbeat errors persist, alert user
			if (errorCount >= 60) {
				FileLog.Logd("SessionMonitor", "Too many consecutive errors, exiting...");
				CriticalErrorDialogFragment.createAndShow();
				break;
			}
			
			try {
				sleep(1000);
			} catch (InterruptedException e) { 
				break;
			}
		}
		
		try 
		{
			Bundle params = new Bundle();
			params.putString("session", sessionId);
			// A null response reaches the catch as an exception and is logged as a logout
			// exception.
			JSONObject logoutResponse = jsonApi.read(JsonClient.ApiMethod.logout, params).getJSONObject(0);
			int success = logoutResponse.getInt("success");
			if (success == 1) {
				FileLog.Logd("SessionMonitor", "Logout successful");
			} else {
				FileLog.Logd("SessionMonitor", "Logout failed, code %d, reason: %s", success, logoutResponse.getString("reason"));
			}
		} catch (Exception e) {
			FileLog.Logd("SessionMonitor", "Logout exception: %s", e.toString());
		}
	}

	private void updateVod() 
	{		
		AppGlobal.businessController.updateVodLastUpdated();

		Helper.log("VVOODD: refreshing");
		VodMonitor vodMonitor = new VodMonitor();
		vodMonitor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);		
	}

	/**
	 * Pulls the full channel list from the server and reconciles it with the local database inside
	 * a single transaction. Channels missing from the response are deleted. The display is
	 * refreshed only when a channel is added or deleted, or its logo URL or stream URI changes.
	 */
	private void updateChannels() {
		JSONArray ja = jsonApi.read(JsonClient.ApiMethod.channel);
		if (ja == null) {
			// On failure, backdates the last update so the hourly check fires again about a minute
			// later.
			AppGlobal.businessController.channelsLastUpdated = System.currentTimeMillis() - channelUpdateIntervalMs + 60 * 1000;	
			return;
		}
		
		HashMap<String, String> updateImagesList = new HashMap<String, String>();
		ChannelsDataAdapter.beginTransaction();
		boolean listUpdated = false;
		int availCount = 0;

		// track deleted channels
		List<Channel> existingChannels = ChannelsDataAdapter.getChannels();
		// Starts with every stored id; ids in the response are removed, and whatever remains is
		// deleted below.
		HashSet<Integer> deletedChannels = new HashSet<Integer>();
		for (Channel c: existingChannels) {
			deletedChannels.add(c.id);
		}
		
		for (int i = 0; i < ja.length(); i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				Channel chn = new Channel();
				chn.id = jo.getInt("channel_id");
				chn.name = jo.getString("name").trim();
				chn.uri = jo.getString("url");
				// org.json's getString returns the text "null" for a JSON null, and both cases
				// mean the channel has no stream; only channels with a stream are counted as
				// available.
				if (chn.uri == null || "null".equals(chn.uri))
					chn.uri = null;
				else {
					chn.uri = chn.uri.trim();
					availCount++;
				}
				chn.description = jo.getString("description").trim();
				chn.number = jo.getInt("number");
				chn.quality = jo.getString("quality").trim();
				
				// Price and rating are optional; when they are missing or invalid, the fields keep
				// their defaults.
				try { chn.price = jo.getDouble("price"); } catch (Exception e) { };
				try { chn.rating = jo.getInt("rating"); } catch (Exception e) { };

				// Images
				chn.imageUri = jo.getString("b_image");				
				if (chn.imageUri == null || "null".equals(chn.imageUri)) 
					chn.imageUri = null;
				else 
					chn.imageUri = Uri.resolve("http://tools.iptv-provider.example/json/", chn.imageUri);
						
				// An entry whose parsing throws before this point keeps its id in the set, so an
				// existing channel with that id is deleted below.
				deletedChannels.remove(chn.id);
				
				Channel oldChannel = ChannelsDataAdapter.get(chn.id);
				if (oldChannel != null) {
					// check changes to logo
					if (chn.imageUri != null) {
						if (oldChannel.imageUri == null || !oldChannel.imageUri.equals(chn.imageUri)) {
							listUpdated = true;
						}
						// reuse existing image file paths
						chn.image = oldChannel.image;
						// An existing channel keeps its stored image path, and a path derived from
						// its id is used only when it had none.
						if (chn.image == null)
							chn.image = GlobalContext.context.getFilesDir() + "/images/channels/logo" + chn.id + ".png";
						updateImagesList.put(chn.image,  chn.imageUri);
					}
					
					// Check changed URI
					if ((chn.uri == null && oldChannel.uri != null) 
							|| (chn.uri != null && oldChannel.uri == null) 
							|| (chn.uri != null && oldChannel.uri != null && !oldChannel.uri.equals(chn.uri))) {
						listUpdated = true;
					} 
					
					// Reuse existing audio and subtitle tracks
					chn.audioTrack = oldChannel.audioTrack;
					chn.subtitleTrack = oldChannel.subtitleTrack;
					
					ChannelsDataAdapter.update(chn);

				} else {
					// Check added channels
					listUpdated = true;
					// Set image file paths for new channel images
					if (chn.imageUri != null) {
						chn.image = GlobalContext.context.getFilesDir() + "/images/channels/logo" + chn.id + ".png";
						updateImagesList.put(chn.image, chn.imageUri);
					}
					
					ChannelsDataAdapter.add(chn);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.Logd("SessionMonitor", "Update channel error: %s", e.toString());
			}				
		}
		
		// Removed channels
		for (int id : deletedChannels) 
		{
			ChannelsDataAdapter.delete(id);
			listUpdated = true;
		}
		
		// All adds, updates and deletes become visible together at this commit.
		ChannelsDataAdapter.commitTransaction();

		AppGlobal.businessController.channelsLastUpdated = System.currentTimeMillis();
		AppGlobal.businessController.updateChannels();

		
		// If list was updated, refresh display
		if (listUpdated) {
			AppGlobal.mainActivity.channelListUpdated();
		}

		FileLog.Logd("SessionMonitor", "Processed %d channels, available: %d", ja.length(), availCount);
	}

	private void processServerCommand(String cmd) {
		// case sensitive
		switch (cmd) {
			case "SendDebugReport":
				// ensure at most 1 debug report per minute (so as to limit unwanted repeated requests from server)
				long now = System.currentTimeMillis();
				// Limits server-requested debug reports to one per 60 seconds; requests inside
				// that window are dropped.
				if (now - lastDebugReportSent >= 60 * 1000) {
					AppGlobal.businessController.reportIssue("Requested by server", true);
					lastDebugReportSent = System.currentTimeMillis();
				}
				break;
		}
	}

	/**
	 * Starts an EPG download on AsyncTask's serial executor when the stored duration is positive
	 * and EPG is enabled. Otherwise it pushes the 24-hour timer an hour ahead.
	 */
	private void updateEpg() 
	{
		// Cleared before the attempt, so the epgFailedToUpdate branch of the loop doesn't start
		// another download on the next pass.
		BusinessController.epgFailedToUpdate = false;
		
        try 
        {
        	FileLog.Logd("SessionMonitor", "updateEpg()");
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
        	
        	// Defaults to 4 days when the preference is unset.
        	int duration = prefs.getInt("epgDurationIdDays", 4);
	    	if (duration > 0 && BusinessGlobal.epgEnabled == 1) 
	    	{
	    		// store epg updated time and version before EPG sync (sync may fail)
	    		AppGlobal.businessController.updateEpgLastUpdated();
	    		
	    		// A duration of 21 sends an empty day parameter; any other value, e.g. 4, sends
	    		// day=4.
	    		final String url = AppConfig.EPG_URI_PHP + "?mac="+BusinessGlobal.getExistingMac() +"&session="+BusinessGlobal.sessionId+"&os=android&day=" + (duration==21?"":duration);
	    		new EPGDownloader(GlobalContext.context, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[] {url});
	    	} 
	    	else
	    	{
	    		// Setting the time an hour in the future postpones the forced daily check by an
	    		// extra hour.
	    		AppGlobal.businessController.epgLastUpdated = System.currentTimeMillis() + 60 * 60 * 1000L;
	    	}	    	
        } 
        catch (final Exception ex) 
        {
        	FileLog.Logd("SessionMonitor", "error updating epg: " + ex);
        }
	}
}
