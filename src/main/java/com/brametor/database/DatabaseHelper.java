/*
 * Opens the single brametor.db file through one shared SQLiteOpenHelper. On first open onCreate
 * runs each DATABASE_CREATE statement in order. Every writable open turns foreign keys on in
 * onOpen. A version change makes onUpgrade run each DATABASE_DROP statement and then onCreate.
 */
package com.brametor.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;

/**
 * Single shared opener for brametor.db. There is no migration: any version change drops every
 * table and recreates it, so stored channels, favorites, VOD data and settings are lost.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising the version triggers onUpgrade and wipes all data.
	 */
	private static final int DATABASE_VERSION = 977;
	private static final String DATABASE_NAME = "brametor.db";
	/**
	 * Shared by getInstance and releaseInstance; after a release, the next getInstance builds a
	 * new helper.
	 */
	private static DatabaseHelper instance;

	/**
	 * The ON DELETE CASCADE clauses of the three ref tables only act while foreign keys are on,
	 * which onOpen sets on each writable open. The composite key of vod_sub_cat_ref (catId,
	 * parentId) points at VodSubCategory's primary key (SubPkgId, PkgId), so the two column lists
	 * must keep the same order. Programs is keyed by (ProgramId, ChannelId), so one program id may
	 * appear on several channels.
	 */
	private static final String[] DATABASE_CREATE = new String[] {
			"PRAGMA foreign_keys = ON;",
			"CREATE TABLE Channels\n" + "(\n" + "ChannelId INTEGER PRIMARY KEY,\n" + "Name TEXT,\n" + "Uri TEXT,\n" + "Description TEXT,\n"
					+ "Number INTEGER,\n" + "Image TEXT,\n" + "ImageUri TEXT,\n" + "Quality TEXT,\n" + "Rating INTEGER,\n" + "AudioTrack INTEGER,\n"
					+ "SubtitleTrack INTEGER,\n" + "Favorite INTEGER,\n" + "EpgUpdated INTEGER,\n" + "EpgVersion TEXT,\n" + "Price REAL,\n"
					+ "Private INTEGER);",

			"CREATE TABLE Programs\n" + "(\n" + "ProgramId INTEGER,\n" + "ChannelId INTEGER,\n" + "Name TEXT,\n" + "Description TEXT,\n"
					+ "StartTime INTEGER,\n" + "EndTime INTEGER,\n" + "Rating TEXT,\n" + "RatingAge INTEGER,\n" + "Genre TEXT,\n"
					+ "Recording INTEGER,\n" + "RecordingId INTEGER,\n" + "RecordingType TEXT,\n" + "PRIMARY KEY (ProgramId, ChannelId)\n" + ");",

			"CREATE TABLE Vod\n" + "(\n" + "VodId INTEGER NOT NULL, \n" + "Name TEXT, \n" + "Description TEXT, \n" + "Director TEXT, \n"
					+ "Actors TEXT, \n" + "Expiry TEXT, \n" + "BigImage TEXT, \n" + "SmallImage TEXT, \n" + "Rating TEXT, \n" + "Duration TEXT, \n"
					+ "ProductionYear TEXT, \n" + "Url TEXT, \n" + "Price REAL, \n" + "Quality TEXT, \n" + "CategoryId INTEGER, \n"
					+ "SubCategoryId INTEGER, \n" + "SmartCategoryId INTEGER, \n" + "OrderField INTEGER, \n" + "bigPlayscreen TEXT, \n"
					+ "smallPlayscreen TEXT,\n" + "\nPRIMARY KEY(VodId)\n" + ");",

			"CREATE TABLE VodCategory (\n" + "PkgId INTEGER NOT NULL,\n" + "Name TEXT,\n" + "Description TEXT,\n" + "PRIMARY KEY (PkgId)\n" + ");",
			"CREATE TABLE VodSmartCategory\n" + "(\n" + "SmtPkgId INTEGER,\n" + "Name TEXT,\n" + "\n" + "PRIMARY KEY (SmtPkgId)\n" + ");",
			"CREATE TABLE VodSubCategory\n" + "(\n" + "SubPkgId INTEGER NOT NULL,\n" + "Name TEXT,\n" + "Description TEXT,\n" + "PkgId INTEGER NOT NULL,\n" + "\n" + "PRIMARY KEY(SubPkgId, PkgId)\n"
					+ ");",

			"CREATE TABLE vod_cat_ref (\n" + "vodId INTEGER NOT NULL,\n" + "catId INTEGER NOT NULL,\n" + "orderField INTEGER NOT NULL,\n"
					+ "PRIMARY KEY (vodId, catId),\n" + "FOREIGN KEY (vodId) REFERENCES Vod(VodId) ON DELETE CASCADE,\n"
					+ "FOREIGN KEY (catId) REFERENCES VodCategory(PkgId) ON DELETE CASCADE\n" + ");",

			"CREATE TABLE vod_sub_cat_ref (\n" + "vodId INTEGER NOT NULL,\n" + "catId INTEGER NOT NULL,\n" + "parentId INTEGER NOT NULL,\n"
					+ "orderField INTEGER NOT NULL,\n" + "PRIMARY KEY (vodId, catId, parentId),\n"
					+ "FOREIGN KEY (vodId) REFERENCES Vod(VodId) ON DELETE CASCADE,\n"
					+ "FOREIGN KEY (catId, parentId) REFERENCES VodSubCategory(SubPkgId, PkgId) ON DELETE CASCADE\n" + ");",

			"CREATE TABLE vod_smart_cat_ref (\n" + "vodId INTEGER NOT NULL,\n" + "catId INTEGER NOT NULL,\n" + "orderField INTEGER NOT NULL,\n"
					+ "PRIMARY KEY (vodId, catId),\n" + "FOREIGN KEY (vodId) REFERENCES Vod(VodId) ON DELETE CASCADE,\n"
					+ "FOREIGN KEY (catId) REFERENCES VodSmartCategory(SmtPkgId) ON DELETE CASCADE\n" + ");",

			"CREATE TABLE VodSlideshow\n" +
					"(\n" +
					"VodId INTEGER PRIMARY KEY, \n" +
					"Name TEXT, \n" +
					"Description TEXT, \n" +
					"Director TEXT, \n" +
					"Actors TEXT, \n" +
					"BigImage TEXT, \n" +
					"SmallImage TEXT, \n" +
					"Slideshow TEXT, \n" +
					"Rating TEXT, \n" +
					"Duration TEXT, \n" +
					"ProductionYear TEXT, \n" +
					"Url TEXT, \n" +
					"Price REAL, \n" +
					"Quality TEXT, \n" +
					"OrderField INTEGER, \n" +
					"bigPlayscreen TEXT, \n" +
					"smallPlayscreen TEXT \n" +
					");",

			"CREATE TABLE VodContinueWatching\n" +
					"(\n" +
					"VodId INTEGER PRIMARY KEY, \n" +
					"Name TEXT, \n" +
					"Description TEXT, \n" +
					"Director TEXT, \n" +
					"Actors TEXT, \n" +
					"BigImage TEXT, \n" +
					"SmallImage TEXT, \n" +
					"Slideshow TEXT, \n" +
					"Url TEXT, \n" +
					"Price REAL, \n" +
					"Rating TEXT, \n" +
					"Duration TEXT, \n" +
					"ProductionYear TEXT, \n" +
					"Playtime INTEGER, \n" +
					"Quality TEXT, \n" +
					"OrderField INTEGER, \n" +
					"pause_sec INTEGER \n" +
					");",

			"CREATE TABLE ImageCache\n" + "(\n" + "Uri TEXT,\n" + "LastChecked INTEGER\n" + ");",

			"CREATE TABLE Setting\n" + "(\n" + "SettingId TEXT PRIMARY KEY,\n" + "Value INTEGER\n" + ");",

			"CREATE INDEX Channels_number_idx ON Channels(Number);",

			"CREATE INDEX Channels_uri_idx ON Channels(Uri);",

			"CREATE INDEX Programs_channel_period_idx ON Programs(ChannelId, StartTime, EndTime);" };

	/**
	 * Names each of the 13 tables that DATABASE_CREATE makes; a table added there needs a line
	 * here, or onCreate fails during an upgrade because the table already exists. Indexes go away
	 * with their tables, and IF EXISTS lets the drop run on a database that lacks some of them.
	 */
	private static final String[] DATABASE_DROP = new String[] {
			"DROP TABLE IF EXISTS Channels;",
			"DROP TABLE IF EXISTS Programs;",
			"DROP TABLE IF EXISTS Vod;",
			"DROP TABLE IF EXISTS VodSlideshow;",
			"DROP TABLE IF EXISTS VodContinueWatching;",
			"DROP TABLE IF EXISTS VodCategory;",
			"DROP TABLE IF EXISTS VodSubCategory;",
			"DROP TABLE IF EXISTS VodSmartCategory;",
			"DROP TABLE IF EXISTS ImageCache;",
			"DROP TABLE IF EXISTS vod_cat_ref;",
			"DROP TABLE IF EXISTS vod_sub_cat_ref;",
			"DROP TABLE IF EXISTS vod_smart_cat_ref;",
			"DROP TABLE IF EXISTS Setting;"
	};

	/**
	 * GlobalContext.context must be set before the first getInstance, because it is read only
	 * here.
	 */
	private DatabaseHelper() {
		super(GlobalContext.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper();
			FileLog.Logd("DatabaseHelper", "DB helper created");
		}
		return instance;
	}

	/**
	 * close() also closes the database this helper opened, so handles that callers still hold from
	 * it can no longer be used.
	 */
	public static void releaseInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
			FileLog.Logd("DatabaseHelper", "DB helper released");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d("DatabaseHelper", "onCreate: Create tables");
		// Statements run in array order inside the creation transaction; one failing statement
		// stops the rest.
		for (String statement : DATABASE_CREATE) {
			database.execSQL(statement);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase database) {
		super.onOpen(database);
		// The foreign_keys setting applies only to the current connection and is not stored in the
		// file, so it is set again on every open.
		if (!database.isReadOnly()) {
			database.execSQL("PRAGMA foreign_keys = ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d("DatabaseHelper", "onUpgrade: Upgrade tables");
		for (String statement : DATABASE_DROP) {
			database.execSQL(statement);
		}

		// oldVersion is ignored: every upgrade ends with freshly created, empty tables.
		this.onCreate(database);
	}
}
