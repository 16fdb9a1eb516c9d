/*
 * Stand-in for ActiveAndroid (no version is served): a small replacement on Android's SQLite with
 * only the members SGO calls. Tables come from the @Table and @Column annotations.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            // A row with the same id is replaced, where ActiveAndroid does a plain insert.
            mId = db.insertWithOnConflict(table.name, null, table.toValues(this), SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.update(table.name, table.toValues(this), TableInfo.ID + " = ?", new String[] { mId.toString() });
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).name, TableInfo.ID + " = ?",
                    new String[] { mId.toString() });
        }
    }
}
