/*
 * SQLite store of download records, one row per url in download_info. init must run before
 * getInstance, which otherwise returns null, and a different context rebuilds the instance. Writes
 * replace the whole row, and all methods synchronize on the instance.
 */
package com.iflytek.plugin.download.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.plugin.download.entity.FileInfo;

/**
 * 下载记录数据库: one row per url with the download's file and progress
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "download.db";
    private static final String TABLE = "download_info";

    private static DbHelper sInstance;

    private final Context mContext;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * Opens the database of the given (application) context
     */
    public static synchronized void init(Context context) {
        // The context is compared by identity, so passing the application context each time keeps
        // one instance across activities.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new DbHelper(context);
        }
    }

    public static synchronized DbHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The url primary key lets updateData replace a row instead of adding a duplicate.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, download_dir TEXT, file_name TEXT,"
                + " length INTEGER, finished INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the download's row or replaces it
     */
    public synchronized void updateData(FileInfo info) {
        ContentValues values = new ContentValues();
        values.put("url", info.getUrl());
        values.put("download_dir", info.getDownloadDir());
        values.put("file_name", info.getFileName());
        values.put("length", info.getLength());
        values.put("finished", info.getFinished());
        values.put("status", info.getStatus());
        // CONFLICT_REPLACE turns a second write for the same url into a replace, so this one call
        // both inserts and updates.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized boolean isExist(FileInfo info) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"url"}, "url = ?",
                new String[]{info.getUrl()}, null, null, null);
        try {
            // True when a row for the url exists; the cursor is closed on every path.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public synchronized void deleteData(String url) {
        // Deleting an absent url affects no rows and raises no error.
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }
}
