/*
 * Reads and writes sub-categories, each tied to a parent category through PkgId, and the
 * vod_sub_cat_ref table that links titles to them. A sub-category is identified by its SubPkgId
 * together with its parent id. delete and getAllVodIdsForSubCategory match on both, the per-parent
 * readers filter on the parent alone, and addRefRecord stores the parent next to the sub id.
 * Transactions run on the writable database from AppController, and inserts use insertOrThrow.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brametor.AppController;
import com.brametor.domain.Vod;
import com.brametor.domain.VodSubCategory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodSubCategoryDataAdapter {
	
    private static final String tableName = "VodSubCategory";
	
	private static final String columnId = "SubPkgId";
	private static final String columnName = "Name";
	private static final String columnDescription = "Description";
	private static final String columnParentId = "PkgId";
	
	private static final String refTableName = "vod_sub_cat_ref";
	private static final String refColumnVodId = "vodId";
	private static final String refColumnCategoryId = "catId";
	private static final String refColumnParentId = "parentId";
    
    /**
     * Order matters: getAllVodSubCategoriesForCategory reads indexes 0 to 3 as id, name,
     * description and parent id.
     */
    private static final String[] allColumns = {columnId, columnName, columnDescription, columnParentId};
    
    
    /**
     * Opens a transaction on the shared database for the current thread. Pair it with exactly one
     * commitTransaction or rollbackTransaction.
     */
    public static void beginTransaction(){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
	}
	
	/**
	 * setTransactionSuccessful followed by endTransaction commits. With no open transaction,
	 * setTransactionSuccessful throws IllegalStateException.
	 */
	public static void commitTransaction(){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.setTransactionSuccessful();
		AppController.getInstance();
		db = AppController.getWritableDatabase();
		db.endTransaction();
	}
	
	/**
	 * Ending without the success mark rolls back everything written since beginTransaction.
	 */
	public static void rollbackTransaction(){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.endTransaction();
	}
    
    /**
     * insertOrThrow throws SQLException on failure instead of returning -1 or replacing an
     * existing row.
     */
    public static void add(VodSubCategory o){
		ContentValues cv = new ContentValues();
		cv.put(columnId, o.subPkgId);
		cv.put(columnName, o.name);
		cv.put(columnDescription, o.description);
		cv.put(columnParentId, o.pkgId);
		
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.insertOrThrow(tableName, null, cv);		
	}
    
    /**
     * The filter uses SubPkgId and PkgId, so only rows with this id under the given parent are removed.
     * parent_id narrows it.
     */
    public static void delete(int id, int parent_id){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		// Example: delete(4, 2) runs with the clause SubPkgId=4 AND PkgId=2, leaving sub-category
		// 4 under any other parent untouched.
		db.delete(tableName, columnId + "=" + id + " AND " + columnParentId + "=" + parent_id, null);		
	}
	
	/**
	 * Returns the sub-categories whose PkgId equals parent_id, in the order SQLite yields them. An
	 * exception is printed and the rows read so far are returned.
	 */
	public static List<VodSubCategory> getAllVodSubCategoriesForCategory(int parent_id){

		List<VodSubCategory> objects = new ArrayList<VodSubCategory>();
		
		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			String whereClause = columnParentId + "=" + parent_id;
			Cursor c = db.query(tableName, allColumns, whereClause, null, null, null, null);
			
			c.moveToFirst();
		
			while (!c.isAfterLast()){
				VodSubCategory o = new VodSubCategory(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3));
				objects.add(o);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return objects;
	}
    
	/**
	 * Same parent filter as getAllVodSubCategoriesForCategory, but returns only the SubPkgId
	 * values; a parent with no sub-categories gives an empty list.
	 */
	public static List<Integer> getExistingVodSubCategoriesIds(int parent_id){
		
		List<Integer> objectsIds = new ArrayList<Integer>();
		
		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			String[] columns = {columnId};
			String whereClause = columnParentId + "=" + parent_id;
			Cursor c = db.query(tableName, columns, whereClause, null, null, null, null);
			c.moveToFirst();
			
			while (!c.isAfterLast()){
				Integer id = c.getInt(0);
				objectsIds.add(id);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return objectsIds;
	}
	

	/**
	 * Stores the parent id with the link, so getAllVodIdsForSubCategory and the sub-category join
	 * in VodService can match on it. Uses the caller's database handle, so the write joins the
	 * caller's transaction.
	 */
	public static void addRefRecord(Vod vod, VodSubCategory vodSubCat, SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put(refColumnVodId, vod.vodId);
		cv.put(refColumnCategoryId, vodSubCat.subPkgId);
		cv.put(refColumnParentId, vodSubCat.pkgId);
		
		db.insertOrThrow(refTableName, null, cv);
	}
	
	/**
	 * Both values are bound arguments, so a link counts only when catId and parentId both match
	 * cat. Example: cat with subPkgId 4 and pkgId 2 matches only rows with catId 4 and parentId 2.
	 * An empty result gives an empty list, and exceptions are not caught.
	 */
	public static List<Integer> getAllVodIdsForSubCategory(VodSubCategory cat){
		List<Integer> vodIds = new LinkedList<Integer>();
		String whereClause = refColumnCategoryId + " = ? AND " + refColumnParentId + " = ?";
		String[] whereArgs = {String.valueOf(cat.subPkgId), String.valueOf(cat.pkgId)};
		String[] cols = {refColumnVodId};
		
		SQLiteDatabase db = AppController.getWritableDatabase();
		Cursor c = db.query(refTableName, cols, whereClause, whereArgs, null, null, null);
		
		if(c.moveToFirst() && c.getCount() > 0){
			while(!c.isAfterLast()){
				vodIds.add(c.getInt(0));
				c.moveToNext();
			}
		}
		c.close();
		return vodIds;
	}
}
