/*
 * Base class for SQLite access: every update, insert, delete, execute and query opens the database
 * lazily, passes any exception to the subclass's onError and returns -1, null or nothing instead
 * of throwing. Subclasses supply dbName, dbVersion and the create and upgrade hooks, which the
 * inner OpenHelper forwards when getWritableDatabase opens the file.
 */
package com.valtarel.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper {

    private final Context context;

    private OpenHelper openHelper;

    private SQLiteDatabase database;
    /**
     * Read only in openDatabase, so subclasses must set these before their first database call.
     */
    protected String dbName = "default.db";
    protected int dbVersion = 1;

    protected DatabaseHelper(Context context){
        this.context = context;
    }

    // Nothing is released; the open database is kept for reuse.
    private void release(){
    }

    /**
     * Returns the count of changed rows, or -1 after onError has handled a failure; insert and
     * delete below follow the same pattern.
     */
    protected long update(String table, ContentValues values, String whereClause, String[] whereArgs){
        long rtn;
        try{
            openDatabase(context);
            rtn = database.update(table, values, whereClause, whereArgs);
            return rtn;
        }catch(Exception e){
            onError(e);
            return -1;
        }finally{
            release();
        }
    }

    protected long insert(String table, String nullColumnHack, ContentValues values){
        try{
            openDatabase(context);
            // SQLiteDatabase.insert itself also returns -1 when the row cannot be inserted, so -1
            // here covers both that and an exception.
            long rtn = database.insert(table, nullColumnHack, values);
            return rtn;
        }catch(Exception e){
            onError(e);
            return -1;
        }finally{
            release();
        }
    }

    protected long delete(String table, String whereClause, String[] whereArgs){
        long rtn;
        try{
            openDatabase(context);
            rtn = database.delete(table, whereClause, whereArgs);
            return rtn;
        }catch(Exception e){
            onError(e);
            return -1;
        }finally{
            release();
        }
    }

    protected void execute(String sql){
        try{
            openDatabase(context);
            database.execSQL(sql);
        }catch(Exception e){
            onError(e);
        }finally{
            release();
        }
    }


    protected Cursor query(String sql, String[] params){
        try{
            openDatabase(context);
            // The caller owns the returned cursor and must close it; release does not touch it.
            // Null means the query failed and onError was called.
            Cursor rtn = database.rawQuery(sql, params);
            return rtn;
        }catch(Exception e){
            onError(e);
            return null;
        }finally{
            release();
        }

    }

    protected void openDatabase(Context context){
        // A fresh OpenHelper is built only when no connection exists or the last one was closed.
        if(database == null || !database.isOpen()){
            openHelper = new OpenHelper(context, dbName, dbVersion);
            database = openHelper.getWritableDatabase();
        }
    }

    protected abstract void onCreateDatabase(SQLiteDatabase db);

    protected abstract void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void onError(Exception e);

    public class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String dbName, int dbVersion) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            onCreateDatabase(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldversion, int newVersion) {
            onUpgradeDatabase(database, oldversion, newVersion);
        }

    }
}
