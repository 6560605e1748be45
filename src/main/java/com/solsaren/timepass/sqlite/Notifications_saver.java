/*
 * Local SQLite store of notification texts keyed by user id. Its one table holds auto-numbered
 * rows, each with a NOT NULL user_id and a NOT NULL user_noti string. The inner Dbsaver helper
 * creates the table, and on a version change it drops and recreates it, which discards stored
 * rows. Open must be called first, since it builds the helper and the writable database that the
 * other methods use, and Close afterwards. getSearchData and getcount share searchDB, which
 * selects only the notification column for rows whose user_id equals the argument.
 */
package com.solsaren.timepass.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class Notifications_saver {

	static final int NOTIFICATION = 1;
	private final Context mContext;
	private SQLiteDatabase ourDatabase;
	private Dbsaver ourSaver;

	private static final String DATABASE_NAME = "Notifications_saver.db";
	/**
	 * Raising this value runs onUpgrade, which drops the table and every saved notification in it.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_TABLE = "Notifications_table";
	/**
	 * _id is the row-id column name that Android cursor adapters require.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_NOTIFICATION = "user_noti";

	public Notifications_saver(Context c) {
		mContext = c;
	}

	private class Dbsaver extends SQLiteOpenHelper {
		public Dbsaver(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" + KEY_ROWID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_USER_ID
					+ " TEXT NOT NULL," + KEY_NOTIFICATION + " TEXT NOT NULL"

					+ ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}

	}

	public Notifications_saver Open() throws SQLException {
		ourSaver = new Dbsaver(mContext);
		// Creates the database file and runs onCreate on first use, and throws an SQLException
		// subclass if it cannot be opened.
		ourDatabase = ourSaver.getWritableDatabase();
		return this;
	}

	public void Close() {
		// Closing the helper also closes ourDatabase, so Open must be called again before any
		// further use.
		ourSaver.close();
	}

	public long Enterdata(String user_id, String notification) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_USER_ID, user_id);
		cv.put(KEY_NOTIFICATION, notification);

		// Returns the new row id, or -1 if the insert fails, for example when either value is null
		// and breaks a NOT NULL column.
		return ourDatabase.insert(DATABASE_TABLE, null, cv);

	}

	public ArrayList<String> getSearchData(String search) throws SQLException {

		Cursor c = searchDB(search);

		// The index is 0, because searchDB selects only this one column.
		int inoti = c
				.getColumnIndex(Notifications_saver.KEY_NOTIFICATION);
		ArrayList<String> newdata = new ArrayList<String>();

		// No ORDER BY is given, so rows come back in whatever order SQLite returns them.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {

				String getnoti = c.getString(inoti);
				newdata.add(getnoti);
			} while (c.moveToNext());
		}
		c.close();

		return newdata;

	}

	public void deletealldata() {
		// A null where clause deletes every row, for all users.
		ourDatabase.delete(DATABASE_TABLE, null, null);

	}

	public int getcount(String user) {
		Cursor c = searchDB(user);

		int inoti = c
				.getColumnIndex(Notifications_saver.KEY_NOTIFICATION);
		ArrayList<String> newdata = new ArrayList<String>();

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {

				String getnoti = c.getString(inoti);
				newdata.add(getnoti);
			} while (c.moveToNext());
		}
		c.close();

		// The count is taken by reading every matching row; for user "u1" with three saved rows
		// the result is 3.
		return newdata.size();

	}

	private Cursor searchDB(String query) {

		String columns[] = {KEY_NOTIFICATION};
		// The value is bound through selectionArgs, so quotes inside a user id cannot change the
		// SQL.
		String where = KEY_USER_ID + "=?";
		String[] selectionArgs = {query};
		return ourDatabase.query(DATABASE_TABLE, columns, where, selectionArgs, null, null, null, null);

	}

}
