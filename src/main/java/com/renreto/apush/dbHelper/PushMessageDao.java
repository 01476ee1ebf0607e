package com.renreto.apush.dbHelper;

import com.renreto.apush.bean.PushNewsBean;

import java.util.ArrayList;

public interface PushMessageDao {
	public void insert(PushNewsBean price);  
	public void add(PushNewsBean min);
	public void deletById(String mac);
	public void deletMessageById(String mac);
	public ArrayList<PushNewsBean> find();
	public PushNewsBean getCurrentByID(int type_id);
}
