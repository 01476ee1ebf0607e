/*
 * Persistence contract for push records; in PushNewsMessageImpl, insert, deletMessageById and
 * getCurrentByID use news_push, while add, deletById and find use news_willdelete.
 */
package com.renreto.apush.dbHelper;

import com.renreto.apush.bean.PushNewsBean;

import java.util.ArrayList;

public interface PushMessageDao {
	public void insert(PushNewsBean pushNewsBean);  
	public void add(PushNewsBean pushNewsBean);
	public void deletById(String pushNewsId);
	public void deletMessageById(String pushNewsId);
	public ArrayList<PushNewsBean> find();
	public PushNewsBean getCurrentByID(int type_id);
}
