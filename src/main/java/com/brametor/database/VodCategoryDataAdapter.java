/*
 * Manages VOD categories in the VodCategory table and their links to VOD items in the vod_cat_ref
 * table. The readers turn cursor rows into VodCategory objects or id lists. updateCategories
 * writes the whole category set in one transaction and then prunes rows whose ids were not
 * returned by its inserts. addRefRecord writes on the database handle it is given, so
 * VodDataAdapter can run it inside its own transaction together with the Vod insert. The begin,
 * commit and rollback methods wrap the shared database's transaction calls, so each
 * beginTransaction must be followed by exactly one commit or rollback.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.brametor.AppController;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodCategoryDataAdapter {
	
	// table and columns
	private static final String tableName = "VodCategory";
	private static final String[] allColumns = {"PkgId", "Name", "Description"};

	// ref table and columns
	private static final String refTableName = "vod_cat_ref";
	private static final String refColumnVodId = "vodId";
	private static final String refColumnCategoryId = "catId";
	
	// begin database transaction
	public static void beginTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().beginTransaction();
	}
	
	// commit database transaction
	public static void commitTransaction() {
		AppController.getInstance();
		// setTransactionSuccessful must come before endTransaction. Without it, endTransaction
		// discards the changes, and that is how rollbackTransaction works.
		AppController.getWritableDatabase().setTransactionSuccessful();
		AppController.getInstance();
		AppController.getWritableDatabase().endTransaction();
	}
	
	// rollback database transaction
	public static void rollbackTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().endTransaction();
	}

	// inserts specified vod category into database
	public static void add(VodCategory vodCategory) {
		ContentValues values = new ContentValues();
		values.put("PkgId", vodCategory.pkgId);
		values.put("Name", vodCategory.name);
		values.put("Description", vodCategory.description);
		// insertOrThrow raises an SQLException on a constraint failure instead of returning -1, so
		// callers must handle it.
		AppController.getWritableDatabase().insertOrThrow(tableName, null, values);
	}
	
	// deletes vod category from database
	public static void delete(int vodCategoryId) {
		AppController.getInstance();
		// The id is concatenated into the where clause; as an int it can only produce digits and a
		// sign.
		AppController.getWritableDatabase().delete(tableName, "PkgId=" + vodCategoryId, null);
	}
	
	// read all vod categories from database
	public static List<VodCategory> getAllVodCategories() {
		List<VodCategory> vodCategories = new ArrayList<VodCategory>();
		
		try {
			
			AppController.getInstance(); 
			Cursor cursor = AppController.getWritableDatabase().query(tableName, allColumns, null, null, null, null, null);	
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				// Positions 0 to 2 follow allColumns: PkgId, Name and Description. If an exception
				// is thrown, the list keeps the rows read so far.
				VodCategory vodCategory = new VodCategory(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
				vodCategories.add(vodCategory);
				cursor.moveToNext();
			}		
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return vodCategories;
	}
	
	// read all vod category ids from database
	public static List<Integer> getExistingVodCategoriesIds() {
		List<Integer> ids = new ArrayList<Integer>();
		
		try {
			
			AppController.getInstance(); 
			Cursor cursor = AppController.getWritableDatabase().query(tableName, new String[]{"PkgId"}, null, null, null, null, null);	
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				ids.add(cursor.getInt(0));
				cursor.moveToNext();
			}		
			cursor.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ids;
	}
	
	// adds reference table record for specified vod and it's category
	public static void addRefRecord(Vod vod, VodCategory vodCategory, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(refColumnVodId, vod.vodId);
		values.put(refColumnCategoryId, vodCategory.pkgId);
		// Runs on the db passed in rather than fetching the shared handle, so it joins whatever
		// transaction the caller opened.
		db.insertOrThrow(refTableName, null, values);
	}
	
   	// read all VOD ids for specified category
   	public static List<Integer> getAllVodIdsForCategory(VodCategory vodCategory) {	
   		List<Integer> vodIds = new LinkedList<Integer>();
	   	String[] selectionArgs = { String.valueOf(vodCategory.pkgId) };
	   	String[] columns = { refColumnVodId };
	   		
		Cursor cursor = AppController.getWritableDatabase().query(refTableName, columns, refColumnCategoryId + " = ?", selectionArgs, null, null, null);
		// moveToFirst returns false on an empty result, which gives an empty list. There is no
		// catch here, so query errors reach the caller.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) 
			{
				vodIds.add(cursor.getInt(0));
				cursor.moveToNext();
			}
	    }
		cursor.close();
		return vodIds;
     }
   	
   	// updates specified list of vod categories in the database
   	public static void updateCategories(List<VodCategory> categories) {
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
		
		try {
			List<Integer> validIds = new LinkedList<Integer>();
			// One ContentValues is reused for every category; each put overwrites the previous
			// category's value for the same three keys.
			ContentValues values = new ContentValues();
			for(int x = 0; x < categories.size(); x++) {
				VodCategory category = categories.get(x);
				values.put("PkgId", category.pkgId);
				values.put("Name", category.name);
				values.put("Description", category.description);
				// CONFLICT_REPLACE replaces a row that clashes on a unique key. The returned row
				// id, or -1 on error, is what gets collected.
				long id = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				validIds.add((int)id);
			}
			
			// delete categories that were not inserted
			String c = "DELETE FROM VodCategory WHERE PkgId NOT IN(" + VodDataAdapter.getRangeOfIds((validIds)) + ")";
			// With collected ids 4 and 9, the statement is DELETE FROM VodCategory WHERE PkgId NOT
			// IN(4,9). An SQLiteException skips setTransactionSuccessful, so endTransaction in
			// finally rolls back both the inserts and this delete.
			db.execSQL(c);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}
}
