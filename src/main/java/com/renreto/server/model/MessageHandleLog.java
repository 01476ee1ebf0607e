/*
 * Records how one message was handled for a client, built from either a ClientMessage or a
 * ClientStatMachineBean, and flattened by getDBObject into a MongoDB BasicDBObject keyed by field
 * name. Both constructors split the uuid on "-" into mac and appKey and stamp storeTime with the
 * current time. With a null uuid, or for the bean a uuid lacking "-", every field keeps its
 * default.
 */
package com.renreto.server.model;

import com.renreto.server.ClientMessage;
import com.renreto.server.ClientStatMachineBean;
import com.mongodb.BasicDBObject;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class MessageHandleLog implements Serializable{

	private static final long serialVersionUID = -3085591471321759812L;

	private String mac;
	
	private String appKey;
	
	/**
	 * 连接的远程地址
	 */
	private String tickAddress;
	
	private String appVersion;
	
	private long storeTime;
	
	private long messageid;
	
	private int opened;
	
	private int deleted;
	
	private int received;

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

	public String getTickAddress() {
		return tickAddress;
	}

	public void setTickAddress(String tickAddress) {
		this.tickAddress = tickAddress;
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

	public long getMessageid() {
		return messageid;
	}

	public void setMessageid(long messageid) {
		this.messageid = messageid;
	}

	public int getOpened() {
		return opened;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	
	public int getReceived() {
		return received;
	}

	public void setReceived(int received) {
		this.received = received;
	}
	
	/**
	 * Null strings are stored as null values, so every key is present in every document.
	 */
	public BasicDBObject getDBObject(){
		BasicDBObject db = new BasicDBObject();
		db.put("mac",mac);
		db.put("appKey",appKey);
		db.put("tickAddress",tickAddress);
		db.put("appVersion",appVersion);
		db.put("storeTime",storeTime);
		db.put("messageid", messageid);
		db.put("opened", opened);
		db.put("deleted", deleted);
		db.put("received", received);
		return db;
	}
	
	/**
	 * Expects a uuid with at least one "-": "AB12-k9" gives mac "AB12" and appKey "k9", later
	 * segments are ignored, and a uuid with no "-" makes array[1] throw.
	 */
	public MessageHandleLog(ClientMessage clientMessage){
		String uuid = clientMessage.getUuidHexString();
		if(uuid != null){
			String[] array = uuid.split("-");
			this.mac = array[0];
			this.appKey = array[1];
			SocketAddress socketAddress = clientMessage.getSocketAddress();
			if (socketAddress == null) {
				this.tickAddress = null;
			} else {
				// Requires an InetSocketAddress; the result is the host address and port joined by
				// a colon.
				InetSocketAddress inet = (InetSocketAddress) socketAddress;
				this.tickAddress = inet.getAddress().getHostAddress() + ":" + inet.getPort();
			}
			this.appVersion = clientMessage.getAppVersion();
			this.storeTime = System.currentTimeMillis();
			// A null or non-numeric message id makes parseLong throw, so no object is built.
			this.messageid  = Long.parseLong(clientMessage.getMessageId());
			this.opened = clientMessage.getOpened();
			this.deleted = clientMessage.getDeleted();
			// Set to 1 for every record built here, unlike opened and deleted, which come from the
			// message.
			this.received = 1;
		}
	}
	
	public MessageHandleLog(ClientStatMachineBean stat){
		String uuid = stat.getUuid();
		if(uuid != null && uuid.indexOf("-")>= 0){
			String[] array = uuid.split("-");
			this.mac = array[0];
			this.appKey = array[1];
			// Only the ids, storeTime and received are set here; a null message id maps to 0, and
			// the remaining fields keep their defaults.
			this.messageid = stat.getMessageId() != null ? Long.parseLong(stat.getMessageId()) : 0;
			this.storeTime = System.currentTimeMillis();
			this.received = 1;
		}
	}
}
