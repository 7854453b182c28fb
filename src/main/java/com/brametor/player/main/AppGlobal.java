/*
 * Process-wide static state: the single business controller, the main activity that dialogs use to
 * reach the UI thread, and user-activity flags.
 */
package com.brametor.player.main;

import com.brametor.player.business.BusinessController;

public class AppGlobal {
	
	public static BusinessController businessController = new BusinessController();
	
	public static MainActivity mainActivity = null;
	
	public static volatile long lastUserActivity = 0;
	public static long trafficSavingTime = 0;
	
	public static boolean fromBrowserIntent = false;
	public static boolean changeUserLoginAtThisMoment = false;

}
