/*
 * Manages a SQLite database holding a transfer-record table and an account table through
 * SQLiteOpenHelper. onCreate builds both tables, and onUpgrade drops and recreates them, so stored
 * rows do not survive a version change. The helper methods take an already open SQLiteDatabase
 * from the caller and branch on the table name: insert fills either table from positional strings,
 * delete removes transfer rows by id, and update rewrites account rows.
 */
package com.talririo.ibox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class iTalririoAppDB extends SQLiteOpenHelper {
	public static final String TASK_ID = "Task_id";
	public static final String FILE_NAME = "File_name";
	public static final String FINISH_DATE = "Finish_date";
	public static final String TASK_STATUE = "Task_statue";	
	public static final String FILE_SIZE = "File_size";	
	public static final String RECORD_ID = "_id";
	public static final String SERVER_URL = "_url";
	public static final String USERNAME = "_username";
	public static final String PASSWORD = "_password";				//constants for name of table and its column name.
	
	public static final String TABLE_ACCOUNT = "Account_table";						//Account table name
	public static final String TABLE_TRANSFER = "Transfer_table";					//Transfer table name
	private static final String DATABASE_NAME = "iTalririoApp.db";						//database name
	/**
	 * Raising this number makes the helper call onUpgrade, which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 2;									//database version
	public Context mContext = null;													//input parameter passed in.
	
	public iTalririoAppDB(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Selecting all columns in declared order gives positions 0 to 4 as Task_id, File_name,
		// Finish_date, Task_statue, File_size.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_TRANSFER + " (" 
		+ TASK_ID + " INTEGER primary key autoincrement, " + FILE_NAME + " varchar(20), " 
		+ FINISH_DATE + " varchar(20), " + TASK_STATUE + " INTEGER, " + FILE_SIZE + " varchar(20));";

		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " (" 
		+ RECORD_ID + " INTEGER primary key autoincrement, " + USERNAME + " varchar(20), " + PASSWORD + " varchar(20));";
		
		db.execSQL(sql);			
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_TRANSFER;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + TABLE_ACCOUNT;
		db.execSQL(sql);
		// The tables are recreated empty after the drops.
		onCreate(db);
	}

	public Cursor select(SQLiteDatabase db, String strTable, String[] strColum, String strSelection, String[] args, String groupBy, String having, String orderBy)
	{
		Cursor cursor = db.query(strTable, strColum, strSelection, args, groupBy, having, orderBy);
		return cursor;
	}
	
	/**
	 * strValues order is name, date, status, size for transfers and username, password for
	 * accounts; the result is 0 for any other table name and -1 when SQLite rejects the insert.
	 */
	public long insert(SQLiteDatabase db, String strTable, String[] strValues)
	{
		long rowId = 0;
		if(strTable.compareTo(TABLE_TRANSFER) == 0)
		{
			ContentValues cv = new ContentValues();
			cv.put(FILE_NAME, strValues[0]);
			cv.put(FINISH_DATE, strValues[1]);
			cv.put(TASK_STATUE, strValues[2]);
			cv.put(FILE_SIZE, strValues[3]);
		
			rowId = db.insert(TABLE_TRANSFER, null, cv);
			
		}
		else if(strTable.compareTo(TABLE_ACCOUNT) == 0)
		{
			ContentValues cv = new ContentValues();
			cv.put(USERNAME, strValues[0]);
			cv.put(PASSWORD, strValues[1]);
						
			rowId = db.insert(TABLE_ACCOUNT, null, cv);
		}
		
		return rowId;
	}
	
	/**
	 * Only the transfer table is handled; any other table name does nothing.
	 */
	public void delete(SQLiteDatabase db, String strTable, int deleteId)
	{
		if(strTable.compareTo(TABLE_TRANSFER) == 0)
		{
			String where = TASK_ID + " = ?";
			String[] whereValue = {Integer.toString(deleteId)};
			db.delete(TABLE_TRANSFER, where, whereValue);
		}
	}
	
	public void update(SQLiteDatabase db, String strTable, String[] strValues, String where)
	{
		if(strTable.compareTo(TABLE_ACCOUNT) == 0)
		{		
			ContentValues cv = new ContentValues();
			cv.put(USERNAME, strValues[0]);
			cv.put(PASSWORD, strValues[1]);
			// The where text is used as given with no bound arguments, so the caller supplies a
			// complete clause; a null where updates every account row.
			db.update(strTable, cv, where, null);	
		}
	}
}
