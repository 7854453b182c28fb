/*
 * Stores VOD items in the Vod table and links them to categories, subcategories and smart
 * categories through reference rows written by the matching category adapters. Each addFor method
 * runs its own transaction: it inserts the Vod only when its id is not yet present and then adds
 * the reference row, so a failure undoes both. The getAllVodsFor readers first fetch the linked
 * VodIds from a reference table and join them with getRangeOfIds into an IN list. They then map
 * each row of SELECT * by position into a Vod. getRangeOfIds is also used by
 * VodCategoryDataAdapter to build its prune statement.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.brametor.AppController;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;

import java.util.ArrayList;
import java.util.List;

public class VodDataAdapter {
	
	// table and columns
	private static final String tableName = "Vod";
	/**
	 * getVodById maps columns by these positions, and the category readers use the same positions
	 * on SELECT *, so the table's own column order must match this list.
	 */
	private static final String[] allColumns = {"VodId", "Name", "Description", "Director", "Actors", 
		"Expiry", "BigImage", "SmallImage", "Rating", "Duration", 
		"ProductionYear", "Url", "Price", "Quality", "CategoryId", "SubCategoryId", 
		"SmartCategoryId", "OrderField", "bigPlayscreen", "smallPlayscreen"};
	
	
	// begin database transaction
	public static void beginTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().beginTransaction();
	}
	
	// commit database transaction
	public static void commitTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().setTransactionSuccessful();
		AppController.getInstance();
		// The work commits only because setTransactionSuccessful is called first;
		// rollbackTransaction skips that call, so its work is discarded.
		AppController.getWritableDatabase().endTransaction();
	}
	
	// rollback database transaction
	public static void rollbackTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().endTransaction();
	}
	
	// returns the number of vod items
	public static int getCount() {
		AppController.getInstance();
		SQLiteStatement statement = AppController.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM " + tableName);
		try {
			// COUNT(*) always yields one row, so simpleQueryForLong gets a value even on an empty
			// table. The finally block closes the statement on every path.
			return (int)statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}
	
	// insert vod into Vod table
	private static boolean insert(Vod vod) {

		ContentValues values = new ContentValues();
		values.put("VodId", vod.vodId);
		values.put("Name", vod.name);
		values.put("Description", vod.description);
		values.put("Director", vod.director);
		values.put("Actors", vod.actors);
		values.put("Expiry", vod.expirationDate);
		values.put("BigImage", vod.bigImageUri);
		values.put("SmallImage", vod.smallImageUri);
		values.put("Rating", vod.rating);
		values.put("Duration", vod.duration);
		values.put("ProductionYear", vod.productionYear);
		values.put("Url", vod.streamingUri);
		values.put("Price", vod.price);
		values.put("Quality", vod.quality);
		values.put("CategoryId", vod.categoryId);
		values.put("SubCategoryId", vod.subCategoryId);
		values.put("SmartCategoryId", vod.smartCategoryId);
		values.put("OrderField", vod.order);
		// The base address is prefixed here when stored, so playscreen values read back later
		// already hold the full address. img_1080 and img_720 must be non-null, or this throws
		// NullPointerException.
		values.put("bigPlayscreen", "http://tools.media.example/json/" + vod.img_1080.getPlayscreen());
		values.put("smallPlayscreen", "http://tools.media.example/json/" + vod.img_720.getPlayscreen());	
		
		String id = String.valueOf(vod.vodId);
		AppController.getInstance();
		Cursor cursor = AppController.getWritableDatabase().rawQuery("SELECT COUNT(VodId) FROM Vod WHERE VodId = ?", new String[]{id});

		// Only a count of 0 leads to the insert and a true result. An id that is already stored
		// returns false and leaves the stored row unchanged.
		boolean absent = cursor.moveToFirst() && cursor.getInt(0) == 0;
		cursor.close();
		if (absent) {
			AppController.getInstance();
			AppController.getWritableDatabase().insert(tableName, null, values);
			return true;
		}
		return false;
	}
	
	// returns true if vod id already exists in Vod table
	private static boolean exists(Vod vod) {
		String id = String.valueOf(vod.vodId);
		AppController.getInstance();
		Cursor cursor = AppController.getWritableDatabase().rawQuery("SELECT COUNT(VodId) FROM Vod WHERE VodId = ?", new String[]{id});
		// True only for a count of exactly 1. If the same id were stored twice, this returns
		// false, and insert would then also decline because its count is not 0.
		boolean exists = (cursor.moveToFirst() && cursor.getInt(0) == 1) ? true : false;
		cursor.close();
		return exists;
	}
	
   	// adds specified vod. if vod does not exists, it will inserted
   	public static void addForCategory(Vod vod, VodCategory vodCategory) {	
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
		
		try {
			// The Vod insert and the reference row share this transaction. If either throws an
			// SQLiteException, setTransactionSuccessful is skipped and endTransaction rolls both
			// back. An existing Vod row is reused unchanged, so only the link is added.
			if(!exists(vod))
				insert(vod);
			VodCategoryDataAdapter.addRefRecord(vod, vodCategory, db);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
    }
	
	// adds specified vod. if vod does not exists, it will inserted
   	public static void addForSmartCategory(Vod vod, VodSmartCategory smartCategory) {	
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
		
		try {
			if(!exists(vod))
				insert(vod);
			// Same pattern as addForCategory, with the link written by
			// VodSmartCategoryDataAdapter.
			VodSmartCategoryDataAdapter.addRefRecord(vod, smartCategory, db);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
    }
	
	// adds specified vod. if vod does not exists, it will inserted
   	public static void addForSubCategory(Vod vod, VodSubCategory subCategory) {	
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
		
		try {
			if(!exists(vod))
				insert(vod);
			// Same pattern, with the link written by VodSubCategoryDataAdapter.
			VodSubCategoryDataAdapter.addRefRecord(vod, subCategory, db);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
    }
	
	// deletes VOD with specified Id
	public static void delete(Integer vodId) {
		AppController.getInstance();	
		// Only the Vod row is removed; this method does not touch the reference rows written by
		// the category adapters.
		AppController.getWritableDatabase().delete(tableName, "VodId=" + vodId, null);	
	}

	// delete Vod records with the specified Id's
	public static void deleteAll(List<Integer> ids) {
		// For ids 5 and 8, this runs DELETE FROM Vod WHERE VodId IN(5,8). An empty list gives
		// IN(), which SQLite accepts and which deletes nothing.
		String sql = "DELETE FROM Vod WHERE VodId IN(" + getRangeOfIds(ids) + ")";
		AppController.getWritableDatabase().execSQL(sql);
	}
	
	// read all vod for specified category
	public static List<Vod> getAllVodsForCategory(int categoryId) {
		List<Vod> vods = new ArrayList<Vod>();
		try {
			 // Only the id is used for the lookup, so name and description stay null.
			 VodCategory vodCategory = new VodCategory(categoryId, null, null);
			 List<Integer> ids = VodCategoryDataAdapter.getAllVodIdsForCategory(vodCategory);
			 // Ids are concatenated rather than bound; as Integers they render only as digits and
			 // signs. No ORDER BY is given, so the result is not sorted by OrderField.
			 String query = "SELECT * FROM Vod WHERE VodId IN (" + getRangeOfIds(ids) + ")";
			 
			 Cursor cursor = AppController.getWritableDatabase().rawQuery(query, null);
			 
			 cursor.moveToFirst();
			 while(!cursor.isAfterLast()) {
				Vod vod = new Vod();
				vod.vodId = cursor.getInt(0);
				vod.name = cursor.getString(1);
				vod.description = cursor.getString(2);
				vod.director = cursor.getString(3);
				vod.actors = cursor.getString(4);
				vod.productionYear = cursor.getString(10);
				vod.duration = cursor.getString(9);
				vod.quality = cursor.getString(13);
				vod.rating = cursor.getString(8);
				vod.bigImageUri = cursor.getString(6);
				vod.smallImageUri = cursor.getString(7);
				vod.price = cursor.getDouble(12);
				vod.expirationDate = cursor.getString(5);
				vod.streamingUri = cursor.getString(11);				
				vod.categoryId = cursor.getInt(14);
				vod.subCategoryId = cursor.getInt(15);
				vod.smartCategoryId = cursor.getInt(16);
				vod.img_1080 = new Img_1080();
				vod.img_720 = new Img_720();
				// Index 17, OrderField, is not read. Positions 18 and 19 hold the stored
				// playscreen addresses, and the BigImage and SmallImage columns also serve as the
				// posters.
				vod.img_1080.setPlayscreen(cursor.getString(18));
				vod.img_720.setPlayscreen(cursor.getString(19));
				vod.img_1080.setPoster(cursor.getString(6));
				vod.img_720.setPoster(cursor.getString(7));
				vods.add(vod);
				cursor.moveToNext();
			}							
			cursor.close();
		}
		catch(Exception ex) {
			// An exception ends the loop, and the method returns the Vods built so far.
			ex.printStackTrace();
		}
		return vods;
	}
	
	// read all vod for specified sub category
	public static List<Vod> getAllVodsForSubCategory(int subCategoryId, int categoryId) {
		List<Vod> vods = new ArrayList<Vod>();
		try {
			 // The subcategory and category ids both go into the VodSubCategory passed to the
			 // lookup; its name fields stay null.
			 VodSubCategory vodSubCategory = new VodSubCategory(subCategoryId, null, null, categoryId);
			 List<Integer> ids = VodSubCategoryDataAdapter.getAllVodIdsForSubCategory(vodSubCategory);
			 String query = "SELECT * FROM Vod WHERE VodId IN (" + getRangeOfIds(ids) + ")";
			 
			 Cursor cursor = AppController.getWritableDatabase().rawQuery(query, null);
			 
			 cursor.moveToFirst();
			 while(!cursor.isAfterLast()) {
				Vod vod = new Vod();
				vod.vodId = cursor.getInt(0);
				vod.name = cursor.getString(1);
				vod.description = cursor.getString(2);
				vod.director = cursor.getString(3);
				vod.actors = cursor.getString(4);
				vod.productionYear = cursor.getString(10);
				vod.duration = cursor.getString(9);
				vod.quality = cursor.getString(13);
				vod.rating = cursor.getString(8);
				vod.bigImageUri = cursor.getString(6);
				vod.smallImageUri = cursor.getString(7);
				vod.price = cursor.getDouble(12);
				vod.expirationDate = cursor.getString(5);
				vod.streamingUri = cursor.getString(11);				
				vod.categoryId = cursor.getInt(14);
				vod.subCategoryId = cursor.getInt(15);
				vod.smartCategoryId = cursor.getInt(16);
				vod.img_1080 = new Img_1080();
				vod.img_720 = new Img_720();
				vod.img_1080.setPlayscreen(cursor.getString(18));
				vod.img_720.setPlayscreen(cursor.getString(19));
				vod.img_1080.setPoster(cursor.getString(6));
				vod.img_720.setPoster(cursor.getString(7));
				vods.add(vod);
				cursor.moveToNext();
			}							
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return vods;
	}
	
	// read all vod for specified smart category
	public static List<Vod> getAllVodsForSmartCategory(int smartCategoryId) {
		List<Vod> vods = new ArrayList<Vod>();
		try {
			 // The smart category is built with only its id, for the reference lookup.
			 VodSmartCategory smartCategory = new VodSmartCategory(smartCategoryId, null);
			 List<Integer> ids = VodSmartCategoryDataAdapter.getAllVodIdsForSmartCategory(smartCategory);
			 String query = "SELECT * FROM Vod WHERE VodId IN (" + getRangeOfIds(ids) + ")";
			 
			 Cursor cursor = AppController.getWritableDatabase().rawQuery(query, null);
			 
			 cursor.moveToFirst();
			 while(!cursor.isAfterLast()) {
				Vod vod = new Vod();
				vod.vodId = cursor.getInt(0);
				vod.name = cursor.getString(1);
				vod.description = cursor.getString(2);
				vod.director = cursor.getString(3);
				vod.actors = cursor.getString(4);
				vod.productionYear = cursor.getString(10);
				vod.duration = cursor.getString(9);
				vod.quality = cursor.getString(13);
				vod.rating = cursor.getString(8);
				vod.bigImageUri = cursor.getString(6);
				vod.smallImageUri = cursor.getString(7);
				vod.price = cursor.getDouble(12);
				vod.expirationDate = cursor.getString(5);
				vod.streamingUri = cursor.getString(11);				
				vod.categoryId = cursor.getInt(14);
				vod.subCategoryId = cursor.getInt(15);
				vod.smartCategoryId = cursor.getInt(16);
				vod.img_1080 = new Img_1080();
				vod.img_720 = new Img_720();
				vod.img_1080.setPlayscreen(cursor.getString(18));
				vod.img_720.setPlayscreen(cursor.getString(19));
				vod.img_1080.setPoster(cursor.getString(6));
				vod.img_720.setPoster(cursor.getString(7));
				vods.add(vod);
				cursor.moveToNext();
			}							
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return vods;
	}
	
	// read vod with specified Id
	public static Vod getVodById(int vodId) {	
		Cursor cursor = null;		
		try {	
			String[] selectionArgs = { String.valueOf(vodId) };	
			AppController.getInstance(); 
			// Sorting by OrderField matters only if the id matches more than one row; the first
			// row is the one used.
			cursor = AppController.getWritableDatabase().query(tableName, allColumns, "VodId=?", selectionArgs, null, null, "OrderField");	
			if(cursor.moveToFirst()) {
				// Unlike the category readers, this method does not fill img_1080 or img_720, so
				// they keep whatever the Vod constructor gives them.
				Vod vod = new Vod();
				vod.vodId = cursor.getInt(0);
				vod.name = cursor.getString(1);
				vod.description = cursor.getString(2);
				vod.director = cursor.getString(3);
				vod.actors = cursor.getString(4);
				vod.productionYear = cursor.getString(10);
				vod.duration = cursor.getString(9);
				vod.quality = cursor.getString(13);
				vod.rating = cursor.getString(8);
				vod.bigImageUri = cursor.getString(6);
				vod.smallImageUri = cursor.getString(7);
				vod.price = cursor.getDouble(12);
				vod.expirationDate = cursor.getString(5);
				vod.streamingUri = cursor.getString(11);				
				vod.categoryId = cursor.getInt(14);
				vod.subCategoryId = cursor.getInt(15);
				vod.smartCategoryId = cursor.getInt(16);
				cursor.close();
				return vod;
			}							
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
        finally {
            if(cursor != null) 
            	cursor.close();
        }	
		// Reached when no row matches or the query throws.
		return null;
	}
	
	// joins the ids into a comma-separated list
	public static String getRangeOfIds(List<Integer> ids) {	
		// An empty list returns an empty string, so callers build an IN () clause. This guard must
		// stay before the builder: an empty list would give capacity -1, and StringBuilder would
		// throw NegativeArraySizeException.
		if(ids.size() == 0) return "";	
		// The capacity is only a starting size, allowing one digit per id plus commas, and longer
		// ids make the builder grow. For [3, 17, 42] it starts at 5 and yields "3,17,42".
		StringBuilder builder = new StringBuilder((ids.size() * 2) - 1);
		builder.append(ids.get(0));
	
		for(int x = 1; x < ids.size(); x++) {
			builder.append(",");
			builder.append(ids.get(x));
		}
		return builder.toString();
	}
}
