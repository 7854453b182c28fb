/*
 * Mirrors a downloaded VOD catalogue into the local SQLite database and reads it back per
 * category. updateCategories and updateVods each run in one transaction. Every incoming row is
 * written with insert-or-replace, the ids that were written are collected, and rows whose ids were
 * not written are then deleted, so the tables end up holding the latest feed. saveVod also writes
 * each title's links into one of three reference tables, picked by looking the referenced id up in
 * the category list. getVodsForCategory joins those tables back to Vod in the stored order, and
 * getRangeOfIds turns collected ids into the comma list the delete statements use.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.brametor.AppController;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;
import com.brametor.domain.Vod;
import com.brametor.utils.task.VodUpdateHelper;

import java.util.LinkedList;
import java.util.List;

public class VodService {

	/**
	 * Sends each entry to the VodCategory, VodSubCategory or VodSmartCategory table by its type,
	 * and keeps three separate id lists so each table is pruned only against its own ids. If a
	 * SQLiteException escapes, it is printed and false is returned. The transaction then ends
	 * without being marked successful, so none of the writes or deletions are kept.
	 */
	public static boolean updateCategories(List<VodUpdateHelper.Category> categories) {
		SQLiteDatabase db = AppController.getWritableDatabase();
		List<Integer> vodCatIds = new LinkedList<>();
		List<Integer> vodSubCatIds = new LinkedList<>();
		List<Integer> vodSmartCatIds = new LinkedList<>();
		
		db.beginTransaction();
		try {
			
			for(int i = 0; i < categories.size(); i++) {
				VodUpdateHelper.Category category = categories.get(i);
				ContentValues cv;
				long result;
				
				switch(category.getType()) {
				case category:
					cv = new ContentValues();
					cv.put("PkgId", category.getId());
					cv.put("Name", category.getName());
					cv.put("Description", category.getDescription());
					result = db.insertWithOnConflict("VodCategory", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					// insertWithOnConflict returns -1 on failure, and only ids that were actually
					// written are kept. A category that failed to store is therefore pruned below
					// along with the ones the feed no longer lists.
					if ((int)result != -1) {
						vodCatIds.add(category.getId());
					}
					Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
					break;
				case sub_category:
					cv = new ContentValues();
					cv.put("SubPkgId", category.getId());
					cv.put("Name", category.getName());
					cv.put("Description", category.getDescription());
					cv.put("PkgId", category.getParentId());
					result = db.insertWithOnConflict("VodSubCategory", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					if ((int)result != -1) {
						vodSubCatIds.add(category.getId());
					}
					Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
					break;
				case smart_category:
					cv = new ContentValues();
					cv.put("SmtPkgId", category.getId());
					cv.put("Name", category.getName());
					result = db.insertWithOnConflict("VodSmartCategory", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					if ((int)result != -1) {
						vodSmartCatIds.add(category.getId());
					}
					Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
					break;
				}
			}
			
			// Example: stored categories 3, 7 and 9 with written ids [3, 9] give DELETE FROM
			// VodCategory WHERE PkgId NOT IN(3,9), which removes 7.
			String sqlDeleteQueryCategories = 
					"DELETE FROM VodCategory WHERE PkgId NOT IN(" + getRangeOfIds(vodCatIds) + ")";
			String sqlDeleteQuerySubCategories = 
					"DELETE FROM VodSubCategory WHERE SubPkgId NOT IN(" + getRangeOfIds(vodSubCatIds) + ")";
			String sqlDeleteQuerySmartCategories = 
					"DELETE FROM VodSmartCategory WHERE SmtPkgId NOT IN(" + getRangeOfIds(vodSmartCatIds) + ")";

			// Each delete runs only when at least one row of that kind was written. A feed with no
			// entries of a kind, or whose writes of that kind all failed, leaves that table as it
			// was.
			if(vodCatIds.size() > 0)
				db.execSQL(sqlDeleteQueryCategories);
			if(vodSubCatIds.size() > 0)
				db.execSQL(sqlDeleteQuerySubCategories);
			if(vodSmartCatIds.size() > 0)
				db.execSQL(sqlDeleteQuerySmartCategories);

			// Marking success before endTransaction runs in finally is what commits; any path that
			// skips this line rolls back.
			db.setTransactionSuccessful();
			return true;
			
		}catch(SQLiteException e) {
			e.printStackTrace();
			return false;
		}finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Stores each title through saveVod and then deletes Vod rows whose id was not stored in this
	 * pass. Titles with a null id are skipped, so their old rows are deleted too. A
	 * SQLiteException from one title is printed and only that title is left out of the kept ids;
	 * the loop continues with the next title. An exception of any other type escapes after finally
	 * ends the transaction without success.
	 */
	public static boolean updateVods(List<VodUpdateHelper.Vod> vods, List<VodUpdateHelper.Category> categories) {
		
		SQLiteDatabase db = AppController.getWritableDatabase();
		List<Integer> vodIds = new LinkedList<>();
		
		db.beginTransaction();
		try {
			for(int i = 0; i < vods.size(); i++) {
				VodUpdateHelper.Vod vod = vods.get(i);
				
				if(vod.getId() != null) {
					try {
						int res = saveVod(db, vod, categories);
						if(res != -1) {
							vodIds.add(vod.getId());
						}
					}catch(SQLiteException e1) {
						e1.printStackTrace();
					}
				}
			}
			// Same pruning as for categories: with stored ids 1 to 5 and vodIds [2, 4], rows 1, 3
			// and 5 are deleted. An empty vodIds deletes nothing.
			String sqlDeleteQueryVods = 
					"DELETE FROM Vod WHERE VodId NOT IN(" + getRangeOfIds(vodIds) + ")";
			if(vodIds.size() > 0)
				db.execSQL(sqlDeleteQueryVods);

			db.setTransactionSuccessful();
			return true;
		}catch(SQLiteException e) {
			e.printStackTrace();
			return false;
		}finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Writes one Vod row and, only if that succeeded, its category references. Returns the row id
	 * cast to int, or -1 when the Vod insert failed; the results of the reference inserts do not
	 * affect it. getImg_1080() and getImg_720() must be non-null, because their playscreen and
	 * poster names are appended to a fixed URL prefix to form the four image columns.
	 */
	private static int saveVod(SQLiteDatabase db, VodUpdateHelper.Vod vod, List<VodUpdateHelper.Category> categories) throws SQLiteException{

		ContentValues cv = new ContentValues();
		cv.put("VodId", vod.getId());
		cv.put("Name", vod.getName());
		cv.put("Description", vod.getDescription());
		cv.put("Director", vod.getDirector());
		cv.put("Actors", vod.getActors());
		cv.put("Expiry", vod.getExpiry());
		cv.put("Rating", vod.getRating());
		cv.put("Duration", vod.getDuration());
		cv.put("ProductionYear", vod.getProductionYear());
		cv.put("Url", vod.getUrl());
		cv.put("Price", vod.getPrice());
		cv.put("Quality", vod.getQuality());


		cv.put("bigPlayscreen", "http://tools.vodhost.example/json/" + vod.getImg_1080().getPlayscreen());
		cv.put("smallPlayscreen", "http://tools.vodhost.example/json/" + vod.getImg_720().getPlayscreen());

		cv.put("BigImage", "http://tools.vodhost.example/json/" + vod.getImg_1080().getPoster());
		cv.put("SmallImage", "http://tools.vodhost.example/json/" + vod.getImg_720().getPoster());
		int result = (int)db.insertWithOnConflict("Vod", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		if(result != -1) {
			Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
			// REPLACE deletes the old row, and with foreign keys on (DatabaseHelper.onOpen) its
			// references cascade with it, so only the latest category list remains.
			// Each reference is resolved against the categories list to learn its type. References
			// whose id is not in that list are skipped.
			for(VodUpdateHelper.CatRef catRef : vod.getCategories()) {
				VodUpdateHelper.Category category = getCategoryForId(catRef.getId(), categories);
				if(category != null) {
					switch(category.getType()) {
					case category:
						cv = new ContentValues();
						cv.put("vodId", vod.getId());
						cv.put("catId", category.getId());
						cv.put("orderField", catRef.getOrder());
						db.insertWithOnConflict("vod_cat_ref", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
						break;
					case sub_category:
						cv = new ContentValues();
						cv.put("vodId", vod.getId());
						cv.put("catId", category.getId());
						// Sub-category links also carry the parent id, which getVodsForCategory
						// matches together with catId.
						cv.put("parentId", category.getParentId());
						cv.put("orderField", catRef.getOrder());
						int refResult = (int)db.insertWithOnConflict("vod_sub_cat_ref", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						if(refResult != -1) {
							Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
						}else {
							Log.d(VodUpdateHelper.TAG, "insert failed: " + cv.toString());
						}
						break;
					case smart_category:
						cv = new ContentValues();
						cv.put("vodId", vod.getId());
						cv.put("catId", category.getId());
						cv.put("orderField", catRef.getOrder());
						db.insertWithOnConflict("vod_smart_cat_ref", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						Log.d(VodUpdateHelper.TAG, "insert: " + cv.toString());
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the titles linked to c in ascending orderField, by joining Vod with the reference
	 * table for c's type. For a sub-category the join matches both catId and parentId, so only
	 * links made under that parent count. Any exception is printed and the titles read up to that
	 * point are returned, possibly none.
	 */
	public static List<Vod> getVodsForCategory(VodUpdateHelper.Category c) {
		List<Vod> vods = new LinkedList<>();

		try {
			Cursor cu;
			String sqlQuery;
			String refTable = null, refWhere = null;
			
			switch(c.getType()) {
			case category:
				refTable = "vod_cat_ref";
				refWhere = refTable + ".catId = " + c.getId();
				break;
			case smart_category:
				refTable = "vod_smart_cat_ref";
				refWhere = refTable + ".catId = " + c.getId();
				break;
			case sub_category:
				refTable = "vod_sub_cat_ref";
				refWhere = refTable + ".catId = " + c.getId() + " AND " + refTable + ".parentId = " + c.getParentId();
				break;
			}
			
			// Example: a smart category with id 12 yields SELECT vod.*,
			// vod_smart_cat_ref.orderField FROM vod JOIN vod_smart_cat_ref ON
			// vod_smart_cat_ref.vodId = vod.VodId AND vod_smart_cat_ref.catId = 12 ORDER BY
			// orderField ASC.
			sqlQuery = String.format("SELECT vod.*, %s.orderField FROM vod JOIN %s ON %s.vodId = vod.VodId AND %s ORDER BY orderField ASC", 
					refTable, refTable, refTable, refWhere);
			
			cu = AppController.getWritableDatabase().rawQuery(sqlQuery, null);
			
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// runs zero times.
			cu.moveToFirst();

			while (!cu.isAfterLast()) {
				Vod vod = new Vod();
				// These fixed indexes follow the column order of the Vod table that vod.* expands
				// to. orderField comes after those columns and is read by name instead. Changing
				// the table's columns means updating these indexes.
				vod.vodId = cu.getInt(0);
				vod.name = cu.getString(1);
				vod.description = cu.getString(2);
				vod.director = cu.getString(3);
				vod.actors = cu.getString(4);
				vod.productionYear = cu.getString(10);
				vod.duration = cu.getString(9);
				vod.quality = cu.getString(13);
				vod.rating = cu.getString(8);
				vod.bigImageUri = cu.getString(6);
				vod.smallImageUri = cu.getString(7);
				vod.price = cu.getDouble(12);
				vod.expirationDate = cu.getString(5);
				vod.streamingUri = cu.getString(11);
				vod.categoryId = cu.getInt(14);
				vod.subCategoryId = cu.getInt(15);
				vod.smartCategoryId = cu.getInt(16);

				Img_1080 img_1080 = new Img_1080();
				Img_720 img_720 = new Img_720();
				img_1080.setPlayscreen(cu.getString(18));
				img_720.setPlayscreen(cu.getString(19));
				// Posters reuse columns 6 and 7, the same values put into bigImageUri and
				// smallImageUri.
				img_1080.setPoster(cu.getString(6));
				img_720.setPoster(cu.getString(7));

				vod.img_1080 = img_1080;
				vod.img_720 = img_720;

				vod.order = cu.getInt(cu.getColumnIndex("orderField"));
				vods.add(vod);
				cu.moveToNext();
			}
			cu.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return vods;
	}
	
	/**
	 * Linear search that returns the first category whose id equals catId, or null when none does.
	 * catId must not be null, because equals is called on it.
	 */
	private static VodUpdateHelper.Category getCategoryForId(Integer catId, List<VodUpdateHelper.Category> categories) {
		for(int i = 0; i < categories.size(); i++) {
			VodUpdateHelper.Category c = categories.get(i);
			if(catId.equals(c.getId()))
				return c;
		}
		return null;
	}
	
	/**
	 * Joins ids with commas for a SQL IN list: [3, 7, 9] gives "3,7,9" and [5] gives "5". The
	 * empty check also keeps the capacity size*2-1 from going negative, which StringBuilder would
	 * reject.
	 */
	public static String getRangeOfIds(List<Integer> list) {
		if(list.size() == 0)
			return "";
		
	    StringBuilder builder = new StringBuilder(list.size() * 2 - 1);
	    builder.append(list.get(0));
	    for(int i = 1; i < list.size(); i++) {
	    	builder.append(",");
	    	builder.append(list.get(i));
	    }
	    return builder.toString();
	}

}
