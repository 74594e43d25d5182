/*
 * Keeps a second, separate SQLite file holding an event queue and a key-value table, reached
 * through one shared instance. insertEventData copies a SettingRecord's key and value into
 * TBL_EVENT, and queryAllEvents reads every row back. Any version upgrade drops both tables and
 * rebuilds them through onCreateDatabase, discarding all their rows.
 */
package com.valtarel.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarel.sdk.db.DatabaseHelper;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.model.SettingRecord;

public class TasDatabase extends DatabaseHelper {
	
	private TasDatabase(Context context) {
		super(context);
		dbName = "tas_1.0.db";
		dbVersion = 1;
	}
	
	private static TasDatabase instance = null;
	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance; later
	 * calls ignore their context.
	 */
	public static synchronized TasDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new TasDatabase(context);
		}
		return instance;
	}	

	@Override
	protected void onCreateDatabase(SQLiteDatabase db) {
		Logger.logInfo("onDBCreate");
		db.execSQL("CREATE TABLE TBL_EVENT( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"KEY TEXT, " +
				"VALUE TEXT " +
				");");

		db.execSQL("CREATE TABLE TBL_DATA_ID( " +
				"KEY TEXT, " +
				"VALUE TEXT " +
				");");
	}

	@Override
	protected void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logInfo("onUpgrade:Upgrading database from version " + oldVersion + " to " + newVersion);
		// Dropping and then calling onCreateDatabase keeps the upgraded schema the same as a fresh
		// install's.
		db.execSQL("DROP TABLE IF EXISTS TBL_EVENT");
		db.execSQL("DROP TABLE IF EXISTS TBL_DATA_ID");		
		onCreateDatabase(db);
	}

	@Override
	protected void onError(Exception e) {
		// Only logs and prints the stack trace; nothing is rethrown.
		Logger.logError("printError:" + e.getMessage());
		e.printStackTrace();
	}

	public long insertEvent(ContentValues values) {
		long rtn = insert("TBL_EVENT", null, values);
		
		return rtn;
	}
	
	/**
	 * Each call adds a new row, so the same key can appear many times in TBL_EVENT.
	 */
	public long insertEventData(SettingRecord kvRecord) {
		ContentValues values = new ContentValues();
		values.put("KEY", kvRecord.key);
		values.put("VALUE", kvRecord.value);
		long rtn = insertEvent(values);
	
		return rtn;
	}
	
	/**
	 * Returns every event row in an open cursor that the caller must close.
	 */
	public Cursor queryAllEvents() {
		Cursor cursor = query("SELECT * FROM TBL_EVENT", null);
		return cursor;
	}
}
