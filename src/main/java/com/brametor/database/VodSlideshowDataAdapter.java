/*
 * Keeps slideshow items in their own table, one row per VodId, because add replaces any row with
 * the same id. The column constants and allColumns define both what add writes and what
 * getSlideshowItems reads. The reader takes values by their position in allColumns, so the array
 * order and the cursor indexes must change together. delete and getAllSlideshoItems work on the
 * VodId column alone.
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
import com.brametor.domain.VodSlideshowItem;

import java.util.ArrayList;
import java.util.List;

public class VodSlideshowDataAdapter {
	private static final String tableName = "VodSlideshow"; 
	
	private static final String columnVodId = "VodId";
	private static final String columnName = "Name";
	private static final String columnDescription = "Description";
	private static final String columnDirector = "Director";
	private static final String columnActors = "Actors";
	private static final String columnBigImage = "BigImage";
	private static final String columnSmallImage = "SmallImage";
	private static final String columnSlideshow = "Slideshow";
	private static final String columnRating = "Rating";
	private static final String columnDuration = "Duration";
	private static final String columnProductionYear = "ProductionYear";
	private static final String columnStreamingUri = "Url";
	private static final String columnPrice = "Price";
	private static final String columnQuality = "Quality";
	private static final String columnOrder = "OrderField";

	private static final String columnBigPlayscreen = "bigPlayscreen";
	private static final String columnSmallPlayscreen = "smallPlayscreen";

	/**
	 * Position in this array is the cursor index read in getSlideshowItems: VodId is 0 through
	 * OrderField at 14, then bigPlayscreen at 15 and smallPlayscreen at 16.
	 */
	private static final String[] allColumns = { 
		columnVodId,
		columnName,
		columnDescription,
		columnDirector,
		columnActors,
		columnBigImage,
		columnSmallImage,
		columnSlideshow,
		columnRating,
		columnDuration,
		columnProductionYear,
		columnStreamingUri,
		columnPrice,
		columnQuality,
		columnOrder,
		columnBigPlayscreen,
		columnSmallPlayscreen,
	};
	
	public static void add(VodSlideshowItem i) {
		ContentValues cv = new ContentValues();
		cv.put(columnVodId, i.vodId);
		cv.put(columnName, i.name);
		cv.put(columnDescription, i.description);
		cv.put(columnDirector, i.director);
		cv.put(columnActors, i.actors);
		cv.put(columnBigImage, i.bigImageUri);
		cv.put(columnSmallImage, i.smallImageUri);
		cv.put(columnSlideshow, i.slideshow);
		cv.put(columnRating, i.rating);
		cv.put(columnDuration, i.duration);
		cv.put(columnProductionYear, i.productionYear);
		cv.put(columnStreamingUri, i.streamingUri);
		cv.put(columnPrice, i.price);
		cv.put(columnQuality, i.quality);
		cv.put(columnOrder, i.order);

		// The stored playscreen values are a fixed URL prefix plus the image names, so img_1080
		// and img_720 must be non-null. They are read before the try block, so a null one throws
		// out of add.
		cv.put(columnBigPlayscreen, "http://tools.vodhost.example/json/" + i.img_1080.getPlayscreen());
		cv.put(columnSmallPlayscreen, "http://tools.vodhost.example/json/" + i.img_720.getPlayscreen());

		// A stored item with the same VodId is replaced. Any SQLiteException is printed and the
		// item is not stored.
		try {
			AppController.getWritableDatabase().insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			Log.d("SLIDER4EEEE", "add: " + i.vodId);
		}catch(SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the row whose VodId matches, with the id written into the clause as a quoted
	 * literal. An id that is not stored changes nothing.
	 */
	public static void delete(Integer vodId) {
		Log.d("SLIDER4EEEE", "delete: " + vodId);
		AppController.getInstance();
		SQLiteDatabase db = AppController.getWritableDatabase();
		db.delete(tableName, columnVodId + "='" + vodId + "'", null);
	}
	
	/**
	 * Returns all slideshow items ordered by OrderField ascending, each rebuilt from the columns
	 * of allColumns. Any exception is printed and the items read so far are returned.
	 */
	public static List<VodSlideshowItem> getSlideshowItems(){

		List<VodSlideshowItem> slideshowList = new ArrayList<>();

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();
			Cursor cursor = db.query(tableName, allColumns, null, null, null, null, columnOrder);
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				VodSlideshowItem i = new VodSlideshowItem();
				i.vodId = cursor.getInt(0);
				i.name = cursor.getString(1);
				i.description = cursor.getString(2);
				i.director = cursor.getString(3);
				i.actors = cursor.getString(4);
				i.bigImageUri = cursor.getString(5);
				i.smallImageUri = cursor.getString(6);
				i.slideshow = cursor.getString(7);
				i.rating = cursor.getString(8);
				i.duration = cursor.getString(9);
				i.productionYear = cursor.getString(10);
				i.streamingUri = cursor.getString(11);
				i.price = cursor.getDouble(12);
				i.quality = cursor.getString(13);
				i.order = cursor.getInt(14);
				Img_1080 img1080 = new Img_1080();
				Img_720 img720 = new Img_720();

				// Playscreens come back with the URL prefix that add put on them. The poster of
				// each size is the same value as bigImageUri or smallImageUri.
				img1080.setPlayscreen( cursor.getString(15));
				img720.setPlayscreen( cursor.getString(16));

				img1080.setPoster(cursor.getString(5));
				img720.setPoster( cursor.getString(6));

				i.img_1080 = img1080;
				i.img_720 = img720;

				slideshowList.add(i);
				cursor.moveToNext();
			}
			cursor.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return slideshowList;
	}
	
	
	/**
	 * Returns only the stored VodIds, in no defined order since the query has no ORDER BY. An
	 * empty table gives an empty list, and any exception gives the ids read so far.
	 */
	public static List<Integer> getAllSlideshoItems() {
		List<Integer> vods = new ArrayList<>();
		String[] columns = { columnVodId };
		
		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();
			Cursor c = db.query(tableName, columns, null, null, null, null, null);
			c.moveToFirst();

			while (!c.isAfterLast()) {
				Integer id = c.getInt(0);

				vods.add(id);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e) {
			e.printStackTrace();
		}

		return vods;
	}

}
