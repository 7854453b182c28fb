package com.brametor;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.brametor.common.GlobalContext;
import com.brametor.database.DatabaseHelper;

public class AppController extends Application {

    private static AppController mInstance;
    private static SQLiteDatabase mEpgDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static AppController getInstance() {
        return mInstance;
    }

    /**
     * The main database brametor.db.
     */
    public static synchronized SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * The downloaded EPG database brametor-epg.db, opened once and kept until releaseWritableEPGDatabase.
     */
    public static synchronized SQLiteDatabase getWritableEPGDatabase() {
        if (mEpgDatabase == null || !mEpgDatabase.isOpen()) {
            mEpgDatabase = SQLiteDatabase.openDatabase("/data/data/" + GlobalContext.context.getPackageName() + "/databases/brametor-epg.db",
                    null, SQLiteDatabase.OPEN_READWRITE);
            // no write-ahead log, whose pages would be written into a newly unpacked file on close
            mEpgDatabase.disableWriteAheadLogging();
        }
        return mEpgDatabase;
    }

    /**
     * Closes the EPG database so that a new download can replace the file; the next use opens it again.
     */
    public void releaseWritableEPGDatabase() {
        synchronized (AppController.class) {
            if (mEpgDatabase != null) {
                mEpgDatabase.close();
                mEpgDatabase = null;
            }
        }
    }
}
