/*
 * Stores and reads integer settings in the Setting table, keyed by a string id, through the app's
 * shared writable database; save and get log failures through Helper.logError instead of throwing
 * them.
 */
package com.brametor.database;

import android.database.Cursor;

import com.brametor.AppController;
import com.brametor.utils.Helper;


public class SettingDataAdapter {
	
	// table and columns
	private static final String tableName = "Setting";
	/**
	 * Order matters: get reads the value by position 1, which is Value.
	 */
	private static final String[] allColumns = {"SettingId", "Value"};
	
	// setting ids
	public static final String SETTING_TRAFFIC_SAVING_TIME = "setting_traffic_saving_time";
	public static final String SETTING_TRAFFIC_SAVING_TIME_LC = "setting_traffic_saving_time_lc";
	
	// begin database transaction
	public static void beginTransaction() {
		AppController.getInstance();
		// The object returned by getInstance() is discarded, and the database is reached through
		// the static getWritableDatabase(). This class has no matching commit or rollback, so the
		// caller must end the transaction.
		AppController.getWritableDatabase().beginTransaction();
	}
	
	// saves setting
	public static void save(String id, int value) {
		try {
			AppController.getInstance();
			// If SettingId is a unique key, INSERT OR REPLACE overwrites the existing row, so
			// saving the same id twice keeps the latest value.
			AppController.getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + tableName + " VALUES(?, ?);", new Object[]{String.valueOf(id), value});
		}
		catch(Exception ex) {
	    	Helper.logError("error saving setting12: " + ex.getMessage(), ex);
		}
	}

	// reads setting value, -1 if it is not stored
	public static int get(String settingId) {
		Cursor cursor = null;
		try {	
			AppController.getInstance(); 
			cursor = AppController.getWritableDatabase().query(tableName, allColumns, "SettingId=?", new String[]{String.valueOf(settingId)}, null, null, null);	
			cursor.moveToFirst();
			// -1 is also returned on any error, so a stored -1 cannot be told apart from a missing
			// setting.
			if(!cursor.isAfterLast()) 
				return cursor.getInt(1);		
		}
		catch(Exception ex) {
	    	Helper.logError("error getting setting12: " + ex.getMessage(), ex);
		}
        finally {
        	if(cursor != null) 
        		cursor.close();
        }	
		return -1;
	}
	
	// get cursor
	public static Cursor getCursor(String settingId) {
		try {	
			AppController.getInstance(); 
			// The caller owns the returned cursor and must close it; null comes back if the query
			// throws.
			return AppController.getWritableDatabase().query(tableName, allColumns, "SettingId=?", new String[]{String.valueOf(settingId)}, null, null, null);	
		}
		catch(Exception ex) {
	    	Helper.logError("error getting setting12: " + ex.getMessage(), ex);
		}
        return null;
	}
}
