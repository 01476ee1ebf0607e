/*
 * Reads and writes push records in the two tables defined by DBHelper. Each method opens a
 * writable database, runs one insert, delete or query, and closes the cursor and database in a
 * finally block, so no connection is held between calls. Exceptions are printed and swallowed, so
 * callers see an empty or partial list, a null bean or no change rather than an error.
 */
package com.renreto.apush.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.utils.MyLog;

import java.util.ArrayList;

public class PushNewsMessageImpl implements PushMessageDao {

	private DBHelper dbHelper;
	private Context context;
	private String TAG = "PushNewsMessageImpl";

	public PushNewsMessageImpl(Context context) {
		dbHelper = new DBHelper(context);
		this.context = context;
	}

	/**
	 * Static, so the list from the latest find call is shared by every instance and replaced on
	 * each call.
	 */
	public static ArrayList<PushNewsBean> list_pnb;

	@Override
	public ArrayList<PushNewsBean> find() {
		list_pnb = new ArrayList<PushNewsBean>();
		SQLiteDatabase db = null;
		PushNewsBean pnb;
		Cursor cursor = null;
		try {
			// Maps each row of news_willdelete to a fresh bean with taskid, aid and cleanDateTime;
			// md5 keeps its empty default because the table has no md5 column.
			String sql = "select * from news_willdelete";
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(sql, new String[] {});
			MyLog.e(context, TAG,  cursor+"cursor");

			db = dbHelper.getWritableDatabase();
			while (cursor.moveToNext()) {
				String taskid = cursor
						.getString(cursor.getColumnIndex(DBHelper.TASKID));
				String aid = cursor
						.getString(cursor.getColumnIndex(DBHelper.AID));
				String cleandatetime = cursor
						.getString(cursor.getColumnIndex(DBHelper.CLEANDATETIME));
				pnb = new PushNewsBean();
				pnb.taskid = taskid;
				pnb.aid = aid;
				pnb.cleanDateTime = cleandatetime;
				list_pnb.add(pnb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		// If reading throws partway, the rows collected before the failure are still returned.
		return list_pnb;
	}

	@Override
	public void add(PushNewsBean pushNewsBean) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// The bean's md5 and content are not written; only these three fields reach
			// news_willdelete.
			values.put(DBHelper.TASKID, pushNewsBean.taskid);
			values.put(DBHelper.AID, pushNewsBean.aid);
			values.put(DBHelper.CLEANDATETIME, pushNewsBean.cleanDateTime);
			db.insert(DBHelper.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	public void deletById(String pushNewsId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// Removes every news_willdelete row whose taskid equals the argument, so duplicate
			// rows for one task all go at once; an unmatched id deletes nothing.
			db.delete(DBHelper.TABLE_NAME,
					DBHelper.TASKID + "=?", new String[] { pushNewsId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	public PushNewsBean getCurrentByID(int type_id) {
		SQLiteDatabase db = null;
		PushNewsBean pnb = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			// The int is placed in the SQL as a numeric literal, so 12 gives where taskid=12
			// against the varchar column.
			cursor = db.rawQuery("select * from news_push where taskid="+type_id, null);

			MyLog.e(context, TAG,  cursor+"cursor");
			// With several matching rows each pass replaces pnb, so the last row read wins; with
			// none, null is returned.
			while (cursor.moveToNext()) {
				String taskid = cursor.getString(cursor.getColumnIndex(DBHelper.TASKID));
				String aid = cursor.getString(cursor.getColumnIndex(DBHelper.AID));
				// news_push has no cleandatetime column (getColumnIndex gives -1), so it stays null
				int cleanIndex = cursor.getColumnIndex(DBHelper.CLEANDATETIME);
				String cleandatetime = cleanIndex < 0 ? null : cursor.getString(cleanIndex);
				pnb = new PushNewsBean();
				pnb.taskid = taskid;
				pnb.aid = aid;
				pnb.cleanDateTime = cleandatetime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return pnb;
	}

	@Override
	public void insert(PushNewsBean pushNewsBean) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DBHelper.TASKID, pushNewsBean.taskid);
			values.put(DBHelper.AID, pushNewsBean.aid);
			// Only taskid and aid go to news_push; any cleanDateTime on the bean is ignored.
			db.insert(DBHelper.TABLE_NAME_, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	public void deletMessageById(String pushNewsId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// Counterpart of deletById for news_push, removing all rows carrying that taskid.
			db.delete(DBHelper.TABLE_NAME_,
					DBHelper.TASKID + "=?", new String[] { pushNewsId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}
}
