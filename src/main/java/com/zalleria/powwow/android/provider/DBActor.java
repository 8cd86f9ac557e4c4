/*
 * Gives static access to one shared MainDatabase helper kept in a static field. open must run
 * before any other method, because each one dereferences that field; repeated open calls reuse the
 * first helper, and close does not clear it. getOrder, getFolders and getTasks read the configs,
 * folders and tasks tables, and the caller owns and must close the cursors they return. count and
 * getString splice a table name and a raw condition fragment into SQL and read column 0 of the
 * first row.
 */
package com.zalleria.powwow.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBActor {

    private static MainDatabase mMainDB = null;


    public static void open(Context context) {
        if (mMainDB == null) {
            mMainDB = new MainDatabase(context);
        }
    }

    public static void close() {
        mMainDB.close();
    }

    private static int count(SQLiteDatabase rdb, String table, String cond) {
        Cursor c = rdb.rawQuery("select count(*) from " + table + " " + cond + ";", null);
        c.moveToFirst();
        int res = c.getInt(0);
        c.close();
        return res;
    }

    private static String getString(SQLiteDatabase rdb, String table, String col, String cond) {
        Cursor c = rdb.rawQuery("select " + col + " from " + table + " " + cond + ";", null);
        c.moveToFirst();
        String res = c.getString(0);
        c.close();
        return res;
    }

    /**
     * Uses the writable database because it may first seed configs with one empty folder_order
     * row, so a fresh database returns an empty string.
     */
    public static String getOrder() {
        SQLiteDatabase wdb = mMainDB.getWritableDatabase();
        if (count(wdb, "configs", "") == 0)
            wdb.execSQL("insert into configs (folder_order) values('');");
        return getString(wdb, "configs", "folder_order", "");
    }

    private static Cursor select(SQLiteDatabase rdb, String sql) {
        return rdb.rawQuery("select * from " + sql + ";", null);
    }

    public static Cursor getFolders() {
        SQLiteDatabase rdb = mMainDB.getReadableDatabase();
        return select(rdb, "folders");
    }

    public void BeginTranjection() {
        SQLiteDatabase sqldb = mMainDB.getWritableDatabase();
        sqldb.beginTransaction();
    }

    public void EndTranjection() {
        SQLiteDatabase sqldb = mMainDB.getWritableDatabase();
        sqldb.setTransactionSuccessful();
        sqldb.endTransaction();
    }

    public static Cursor getTasks(int folder_parent) {
        SQLiteDatabase sqldb = mMainDB.getReadableDatabase();
        return sqldb.rawQuery("select * from tasks where parent_folder=" + folder_parent + ";", null);
    }
}
