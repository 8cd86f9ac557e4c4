/*
 * Opens and creates the SQLite file wenote.db through SQLiteOpenHelper at schema version 1. On
 * first open, onCreate builds the tasks, folders, contents and configs tables, each with an _id
 * integer primary key plus columns that match the layout DataManager uses for its V2 tables.
 * DBActor holds one instance and queries these tables by the same names that Tables lists.
 */
package com.zalleria.powwow.android.provider;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MainDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wenote.db";

    /**
     * Table names used by the CREATE strings. DBActor writes the same names as string literals, so
     * renaming one here needs matching edits there.
     */
    public interface Tables {
        String TASKS = "tasks";
        String FOLDERS = "folders";
        String CONTENTS = "contents";
        String CONFIGS = "configs";
    }

    /**
     * parent_folder is the column DBActor.getTasks filters on.
     */
    private static final String CREATE_TASKS_TABLE = "CREATE TABLE " + Tables.TASKS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "idx INT64,"
            + "title VARCHAR(1024),"
            + "name VARCHAR(1024),"
            + "type INT,"
            + "file VARCHAR(2048),"
            + "date VARCHAR(50),"
            + "folder INT64,"
            + "comment VARCHAR(1024),"
            + "parent_folder INT64"
            + ");";

    private static final String CREATE_FOLDERS_TABLE = "CREATE TABLE " + Tables.FOLDERS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "idx INT64,"
            + "name VARCHAR(1024),"
            + "bg INT64"
            + ");";

    private static final String CREATE_CONTENTS_TABLE = "CREATE TABLE " + Tables.CONTENTS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "idx INT64,"
            + "type INT,"
            + "pdf VARCHAR(1024),"
            + "page INT,"
            + "x INT,"
            + "y INT,"
            + "w INT,"
            + "h INT,"
            + "task INT64"
            + ");";

    /**
     * Holds the folder_order text that DBActor.getOrder seeds and reads.
     */
    private static final String CREATE_CONFIGS_TABLE = "CREATE TABLE " + Tables.CONFIGS + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "folder_order VARCHAR(1024)"
            + ");";

    /**
     * SQLiteOpenHelper runs onCreate only for a file with no schema, and calls onUpgrade when an
     * existing file has a lower version. Edits to the CREATE strings therefore reach existing
     * files only through a raised version and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public MainDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets a caller choose the file name, cursor factory and version; only the one-argument
     * constructor uses wenote.db and DATABASE_VERSION.
     */
    public MainDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public MainDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TASKS_TABLE);
        db.execSQL(CREATE_FOLDERS_TABLE);
        db.execSQL(CREATE_CONTENTS_TABLE);
        db.execSQL(CREATE_CONFIGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
