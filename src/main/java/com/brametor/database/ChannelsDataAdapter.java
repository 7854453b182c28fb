/*
 * Reads and writes the Channels table of the app's writable database, turning Channel objects into
 * ContentValues and cursor rows back into Channel objects. Every method fetches the database from
 * AppController on each call and builds a WHERE clause from the integer it is given. Cursor reads
 * use the column indexes of allColumns. For a batch, callers run beginTransaction, then the
 * writes, then commitTransaction or rollbackTransaction. Most read methods return null or an empty
 * list when the database throws.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brametor.AppController;
import com.brametor.domain.Channel;
import com.brametor.utils.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChannelsDataAdapter {
	private static final String tableName = "Channels";
	/**
	 * Order is fixed: the readers below fetch values by index, such as 11 for Favorite and 15 for
	 * Private, so inserting or moving a name shifts every index after it.
	 */
	private static final String[] allColumns = { "ChannelId", "Name", "Uri", "Description", "Number", "Image", "ImageUri", "Quality", "Rating",
			"AudioTrack", "SubtitleTrack", "Favorite", "EpgUpdated", "EpgVersion", "Price", "Private" };

	/**
	 * Must be paired with commitTransaction or rollbackTransaction on the same thread, or the
	 * database stays locked in an open transaction.
	 */
	public static void beginTransaction() {
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.beginTransaction();
	}

	/**
	 * Marking the transaction successful before endTransaction is what makes the writes permanent;
	 * rollbackTransaction skips that mark, so endTransaction discards them.
	 */
	public static void commitTransaction() {
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.setTransactionSuccessful();

		AppController.getInstance();
		AppController.getWritableDatabase().endTransaction();
	}

	public static void rollbackTransaction() {
		AppController.getInstance();
		AppController.getWritableDatabase().endTransaction();
	}

	/**
	 * Clears every row of Programs in this database and ignores any error.
	 */
	public static void deleteAllPrograms() {
		try {
			AppController.getInstance();
			SQLiteDatabase database = AppController.getWritableDatabase();
			database.delete("Programs", null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Favorite is not written, so a new row has NULL there and getActiveFavoriteChannels, which
	 * filters on Favorite = 1, does not list it until updateFavorite runs. ChannelId is the
	 * primary key, so inserting an existing id does not replace the row; update handles existing
	 * channels.
	 */
	public static void add(Channel channel) {

		ContentValues values = new ContentValues();

		values.put("ChannelId", channel.id);
		values.put("Name", channel.name);
		values.put("Uri", channel.uri);
		values.put("Description", channel.description);
		values.put("Number", channel.number);
		values.put("Image", channel.image);
		values.put("ImageUri", channel.imageUri);
		values.put("Quality", channel.quality);
		values.put("Rating", channel.rating);
		values.put("AudioTrack", channel.audioTrack);
		values.put("SubtitleTrack", channel.subtitleTrack);
		values.put("Private", channel.privateCh);

		// Stored in whole seconds: a Date of 5,500 ms is written as 5, and the readers multiply by
		// 1000 again.
		if (channel.epgUpdated != null) {
			values.put("EpgUpdated", channel.epgUpdated.getTime() / 1000);
		}

		// A null version is left out, so the column stays NULL on insert and keeps its old value
		// on update.
		if (channel.epgVersion != null) {
			values.put("EpgVersion", channel.epgVersion);
		}

		values.put("Price", channel.price);

		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.insert("Channels", null, values);
	}

	/**
	 * Stores 1 or 0 and logs the changed row count, which is 0 for an unknown id; errors are
	 * logged, not thrown.
	 */
	public static void updateFavorite(int channelId, boolean isFavorite) {
		try {
			ContentValues values = new ContentValues();
			values.put("Favorite", isFavorite ? 1 : 0);

			AppController.getInstance();
			SQLiteDatabase database = AppController.getWritableDatabase();
			int result = database.update("Channels", values, "ChannelId = " + channelId, null);
			Helper.log("channel update favorite: " + result);
		} catch (Exception e) {
			Helper.logError("unable to update channel favorite", e);
		}
	}

	/**
	 * Leaves ChannelId and Favorite out of the values, so a refresh from fresh channel data keeps
	 * the user's favorite flag.
	 */
	public static void update(Channel channel) {

		ContentValues values = new ContentValues();

		values.put("Name", channel.name);
		values.put("Uri", channel.uri);
		values.put("Description", channel.description);
		values.put("Number", channel.number);
		values.put("Image", channel.image);
		values.put("ImageUri", channel.imageUri);
		values.put("Quality", channel.quality);
		values.put("Rating", channel.rating);
		values.put("AudioTrack", channel.audioTrack);
		values.put("SubtitleTrack", channel.subtitleTrack);
		values.put("Private", channel.privateCh);

		if (channel.epgUpdated != null) {
			values.put("EpgUpdated", channel.epgUpdated.getTime() / 1000);
		}

		if (channel.epgVersion != null) {
			values.put("EpgVersion", channel.epgVersion);
		}

		values.put("Price", channel.price);

		// Up to 10 attempts 100 ms apart, stopping at the first that changes a row. If no row has
		// this ChannelId, every attempt returns 0, so the loop runs all 10 times, about one
		// second, and inserts nothing.
		int tries = 10;
		int i;
		for (i = 0; i < tries; i++) {
			try {
				AppController.getInstance();
				SQLiteDatabase database = AppController.getWritableDatabase();
				int rows = database.update("Channels", values, "ChannelId=" + channel.id, null);
				if (rows > 0) {
					break;
				}
			} catch (Exception e) {
				Helper.log("current.channel.isFavorite e: " + e);
				e.printStackTrace();
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Helper.log("current.channel.isFavorite e1: " + e);
			}
		}
	}

	/**
	 * Returns null both when no row matches and when the query throws; the finally block closes
	 * the cursor in either case.
	 */
	public static Channel get(int id) {
		Channel result = null;
		Cursor cursor = null;

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			cursor = db.query(tableName, allColumns, "ChannelId=" + id, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Channel channel = new Channel();
				channel.id = cursor.getInt(0);
				channel.name = cursor.getString(1);
				channel.uri = cursor.getString(2);
				channel.description = cursor.getString(3);
				channel.number = cursor.getInt(4);
				channel.image = cursor.getString(5);
				channel.imageUri = cursor.getString(6);
				channel.quality = cursor.getString(7);
				channel.rating = cursor.getInt(8);
				channel.audioTrack = cursor.getInt(9);
				channel.subtitleTrack = cursor.getInt(10);
				channel.isFavorite = (cursor.getInt(11) != 0);
				// Converts stored seconds back to milliseconds; a NULL column is read as 0, giving
				// a Date at time zero rather than null.
				channel.epgUpdated = new Date(cursor.getLong(12) * 1000);
				channel.epgVersion = cursor.getString(13);
				channel.price = cursor.getDouble(14);
				channel.privateCh = cursor.getInt(15);
				result = channel;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * No ORDER BY, so if two rows share a number, either one may be returned.
	 */
	public static Channel getByNumber(int number) {
		Channel result = null;
		Cursor cursor = null;

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			cursor = db.query(tableName, allColumns, "[Number]=" + number, null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Channel channel = new Channel();
				channel.id = cursor.getInt(0);
				channel.name = cursor.getString(1);
				channel.uri = cursor.getString(2);
				channel.description = cursor.getString(3);
				channel.number = cursor.getInt(4);
				channel.image = cursor.getString(5);
				channel.imageUri = cursor.getString(6);
				channel.quality = cursor.getString(7);
				channel.rating = cursor.getInt(8);
				channel.audioTrack = cursor.getInt(9);
				channel.subtitleTrack = cursor.getInt(10);
				channel.isFavorite = (cursor.getInt(11) != 0);
				channel.epgUpdated = new Date(cursor.getLong(12) * 1000);
				channel.epgVersion = cursor.getString(13);
				channel.price = cursor.getDouble(14);
				channel.privateCh = cursor.getInt(15);
				result = channel;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Unlike the readers, it does not catch database errors, so they reach the caller.
	 */
	public static void delete(int channelId) {
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.delete("Channels", "ChannelId=" + channelId, null);
	}

	public static void setChannelLogo(int channelId, String fileName) {
		ContentValues values = new ContentValues();
		values.put("Image", fileName);
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.update("Channels", values, "ChannelId=" + channelId, null);
	}

	/**
	 * epgTime is written unchanged, while add and update divide milliseconds by 1000; because the
	 * readers multiply by 1000, callers must pass seconds.
	 */
	public static void setEpgVersion(int channelId, long epgTime, String epg) {
		ContentValues values = new ContentValues();
		values.put("EpgUpdated", epgTime);
		values.put("EpgVersion", epg);
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		database.update("Channels", values, "ChannelId=" + channelId, null);
	}

	/**
	 * Counts every row, including channels with a NULL Uri that getActiveChannels leaves out.
	 */
	public static int getChannelCount() {
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableDatabase();
		SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM Channels");
		try {
			return (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}

	/**
	 * All rows in table order. If a read throws partway, the channels read so far are still
	 * returned.
	 */
	public static ArrayList<Channel> getChannels() {
		ArrayList<Channel> result = new ArrayList<Channel>();
		Cursor cursor = null;

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();

			cursor = db.query(tableName, allColumns, null, null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Channel ci = new Channel();
				ci.id = cursor.getInt(0);
				ci.name = cursor.getString(1);
				ci.uri = cursor.getString(2);
				ci.description = cursor.getString(3);
				ci.number = cursor.getInt(4);
				ci.image = cursor.getString(5);
				ci.imageUri = cursor.getString(6);
				ci.quality = cursor.getString(7);
				ci.rating = cursor.getInt(8);
				ci.audioTrack = cursor.getInt(9);
				ci.subtitleTrack = cursor.getInt(10);
				ci.isFavorite = (cursor.getInt(11) != 0);
				ci.epgUpdated = new Date(cursor.getLong(12) * 1000);
				ci.epgVersion = cursor.getString(13);
				ci.price = cursor.getDouble(14);
				ci.privateCh = cursor.getInt(15);
				result.add(ci);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Active means the Uri is not NULL; results are sorted by channel number.
	 */
	public static ArrayList<Channel> getActiveChannels() {
		ArrayList<Channel> result = new ArrayList<Channel>();
		Cursor cursor = null;

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();
			cursor = db.query(tableName, allColumns, "[Uri] IS NOT NULL", null, null, null, "[Number]");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Channel ci = new Channel();
				ci.id = cursor.getInt(0);
				ci.name = cursor.getString(1);
				ci.uri = cursor.getString(2);
				ci.description = cursor.getString(3);
				ci.number = cursor.getInt(4);
				ci.image = cursor.getString(5);
				ci.imageUri = cursor.getString(6);
				ci.quality = cursor.getString(7);
				ci.rating = cursor.getInt(8);
				ci.audioTrack = cursor.getInt(9);
				ci.subtitleTrack = cursor.getInt(10);
				ci.isFavorite = (cursor.getInt(11) != 0);
				ci.epgUpdated = new Date(cursor.getLong(12) * 1000);
				ci.epgVersion = cursor.getString(13);
				ci.price = cursor.getDouble(14);
				ci.privateCh = cursor.getInt(15);
				result.add(ci);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same filter and sort as getActiveChannels, restricted to rows with Favorite exactly 1.
	 */
	public static ArrayList<Channel> getActiveFavoriteChannels() {
		ArrayList<Channel> result = new ArrayList<Channel>();
		Cursor cursor = null;

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();
			cursor = db.query(tableName, allColumns, "[Uri] IS NOT NULL AND [Favorite] = 1", null, null, null, "[Number]");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Channel ci = new Channel();
				ci.id = cursor.getInt(0);
				ci.name = cursor.getString(1);
				ci.uri = cursor.getString(2);
				ci.description = cursor.getString(3);
				ci.number = cursor.getInt(4);
				ci.image = cursor.getString(5);
				ci.imageUri = cursor.getString(6);
				ci.quality = cursor.getString(7);
				ci.rating = cursor.getInt(8);
				ci.audioTrack = cursor.getInt(9);
				ci.subtitleTrack = cursor.getInt(10);
				ci.isFavorite = (cursor.getInt(11) != 0);
				ci.epgUpdated = new Date(cursor.getLong(12) * 1000);
				ci.epgVersion = cursor.getString(13);
				ci.price = cursor.getDouble(14);
				ci.privateCh = cursor.getInt(15);
				result.add(ci);
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Ids of active channels only (Uri not NULL), in no defined order.
	 */
	public static List<Integer> getChannelsIDs() {
		List<Integer> list = new ArrayList<>();

		try {
			AppController.getInstance();
			SQLiteDatabase db = AppController.getWritableDatabase();
			Cursor cursor = db.query(tableName, new String[] { "ChannelId" }, "[Uri] IS NOT NULL", null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(cursor.getInt(0));
				cursor.moveToNext();
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
}
