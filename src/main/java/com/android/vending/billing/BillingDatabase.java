package com.android.vending.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The orders kept on the device: purchases as the store signed them, and the sended data of those
 * the billing server has verified, one row per order, until the game has taken them.
 */
public class BillingDatabase extends SQLiteOpenHelper {
	public BillingDatabase(Context context) {
		super(context, "billing.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key here: the same signed data can be stored more than once, one row per answer that
		// carries it.
		db.execSQL("CREATE TABLE purchase (data TEXT, signature TEXT, time INTEGER)");
		// One row per pair of data and order key; writing the same pair again replaces that row.
		db.execSQL("CREATE TABLE sended (data TEXT, pid TEXT, orderkey TEXT, state INTEGER, PRIMARY KEY (data, orderkey))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertPurchase(String data, String signature) {
		// The time is in milliseconds since the epoch at insert.
		execute("INSERT INTO purchase VALUES (?, ?, ?)", data, signature, System.currentTimeMillis());
	}

	public String[][] getPurchaseData() {
		// Oldest first, because rowid grows with each insert.
		return query("SELECT data, signature, time FROM purchase ORDER BY rowid");
	}

	public String[][] getSendedData() {
		return query("SELECT data, pid, orderkey, state FROM sended ORDER BY rowid");
	}

	public void updateSendedData(String data, String pid, String orderKey, int state) {
		// REPLACE deletes the old row and inserts a new one, so a rewritten order takes a new
		// rowid and moves behind the others in getSendedData.
		execute("INSERT OR REPLACE INTO sended VALUES (?, ?, ?, ?)", data, pid, orderKey, state);
	}

	public void deletePurchase(String data) {
		// Removes every stored copy of that data.
		execute("DELETE FROM purchase WHERE data = ?", data);
	}

	/** Removes one order of that data, the oldest. */
	public void deleteSendedData(String data) {
		// With no match, MIN gives NULL, which no rowid equals, so nothing is deleted.
		execute("DELETE FROM sended WHERE rowid = (SELECT MIN(rowid) FROM sended WHERE data = ?)", data);
	}

	private void execute(String sql, Object... values) {
		getWritableDatabase().execSQL(sql, values);
	}

	private String[][] query(String sql) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		// Every column is read as text: time and state come back as decimal strings, and NULL
		// comes back as null. An empty table gives a zero-length array.
		String[][] rows = new String[cursor.getCount()][cursor.getColumnCount()];
		for (int i = 0; cursor.moveToNext(); i++)
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = cursor.getString(j);
		cursor.close();
		return rows;
	}
}
