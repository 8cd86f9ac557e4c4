/*
 * Wraps a private SQLite database that runs SQL strings and walks one shared cursor row by row.
 * Query and existTable each close the previous cursor before replacing it. Query and NextLine copy
 * the current row's columns as strings into column, and GetData reads them by index. close
 * releases both the cursor and the database.
 */
package com.zalleria.powwow.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

public class DBManager {
	public Cursor cursor = null;
	public SQLiteDatabase db;

	public Vector<String> column;

	public DBManager(Context context, String DBName) {
		// MODE_PRIVATE creates the file in app-private storage if absent; a failed open is only
		// logged.
		db = context.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
		if (!db.isOpen()) {
			Log.d("1234", "db open error");
		}
		column = new Vector<String>();
	}

	// 쿼리문 실행
	public boolean Query(String query) {
		boolean VALID = false;

		// Only the first six characters are checked, for "SELECT" or "select" exactly; "Select"
		// goes to execSQL, and a query shorter than six characters throws
		// StringIndexOutOfBoundsException.
		if (query.substring(0, 6).equals("SELECT") || query.substring(0, 6).equals("select")) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = db.rawQuery(query, null);

			// An empty result returns false and leaves column holding the previous row's values.
			if (cursor.moveToFirst()) {
				column.clear();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					column.add(cursor.getString(i));
				}

				VALID = true;
			}
		} else {
			db.execSQL(query);
			VALID = true;
		}

		return VALID;
	}

	// db Tranjection
	public void BeginTranjection() {
		db.beginTransaction();
	}

	// db Tranjection
	public void EndTranjection() {
		// Success is always marked before ending, so every BeginTranjection/EndTranjection pair
		// commits.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// 다음라인 이동
	public boolean NextLine() {
		boolean Result = false;

		// Cleared first so that, after the last row, GetData returns null for every index.
		column.clear();
		// Needs a cursor from an earlier Query or existTable; cursor is null until then.
		if (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				column.add(cursor.getString(i));
			}

			Result = true;
		}

		return Result;
	}

	// 데이터 얻기
	public String GetData(int index) {
		String Result = null;

		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && column.size() > index)
			Result = column.elementAt(index);

		return Result;
	}

	// 클로즈
	public void close() {
		if (cursor != null) {
			cursor.close();
		}

		if (db != null) {
			db.close();
		}
	}

	// 테이블체크
	public boolean existTable(String tablename) {
		boolean isexist = false;

		String query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?;";
		if (cursor != null) {
			cursor.close();
		}
		// The cursor is left before its first row and column is untouched; a following NextLine
		// moves onto the matching row.
		cursor = db.rawQuery(query, new String[] { String.valueOf(tablename) });

		if (cursor.getCount() > 0) isexist = true;

		return isexist;
	}
}
