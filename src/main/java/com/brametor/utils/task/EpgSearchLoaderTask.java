/*
 * Runs a program search off the UI thread while a progress dialog is shown. It builds a channel
 * lookup by id and sorts the matches into 48 half-hour slots of the day by start time. Empty slots
 * are then dropped, and the non-empty slot nearest the current time is chosen. onPreExecute shows
 * the dialog and doInBackground fills the fields; onPostExecute passes them to onResult unless the
 * task was cancelled. Both finishing paths dismiss the dialog.
 */
package com.brametor.utils.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.brametor.R;
import com.brametor.database.ChannelsDataAdapter;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Subclasses supply onResult. Execute needs at least two string parameters, which are passed on as
 * the two search arguments.
 */
public abstract class  EpgSearchLoaderTask extends AsyncTask<String, Void, Void> {
    
    private Context mContext;
    /**
     * Maps slot index to the programs starting in that half hour. After the background step, only
     * non-empty slots remain, in ascending key order.
     */
    private Map<Integer, List<Program>> mapProgramTmp;
    private int startInterval = 0;
    private Dialog progress = null;
    /**
     * Maps channel id to channel. A later channel with a duplicate id replaces the earlier one.
     */
    private Map<Integer, Channel> channelCache;
    
    public EpgSearchLoaderTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = ProgressDialog.show(mContext, mContext.getString(R.string.app_name), "Loading data...");
    }

    @Override
    protected Void doInBackground(String... params) {
    	
    	channelCache = new HashMap<Integer, Channel>();
    	List<Channel> channels = ChannelsDataAdapter.getChannels();
    	for (int k = 0; k < channels.size(); k++) {
    		channelCache.put(Integer.valueOf(channels.get(k).id), channels.get(k));
    	}
    	
        // All 48 slots exist up front, so get below never returns null for an index that
        // getInterval produces.
        mapProgramTmp = getMap();
        List<Program> programs = ProgramDataAdapter.searchPrograms(params[0], params[1]);
        for (int k = 0; k < programs.size(); k++) {
            mapProgramTmp.get(getInterval(programs.get(k).startTime.getTime())).add(programs.get(k));
        }

        startInterval = getInterval(System.currentTimeMillis());

        // drop empty slots and pick the non-empty slot closest to the current time
        int newBestKey = 0;
        int minDelta = Integer.MAX_VALUE;
        // Distance is the plain index difference, with no wrap past midnight. On a tie, the lower
        // key is kept. For example, at slot 29 with programs in slots 10 and 40, the deltas are 19
        // and 11, so 40 wins. If every slot is empty, the map ends empty and the slot is 0.
        for (Iterator<Map.Entry<Integer, List<Program>>> it = mapProgramTmp.entrySet().iterator(); it.hasNext();) {
        	Map.Entry<Integer, List<Program>> entry = it.next();
        	if (entry.getValue().size() == 0) {
        		it.remove();
        	} else {
        		int delta = Math.abs(entry.getKey() - startInterval);
        		if (delta < minDelta) {
        			newBestKey = entry.getKey();
        			minDelta = delta;
        		}
        	}
        }
        startInterval = newBestKey;
        
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!isCancelled()) {
        	onResult(startInterval, mapProgramTmp, channelCache);
        }
        dismissProgress();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgress();
    }
    
    private void dismissProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }    
    
    // index of the half-hour slot of the day the given time falls into
    private int getInterval(long time) {
        // A UTC epoch base has zero date and seconds, so the millis equal the time of day. The
        // result is therefore (hour*60 + minute)/30; for example, 14:45 gives 885/30 = 29.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(0));
 
        // Hour and minute are read in the default time zone, so programs from different days share
        // a slot.
        Calendar realCal = Calendar.getInstance();
        realCal.setTime(new Date(time));
 
        cal.set(Calendar.HOUR_OF_DAY, realCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, realCal.get(Calendar.MINUTE));
        
        return (int) (cal.getTimeInMillis() / 1000 / 60 / 30);
    }
    
    private Map<Integer, List<Program>> getMap() {
 
        Map<Integer, List<Program>> mapTemp = new TreeMap<Integer, List<Program>>();
 
        // 24 * 2 gives keys 0 to 47, one for each value getInterval can return.
        for (int i = 0; i < 24 * 2; i++) {
        	mapTemp.put(i, new LinkedList<Program>());
        }
 
        return mapTemp;
    }
    
    public abstract void onResult(int timeInterval, Map<Integer, List<Program>> map, Map<Integer, Channel> cache);
}
