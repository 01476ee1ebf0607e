/*
 * Reduced record of a client holding only identity, app version, device type and store time,
 * copied from a MessageLog and flattened by getDBObject into a MongoDB BasicDBObject with the same
 * five keys.
 */
package com.renreto.server.model;

import com.mongodb.BasicDBObject;

public class UserBean {

	private String mac;
	
	private String appKey;
	
	private long storeTime;
	
	private String appVersion;
	
	private String deviceType;
	
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public long getStoreTime() {
		return storeTime;
	}

	public void setStoreTime(long storeTime) {
		this.storeTime = storeTime;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public BasicDBObject getDBObject(){
		BasicDBObject db = new BasicDBObject();
		db.put("mac",getMac());
		db.put("appKey", getAppKey());
		db.put("storeTime", getStoreTime());
		db.put("appVersion", getAppVersion());
		db.put("deviceType", getDeviceType());
		return db;
	}
	
	/**
	 * storeTime is the log's creation time, not this bean's. appVersion and deviceType are
	 * whatever the log's setters left, which is null when only its constructor ran.
	 */
	public UserBean(MessageLog log){
		this.mac = log.getMac();
		this.appKey = log.getAppKey();
		this.storeTime = log.getStoreTime();
		this.appVersion = log.getAppVersion();
		this.deviceType = log.getDeviceType();
	}
}
