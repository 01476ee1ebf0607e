package com.renreto.server.threadpool;

import com.mongodb.BasicDBObject;

import java.util.Date;

/**
 * A push that did not reach its user, stored in MongoDB by getDBObject.
 */
public class PushFaildBean {

	private String appKey;

	private int taskid;

	private String userKey;

	/** 0: the client state could not be read; 1: the client is offline */
	private int type;

	private Date storeTime;

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStoreTime(Date storeTime) {
		this.storeTime = storeTime;
	}

	public BasicDBObject getDBObject() {
		BasicDBObject db = new BasicDBObject();
		db.put("appKey", appKey);
		db.put("taskid", taskid);
		db.put("userKey", userKey);
		db.put("type", type);
		db.put("storeTime", storeTime);
		return db;
	}
}
