/*
 * Receives HDMI plug broadcasts and forwards them to a callback. A true "state" extra calls
 * connected(), and false or missing calls disconnected(); both are logged to two logs. Exceptions
 * are logged and not rethrown.
 */
package com.brametor.player.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.common.FileLog;
import com.brametor.utils.Helper;

public class HDMIListener  extends BroadcastReceiver {

	private static final String HDMI_INTENT = "android.intent.action.HDMI_PLUGGED";
	private HDMIEventCallback callback;
	
	/**
	 * Leaves callback null, so a matching broadcast throws inside onReceive and is only logged.
	 */
	public HDMIListener() {
		
	}
	
	/**
	 * The context must implement HDMIEventCallback, or the cast throws ClassCastException.
	 */
	public HDMIListener(Context context) {
		callback = (HDMIEventCallback) context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String action = intent.getAction();
            if (action != null && action.equals(HDMI_INTENT)) {
                if (intent.getBooleanExtra("state", false)) {
	               	Helper.log("HDMIListener: connected");
					FileLog.Logd("HDMIListener", "connected");
	               	callback.connected();
                } else {
                	Helper.log("HDMIListener: disconnected");
                	FileLog.Logd("HDMIListener", "disconnected");
                	callback.disconnected();
                }
            }
		} catch (Exception e) {
			Helper.logError("HDMIListener error", e);
			FileLog.Loge("HDMIListener", "error", e);
		}
	}
}
