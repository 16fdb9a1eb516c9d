/*
 * Stand-in for ActiveAndroid (no version is served): a small replacement on Android's SQLite with
 * only the members SGO calls. Tables come from the @Table and @Column annotations.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "sgo.db";
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        // Tables are made on each model's first use, not here as in ActiveAndroid.
        database = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        TableInfo.clear();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called.");
        }
        return database;
    }
}
