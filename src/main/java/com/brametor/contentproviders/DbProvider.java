/*
 * Serves read-only queries from other apps on the Channels, Programs and Setting tables, picked by
 * the URI path. query checks the authority and table name, fills GlobalContext.context when it is
 * still unset, then sends Channels and Programs to queryTable against their databases and Setting
 * to SettingDataAdapter. Insert, delete and update always throw.
 */
package com.brametor.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import com.brametor.AppController;
import com.brametor.common.GlobalContext;
import com.brametor.database.SettingDataAdapter;

import java.io.File;
import java.util.HashSet;

public class DbProvider extends ContentProvider {

	private static final String AUTHORITY = "com.brametor.player.dbprovider";
	private static final String CHANNELS = "Channels";
	private static final String PROGRAMS = "Programs";
	private static final String SETTING = "Setting";

	/**
	 * Whitelist of path names query accepts; any other table in the same databases cannot be
	 * reached through this provider.
	 */
	private static final HashSet<String> EXPORTED_TABLES = new HashSet<>();

	static {
		EXPORTED_TABLES.add(CHANNELS);
		EXPORTED_TABLES.add(PROGRAMS);
		EXPORTED_TABLES.add(SETTING);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getAuthority().equals(AUTHORITY)) {
			throw new IllegalArgumentException("Authority not supported");
		}

		// Drops the leading slash: ".../Channels" becomes "Channels", while ".../Channels/5"
		// becomes "Channels/5" and is rejected by the set check below.
		String table = uri.getPath().substring(1);
		if (!EXPORTED_TABLES.contains(table)) {
			throw new IllegalArgumentException("Table not supported");
		}

		// The Programs branch builds its file path from GlobalContext.context, so it must be set
		// before that check runs.
		if (GlobalContext.context == null)
			GlobalContext.context = getContext();

		Cursor cursor = null;

		if (table.equals(CHANNELS)) {
			SQLiteDatabase db = AppController.getWritableDatabase();
			cursor = queryTable(db, table, projection, selection, selectionArgs, sortOrder);
		} else if (table.equals(PROGRAMS) && new File("/data/data/" + GlobalContext.context.getPackageName() + "/databases/brametor-epg.db").exists()) {
			SQLiteDatabase db = AppController.getWritableEPGDatabase();
			cursor = queryTable(db, table, projection, selection, selectionArgs, sortOrder);
		} else if (table.equals(SETTING)) {
			// Ignores projection, selection and sort order and returns the one traffic-saving-time
			// setting.
			cursor = SettingDataAdapter.getCursor("setting_traffic_saving_time_lc");
		}

		return cursor;
	}

	private static Cursor queryTable(SQLiteDatabase db, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		// Strict mode makes the builder check the caller's selection so it cannot close the WHERE
		// clause and add SQL; strict grammar, available from API 29, also rejects odd column and
		// clause syntax.
		builder.setStrict(true);
		if (Build.VERSION.SDK_INT >= 29) {
			builder.setStrictGrammar(true);
		}
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new RuntimeException("Operation not supported");
	}
}
