/*
 * Reads and writes the smart-category table, whose rows hold only an id and a name, and the
 * vod_smart_cat_ref table that links titles to those categories. The three transaction methods act
 * on the shared writable database from AppController. Writes made through add, delete or
 * addRefRecord between beginTransaction and commitTransaction are committed together, and
 * rollbackTransaction discards them. Inserts here use insertOrThrow, so a failed insert throws
 * instead of replacing a row.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brametor.AppController;
import com.brametor.domain.Vod;
import com.brametor.domain.VodSmartCategory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodSmartCategoryDataAdapter {
		
    private static final String tableName = "VodSmartCategory";
	
	private static final String columnId = "SmtPkgId";
	private static final String columnName = "Name";
	
	private static final String refTableName = "vod_smart_cat_ref";
	private static final String refColumnVodId = "vodId";
	private static final String refColumnCategoryId = "catId";
    
    private static final String[] allColumns = {columnId, columnName};
    
	/**
	 * Each beginTransaction needs exactly one matching commitTransaction or rollbackTransaction on
	 * the same thread, because Android database transactions belong to the thread that opened
	 * them.
	 */
	public static void beginTransaction(){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.beginTransaction();
	}
	
	/**
	 * Marks the open transaction successful and ends it, which commits. With no open transaction,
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
	 * Ends the transaction without marking it successful, so everything written since
	 * beginTransaction is rolled back.
	 */
	public static void rollbackTransaction(){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.endTransaction();
	}
    
    /**
     * insertOrThrow raises SQLException when the row cannot be inserted, for example when a
     * constraint rejects it, rather than returning -1.
     */
    public static void add(VodSmartCategory o){
		ContentValues cv = new ContentValues();
		cv.put(columnId, o.smtPkgId);
		cv.put(columnName, o.name);
		
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.insertOrThrow(tableName, null, cv);
	}
    
    /**
     * Deletes by SmtPkgId; an id with no stored row changes nothing.
     */
    public static void delete(int id){
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.delete(tableName, columnId + "=" + id, null);		
	}
	
	public static List<VodSmartCategory> getAllVodSmartCategories(){

		List<VodSmartCategory> objects = new ArrayList<VodSmartCategory>();
		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			Cursor c = db.query(tableName, allColumns, null, null, null, null, null);
			c.moveToFirst();
				
			while (!c.isAfterLast()){
				VodSmartCategory o = new VodSmartCategory(c.getInt(0), c.getString(1));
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
	 * Returns every stored SmtPkgId; on any exception the ids read so far are returned.
	 */
	public static List<Integer> getExistingVodSmartCategoriesIds(){
		
		List<Integer> objectsIds = new ArrayList<Integer>();
		
		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			String[] columns = {columnId};
			Cursor c = db.query(tableName, columns, null, null, null, null, null);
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
	 * Writes with the database handle passed in rather than fetching one, so the link goes into
	 * whatever transaction the caller has open on it.
	 */
	public static void addRefRecord(Vod vod, VodSmartCategory cat, SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put(refColumnVodId, vod.vodId);
		cv.put(refColumnCategoryId, cat.smtPkgId);
		
		db.insertOrThrow(refTableName, null, cv);
	}
	
	/**
	 * Returns the ids of titles linked to cat, reading vod_smart_cat_ref with the category id as a
	 * bound argument. moveToFirst is false on an empty result, so the list comes back empty.
	 * Exceptions are not caught here.
	 */
	public static List<Integer> getAllVodIdsForSmartCategory(VodSmartCategory cat){
		List<Integer> vodIds = new LinkedList<Integer>();
		String whereClause = refColumnCategoryId + " = ?";
		String[] whereArgs = {String.valueOf(cat.smtPkgId)};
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
