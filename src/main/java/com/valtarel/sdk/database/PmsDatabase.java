/*
 * Keeps an app's local SQLite store of push messages, message groups, logs, key-value data, visit,
 * cart and purchase queues and login checks, reached through one shared instance. Callers pass
 * ContentValues or model records whose fields are copied into named columns, and the insert,
 * update, delete and query helpers inherited from DatabaseHelper run the statements. Group rows in
 * TBL_MSG_GRP hold an unread count that updateGroupCounts recomputes from TBL_MSG, so it has to
 * run after messages are inserted or marked read for the counts to match. Query methods hand back
 * open cursors that the caller closes, while count and lookup methods close their own.
 */
package com.valtarel.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarel.sdk.db.DatabaseHelper;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.model.CustomerDateRecord;
import com.valtarel.sdk.model.KeyValueRecord;
import com.valtarel.sdk.model.LogRecord;
import com.valtarel.sdk.model.MessageRecord;

public class PmsDatabase extends DatabaseHelper {
	/**
	 * The constructor is private, so instances come only from getInstance; it sets the file name
	 * and schema version fields declared on DatabaseHelper.
	 */
	private PmsDatabase(Context context) {
		super(context);
		dbName = "pms_3.0.db";
		dbVersion = 33;
	}
	
	/**
	 * Set once by getInstance and never cleared in this class.
	 */
	private static PmsDatabase instance = null;
	/**
	 * The instance is created lazily under the class lock, so two threads calling this at the
	 * same moment get the same one. Later calls ignore their context argument.
	 */
	public static synchronized PmsDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PmsDatabase(context);
		}
		return instance;
	}

	/**
	 * The column is looked up by name on each call, and getColumnIndexOrThrow throws
	 * IllegalArgumentException when the cursor has no such column; an SQL NULL cell gives null.
	 */
	public static String getColumnString(Cursor cursor, String column) {
		int columnIndex = cursor.getColumnIndexOrThrow(column);
		return cursor.getString(columnIndex);
	}

	
	@Override
	protected void onCreateDatabase(SQLiteDatabase db) {
		Logger.logInfo("onDBCreate");
		
		// Notification messages group by message group code
		db.execSQL("CREATE TABLE TBL_MSG_GRP( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"USER_MSG_ID INTEGER, " +
				"MSG_GRP_NM TEXT, " +
				"MSG_TEXT TEXT, " +
				"MSG_GRP_CD TEXT, " +
				"MSG_ID INTEGER, " +
				"MSG_TYPE TEXT, " +
				"NEW_MSG_CNT INTEGER DEFAULT 0, " +
				"REG_DATE TEXT " +
				");");

		// READ_YN and DEL_YN are read elsewhere in this class as 'Y'/'N' flags, and MSG_GRP_CD is
		// what links a message to its TBL_MSG_GRP row.
		db.execSQL("CREATE TABLE TBL_MSG( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"USER_MSG_ID INTEGER, " +
				"MSG_GRP_NM TEXT, " +
				"APP_LINK TEXT, " +
				"ICON_NAME TEXT, " +
				"MSG_ID INTEGER, " +
				"PUSH_TITLE TEXT, " +
				"PUSH_MSG TEXT, " +
				"MSG_TEXT TEXT, " +
				"MAP1 TEXT, " +
				"MAP2 TEXT, " +
				"MAP3 TEXT, " +
				"MSG_TYPE TEXT, " +
				"READ_YN TEXT, " +
				"DEL_YN TEXT, " +
				"EXPIRE_DATE TEXT, " +
				"REG_DATE TEXT, " +
				"MSG_GRP_CD TEXT " +
				");");

		// insertLog fills either API/PARAM/RESULT or PRIVATELOG depending on the flag, so the
		// other group of columns stays NULL.
		db.execSQL("CREATE TABLE TBL_LOGS(" +
				"_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"_DATE TEXT, " +
				"_TIME TEXT, " +
				"LOG_TYPE_FLAG TEXT, " + //A: API, P:Private
				"API TEXT, " +
				"PARAM TEXT, " +
				"RESULT TEXT, " +
				"PRIVATELOG TEXT " +
				");");
		
		// KEY has no unique constraint, so inserting the same key twice gives two rows, and
		// updateDataValue changes all of them.
		db.execSQL("CREATE TABLE TBL_DATA( " +
				"KEY TEXT, " +
				"VALUE TEXT " +
				");");

		db.execSQL("CREATE TABLE TBL_EVENT( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"KEY TEXT, " +
				"VALUE TEXT " +
				");");
		
		db.execSQL("CREATE TABLE TBL_VISIT( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"KEY TEXT, " +
				"TIME TEXT " +
				");");
		
		db.execSQL("CREATE TABLE TBL_CART( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"KEY TEXT, " +
				"QUANTITY TEXT, " +
				"TIME TEXT " +
				");");
		
		db.execSQL("CREATE TABLE TBL_PURCHASE( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"KEY TEXT, " +
				"QUANTITY TEXT, " +
				"UNITS TEXT, " +
				"TIME TEXT " +
				");");
		
		// This table is also created in onUpgradeDatabase.
		db.execSQL("CREATE TABLE TBL_LOGIN_CHECK( " +
				"CUST_ID TEXT, " +
				"DATE TEXT " +
				");");
	}

	@Override
	protected void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logInfo("onUpgrade:Upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Every upgrade, from any old version, runs only this one statement; all other tables keep
		// their old schema and rows.
		db.execSQL("CREATE TABLE TBL_LOGIN_CHECK( " +
				"CUST_ID TEXT, " +
				"DATE TEXT " +
				");");
	}

	@Override
	protected void onError(Exception e) {
		// Only logs the message and prints the stack trace; nothing is rethrown from here.
		Logger.logError("printError:" + e.getMessage());
		e.printStackTrace();
	}

	public long insertMessage(ContentValues values) {
		long rtn =  insert("TBL_MSG", null, values);
		return rtn;
	}

	/**
	 * tableName is used as given, so it has to name an existing table such as TBL_LOGIN_CHECK.
	 */
	public long insertRow(ContentValues values, String tableName) {
		long rtn = insert(tableName, null, values);
		return rtn;
	}
	
	public long insertLog(LogRecord logRecord) {
		ContentValues values = new ContentValues();
		values.put("_DATE", logRecord.date);
		values.put("_TIME", logRecord.time);
		values.put("LOG_TYPE_FLAG", logRecord.logType);
		// Only the columns for the flag are filled: 'A' stores the API call, 'P' stores the
		// private text, and any other flag, say "X", stores just date, time and flag.
		if ("A".equals(logRecord.logType)) {
			values.put("API", logRecord.api);
			values.put("PARAM", logRecord.param);
			values.put("RESULT", logRecord.result);
		} else if("P".equals(logRecord.logType)){
			values.put("PRIVATELOG", logRecord.privateLog);
		}
		
		long rtn =  insert("TBL_LOGS", null, values);
		
		return rtn;
	}

	/**
	 * READ_YN and DEL_YN are copied as given, and they decide later results: DEL_YN must be 'N'
	 * for getMessageByMsgId to find the message, and READ_YN 'N' counts it as unread.
	 */
	public long insertMessageRecord(MessageRecord record) {
		ContentValues values = new ContentValues();
		values.put("USER_MSG_ID", record.userMsgId);
		values.put("MSG_GRP_NM", record.msgGroupName);
		values.put("APP_LINK", record.appLink);
		values.put("ICON_NAME", record.iconName);
		values.put("MSG_ID", record.msgId);
		values.put("PUSH_TITLE", record.pushTitle);
		values.put("PUSH_MSG", record.pushMsg);
		values.put("MSG_TEXT", record.msgText);
		values.put("MAP1", record.map1);
		values.put("MAP2", record.map2);
		values.put("MAP3", record.map3);
		values.put("MSG_TYPE", record.msgType);
		values.put("DEL_YN", record.delYn);
		values.put("READ_YN", record.readYn);
		values.put("EXPIRE_DATE", record.expireDate);
		values.put("REG_DATE", record.regDate);
		values.put("MSG_GRP_CD", record.msgGroupCode);
		return insertMessage(values);
	}

	public long deleteLogsByDate(String date) {
		// _DATE is matched as exact text, so date must use the same format as the logs were
		// inserted with.
		long rtn =  delete("TBL_LOGS", "_DATE=?", new String[] { date });
		return rtn;
	}

	/**
	 * Empties the message, group and log tables only; TBL_DATA, the visit, cart and purchase
	 * queues and login checks are kept.
	 */
	public void release() {
		delete("TBL_MSG_GRP", null, null);
		delete("TBL_MSG", null, null);
		delete("TBL_LOGS", null, null);
	}
	
	/**
	 * size is appended into the SQL text; with AUTOINCREMENT ids growing on each insert, DESC
	 * returns the newest visits first, so size 20 gives at most the 20 latest rows.
	 */
	public Cursor queryVisits(int size) {
		Cursor cursor = query("SELECT * FROM TBL_VISIT ORDER BY _id DESC LIMIT "
				+ size, null);

		return cursor;
	}
	
	/**
	 * Unlike queryVisits, oldest rows come first here and in queryPurchases.
	 */
	public Cursor queryCarts(int size) {
		Cursor cursor = query("SELECT * FROM TBL_CART ORDER BY _id ASC LIMIT " + size, null);

		return cursor;
	}
	
	public Cursor queryPurchases(int size) {
		Cursor cursor = query("SELECT * FROM TBL_PURCHASE ORDER BY _id ASC LIMIT "
				+ size, null);

		return cursor;
	}
	
	/**
	 * _id is bound as text, and SQLite applies the INTEGER column's affinity to it in the
	 * comparison, so "5" matches row 5.
	 */
	public long deleteVisit(String _id) {
		return delete("TBL_VISIT", "_id= ?", new String[] { _id });
	}
	
	public long deleteCart(String _id) {
		return delete("TBL_CART", "_id= ?",  new String[] { _id });
	}
	
	public long deletePurchase(String _id) {
		return delete("TBL_PURCHASE", "_id= ?", new String[] { _id });
	}

	
	/**
	 * Always appends a new row, even if the key already exists.
	 */
	public long insertKeyValue(KeyValueRecord kvRecord) {
		ContentValues values = new ContentValues();
		values.put("KEY", kvRecord.key);
		values.put("VALUE", kvRecord.value);
		long rtn =  insertData(values);
		
		return rtn;
	}
	
	public long insertLoginCheck(CustomerDateRecord record){
		return insertLoginCheckInto(record, "TBL_LOGIN_CHECK");
	}
	
	public long insertLoginCheckInto(CustomerDateRecord record,String tableName){
		ContentValues values = new ContentValues();
		values.put("CUST_ID", record.custId);
		values.put("DATE", record.date);
		long rtn =  insertRow(values, tableName);
		
		return rtn;
	}
	
	
	public long insertData(ContentValues values) {
		long rtn =  insert("TBL_DATA", null, values);
		return rtn;
	}

	public Boolean checkLogin(String custId){
		return checkCustomer(custId, "TBL_LOGIN_CHECK");
	}
	
	/**
	 * Rows are read with the latest DATE first, and the result depends on that first row: false if
	 * its CUST_ID equals custId, true otherwise. An empty table, a null cursor or any exception
	 * while reading gives true. DATE is sorted as text, so its format must sort in time order.
	 */
	public Boolean checkCustomer(String custId,String tableName){
		Cursor cursor = query("SELECT * FROM "+tableName+" ORDER BY DATE DESC ", null);
		Boolean rtn = true;
		if(cursor == null){return rtn;}
		try{
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				CustomerDateRecord record = new CustomerDateRecord(cursor);
				if(record.custId.equals(custId)){
					rtn = false;
				}else{
					rtn = true;
				}
			}
		}catch(Exception e){
			return rtn;
		}finally{
			cursor.close();
		}
		
		return rtn;
	}
	
	/**
	 * A key with no row adds nothing here; insertKeyValue is what creates one.
	 */
	public long updateDataValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("VALUE", value);
		return update("TBL_DATA", values, "KEY=?", new String[] { key });
	}
	
	public Cursor queryMsgGroups() {
		// Rows sharing a REG_DATE are ordered by USER_MSG_ID as a number, highest first.
		Cursor cursor = query("SELECT *  FROM TBL_MSG_GRP ORDER BY REG_DATE DESC, CAST(USER_MSG_ID AS INTEGER) DESC", null);

		return cursor;
	}

	public Cursor queryLogs(String logType, String date) {
		// String.valueOf turns a null argument into the text "null", so a null type or date
		// matches only rows holding that text.
		Cursor cursor = query("SELECT *  FROM TBL_LOGS WHERE LOG_TYPE_FLAG=?"
				+ " AND _DATE=?"
				+ " ORDER BY _ID ASC ",
				new String[] { String.valueOf(logType), String.valueOf(date) });

		return cursor;
	}

	/**
	 * Rows whose DEL_YN is not 'N' are skipped; the first match builds the record, while no match
	 * or any failure while building returns null.
	 */
	public MessageRecord getMessageByMsgId(String msgId) {
		Cursor cursor = query("SELECT *  FROM TBL_MSG WHERE MSG_ID=?"
				+ " AND DEL_YN='N'", new String[] { String.valueOf(msgId) });
		try {
			if (cursor.moveToFirst()) {
				MessageRecord record = new MessageRecord(cursor);
				return record;
			}
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Counts unread rows across all groups, including those with DEL_YN 'Y', since only READ_YN is
	 * checked.
	 */
	public int countUnread() {
		Cursor cursor = query("SELECT COUNT(0)  FROM TBL_MSG WHERE READ_YN='N'",
				null);
		try {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				return count;
			}
		} catch (Exception e) {
			return 0;
		} finally {
			cursor.close();
		}
		return 0;
	}

	/**
	 * Updates every row with that MSG_ID; group counts keep their old value until
	 * updateGroupCounts runs.
	 */
	public long markRead(String msgId) {
		ContentValues values = new ContentValues();
		values.put("READ_YN", "Y");
		return update("TBL_MSG", values, "MSG_ID=?", new String[] { msgId });
	}

	/**
	 * For each group row, counts unread TBL_MSG rows with its MSG_GRP_CD and writes that number
	 * into NEW_MSG_CNT. Example: a group with three messages, one of them read, gets 2. An
	 * exception ends the loop and leaves the later groups with their old counts.
	 */
	public void updateGroupCounts() {
		Cursor cursor = queryMsgGroups();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String groupId = PmsDatabase.getColumnString(cursor,"MSG_GRP_CD");

				// The same array filters both the count and the update, so both use the same group
				// code.
				String[] groupArgs = new String[] { String.valueOf(groupId) };
				int newMsgCnt = 0;
				Cursor countCursor = query("SELECT COUNT(0)  FROM TBL_MSG WHERE READ_YN = 'N' AND MSG_GRP_CD = ?", groupArgs);
				if (countCursor != null) {
					try {
						if (countCursor.moveToFirst()) {
							newMsgCnt = countCursor.getInt(0);
						}
					} finally {
						countCursor.close();
					}
				}

				ContentValues values = new ContentValues();
				values.put("NEW_MSG_CNT", newMsgCnt);
				update("TBL_MSG_GRP", values, "MSG_GRP_CD=?", groupArgs);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns an open cursor that the caller must close.
	 */
	public Cursor queryDataByKey(String key) {
		Cursor cursor = query("SELECT *  FROM TBL_DATA WHERE KEY=?", new String[] { String.valueOf(key) });

		return cursor;
	}

	/* Count rows for search data in database by key */
	public int countDataByKey(String key) {
		Cursor cursor = query("SELECT COUNT(0) FROM TBL_DATA WHERE KEY=?", new String[] { String.valueOf(key) });
		try {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				return count;
			}
		} catch (Exception e) {
			return 0;
		} finally {
			cursor.close();
		}
		return 0;
	}

	/* Count rows of table in database */
	public int countRows(String tableName) {
		// Any failure while reading the count returns 0, so 0 can also mean the read failed.
		Cursor cursor = query("SELECT COUNT(0) FROM " + tableName + " ;", null);
		try {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				return count;
			}
		} catch (Exception e) {
			return 0;
		} finally {
			cursor.close();
		}
		return 0;
	}

}
