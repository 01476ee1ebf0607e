/*
 * Snapshot of a client's connection state taken from a ClientStatMachineBean: mac and appKey from
 * the uuid, first and last tick times, last remote address and last message time, flattened by
 * getDBObject into a MongoDB BasicDBObject. UserBean copies a subset of it.
 */
package com.renreto.server.model;

import com.renreto.server.ClientStatMachineBean;
import com.mongodb.BasicDBObject;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class MessageLog {

	private String mac;
	
	private String appKey;
	
	/**
	 * 客户端第一次心跳时间
	 */
	private long fristTick;
	
	/**
	 * 客户端上次心跳时间
	 */
	private long lastTick;
	
	/**
	 * 连接的远程地址
	 */
	private String tickAddress;
	
	private long lastMessageTime;
	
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

	public long getFristTick() {
		return fristTick;
	}

	public void setFristTick(long fristTick) {
		this.fristTick = fristTick;
	}

	public long getLastTick() {
		return lastTick;
	}

	public void setLastTick(long lastTick) {
		this.lastTick = lastTick;
	}

	public String getTickAddress() {
		return tickAddress;
	}

	public void setTickAddress(String tickAddress) {
		this.tickAddress = tickAddress;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public long getStoreTime() {
		return storeTime;
	}

	public void setStoreTime(long storeTime) {
		this.storeTime = storeTime;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * The key is spelled "fristTick" like the field, so readers of stored documents must use that
	 * spelling.
	 */
	public BasicDBObject getDBObject(){
		BasicDBObject db = new BasicDBObject();
		db.put("mac",mac);
		db.put("appKey",appKey);
		db.put("fristTick",fristTick);
		db.put("lastTick", lastTick);
		db.put("tickAddress",tickAddress);
		db.put("lastMessageTime",lastMessageTime);
		db.put("appVersion",appVersion);
		db.put("storeTime",storeTime);
		db.put("deviceType",deviceType);
		return db;
	}
	
	/**
	 * A null uuid leaves every field at its default, and a uuid with no "-" makes array[1] throw.
	 * appVersion and deviceType are never set here and stay null unless their setters are called.
	 */
	public MessageLog(ClientStatMachineBean stat){
		String uuid = stat.getUuid();
		if(uuid != null){
			String[] array = uuid.split("-");
			this.mac = array[0];
			this.appKey = array[1];
			this.fristTick = stat.getFristTick();
			this.lastTick = stat.getLastTick();
			SocketAddress socketAddress = stat.getLastAddr();
			if (socketAddress == null) {
				this.tickAddress = null;
			} else {
				// Requires an InetSocketAddress; stored as host address and port joined by a
				// colon, or null when no address is known.
				InetSocketAddress inet = (InetSocketAddress) socketAddress;
				this.tickAddress = inet.getAddress().getHostAddress() + ":" + inet.getPort();
			}
			this.lastMessageTime = stat.getLast0x20Time();
			// storeTime is the moment this snapshot is built, separate from the tick times copied
			// above.
			this.storeTime = System.currentTimeMillis();
		}
	}
}
