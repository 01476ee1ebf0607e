/*
 * Creates and versions the SQLite file pushnews.db with two tables keyed by an autoincrement f_id.
 * news_willdelete stores taskid, aid and a clean time, while news_push stores only taskid and aid.
 * The column names are public constants, so PushNewsMessageImpl builds its queries, deletes and
 * ContentValues from them instead of repeating the strings.
 */
package com.renreto.apush.dbHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "pushnews.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
	 * drops both tables with all their rows before rebuilding them.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "news_willdelete";
	public static final String F_ID = "f_id";
	public static final String TASKID = "taskid";
	public static final String AID = "aid";
	public static final String CLEANDATETIME = "cleandatetime";
	

	public static final String TABLE_NAME_ = "news_push";
	/**
	 * KEY1, KEY2, HREF, TITLE, DESC and TYPE name no column in either table created below.
	 */
	public static final String KEY1     = "key1";
	public static final String KEY2 = "key2";
	public static final String HREF = "href";
	public static final String TITLE = "title";
	public static final String DESC = "desc";
	public static final String TYPE = "type";
	private static final int version = 1;
	
	public DBHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	@Override
	  public void onCreate(SQLiteDatabase db) {
	     String sql = "create table " + TABLE_NAME + "("+F_ID+" "
		                  + "integer primary key AUTOINCREMENT,"
		                  + TASKID+" varchar(50),"
		                   + AID+"  varchar(50),"
		                   + CLEANDATETIME+" varchar(50)"
	                  + ")";
		// news_push gets no cleandatetime column, so anything that reads it from this table finds
		// no such column.
		String sql_newpush = "create table "+TABLE_NAME_+"(" + F_ID+" integer primary key AUTOINCREMENT,"
				 + TASKID+" varchar(50),"
                 + AID + "  varchar(50)"
				+")";
		 
	     // Both tables are built in the same onCreate call, which runs only when the database file
	     // is first created or after onUpgrade.
	     db.execSQL(sql);
	     db.execSQL(sql_newpush);
	     
	}
	@Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	      String sql = "drop table if exists " + TABLE_NAME;
	      String sql_push = "drop table if exists " + TABLE_NAME_;
	      db.execSQL(sql);
	      db.execSQL(sql_push);
	      onCreate(db);
	}
}
