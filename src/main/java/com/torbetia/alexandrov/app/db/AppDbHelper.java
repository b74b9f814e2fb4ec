/*
 * Sets the app database's file name and schema version for the library's ORMLite-based DbHelper,
 * and hands creation and upgrades to that base helper unchanged.
 */
package com.torbetia.alexandrov.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.torbetia.alexandrov.library.db.DbHelper;

public class AppDbHelper extends DbHelper {
    /**
     * Schema version passed to the base helper; upgrade receives the old and new version numbers.
     */
    private static final int DATABASE_VERSION = 3;

    protected static final String DATABASE_NAME =  "database.db";

    public AppDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        super.onCreate(db, connectionSource);
    }

    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                               int oldVersion, int newVersion) {
        super.upgrade(db, connectionSource, oldVersion, newVersion);
    }

    /**
     * Returns the same name that the constructor passes on, since both use DATABASE_NAME.
     */
    @Override
    public String getDbFileName() {
        return DATABASE_NAME;
    }
}
