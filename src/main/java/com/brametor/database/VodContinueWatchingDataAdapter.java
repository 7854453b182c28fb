/*
 * Keeps VOD items the user can resume in the VodContinueWatching table, storing a copy of each
 * item's details together with pause_sec. add writes one item and delete removes it by VodId. One
 * reader returns full VodContinueWatchingItem objects ordered by OrderField, and the other returns
 * just the stored VodIds. Both readers swallow errors and return what they collected, while add
 * and delete let exceptions reach the caller.
 */
package com.brametor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brametor.AppController;
import com.brametor.domain.VodContinueWatchingItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodContinueWatchingDataAdapter {
	
	// table and columns
	private static final String tableName = "VodContinueWatching";
	/**
	 * getAllContinueWatchingItems reads by position, so this order must match the indexes used
	 * there, with pause_sec at 15.
	 */
	private static final String[] allColumns = {"VodId", "Name", "Description", "Director", "Actors", 
		"BigImage", "SmallImage", "Url", "Price", "Rating", "Duration", 
		"ProductionYear", "Playtime", "Quality", "OrderField", "pause_sec"};

	// adds specified item into the database
	public static void add(VodContinueWatchingItem item) {
    	AppController.getInstance();
    	SQLiteDatabase db = AppController.getWritableDatabase();
    	// If VodId is a unique key, INSERT OR REPLACE swaps in the new row when it clashes with an
    	// existing one. Re-adding an item then updates its details and pause position instead of
    	// failing.
    	db.execSQL("INSERT OR REPLACE INTO " + tableName + " "
    			+ "('VodId', 'Name', 'Description', 'Director', 'Actors', 'BigImage', 'SmallImage', 'Url', 'Price', 'Rating', 'Duration', 'ProductionYear', 'Playtime', 'Quality', 'OrderField', 'pause_sec') "
    			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
    			new Object[] {
    				item.vodId,
    				item.name,
    				item.description,
    				item.director,
    				item.actors,
    				item.bigImageUri,
    				item.smallImageUri,
    				item.streamingUri,
    				item.price,
    				item.rating,
    				item.duration,
    				item.productionYear,
    				item.playtime,
    				item.quality,
    				item.order,
    				item.pause_sec });
    }
	
	// deletes VOD with specified Id
	public static void delete(Integer vodId) {
		AppController.getInstance();	
		// The id is written as a quoted literal, so a null vodId becomes VodId='null'.
		AppController.getWritableDatabase().delete(tableName, "VodId='" + vodId + "'", null);	
	}
   	
   	// read all vod for continue watching
	public static List<VodContinueWatchingItem> getAllContinueWatchingItems() {	
		List<VodContinueWatchingItem> items = new LinkedList<VodContinueWatchingItem>();	
		try {	
			AppController.getInstance(); 
			// The last argument sorts rows by OrderField ascending, which gives the returned list
			// its order.
			Cursor cursor = AppController.getWritableDatabase().query(tableName, allColumns, null, null, null, null, "OrderField");	
			cursor.moveToFirst();			
			while(!cursor.isAfterLast()) {
				VodContinueWatchingItem item = new VodContinueWatchingItem();
				item.vodId = cursor.getInt(0);
				item.name = cursor.getString(1);
				item.description = cursor.getString(2);
				item.director = cursor.getString(3);
				item.actors = cursor.getString(4);
				item.bigImageUri = cursor.getString(5);
				item.smallImageUri = cursor.getString(6);
				item.streamingUri = cursor.getString(7);
				item.price = cursor.getDouble(8);
				item.rating = cursor.getString(9);
				item.duration = cursor.getString(10);
				item.productionYear = cursor.getString(11);
				item.playtime = cursor.getInt(12);
				item.quality = cursor.getString(13);
				item.pause_sec = cursor.getInt(15);
				items.add(item);
				cursor.moveToNext();
			}		
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return items;
	}
	
	public static List<Integer> getAllItems() {	
		List<Integer> items = new ArrayList<Integer>();
		try {			
			AppController.getInstance(); 
			// No ordering is requested, so the ids come back in whatever order SQLite returns
			// them.
			Cursor cursor = AppController.getWritableDatabase().query(tableName, new String[]{"VodId"}, null, null, null, null, null);	
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				items.add(cursor.getInt(0));
				cursor.moveToNext();
			}		
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return items;
	}
}
