/*
 * Holds the serializable state kept for one client between packets: first and last tick, last
 * sender address, whether and when commands 0x10, 0x11 and 0x20 were seen, a 0x20 payload, the
 * push message id, its expiry, the app key, the uuid and the client's MessengerTask. Every field
 * has its own getter and setter, with no checks or synchronization, so callers decide the order of
 * updates.
 */
package com.renreto.server;

import com.renreto.server.tcpconnector.MessengerTask;

import java.io.Serializable;
import java.net.SocketAddress;

public class ClientStatMachineBean implements Serializable{

	private static final long serialVersionUID = -4781942750682697750L;
	/**
	 * Ticks and times start at -1, so a value that was never set can be told apart from any stored
	 * non-negative time.
	 */
	private long fristTick = -1;
	private long lastTick = -1;
	private SocketAddress lastAddr = null;
	
	private boolean hasMessage0x10 = false;
	private long last0x10Time = -1;
	
	
	private String uuid;
	/// 推送消息id
	private String messageId;
	// 推送消息的有效期
	private long exprieTime;
	/// 应用的appkey
	private String appKey;
	
	private long message0x11 = 0;
	private long last0x11Time = -1;
	
	private int message0x20Len = 0;
	private long last0x20Time = -1;
	
	/**
	 * The setter stores the caller's array itself, so later changes to that array show through
	 * getMessage0x20; its length is kept apart in message0x20Len.
	 */
	private byte[] message0x20 = null;
	
	public ClientStatMachineBean(){
		
	}
	
	
	
	/**
	 * When non-null, this reference is written out with the bean during serialization because it
	 * is not transient, and that needs the MessengerTask instance to be serializable.
	 */
	private MessengerTask messengerTaskRef = null;
	
	public void setMessengerTask(MessengerTask messengerTask)
	{
		messengerTaskRef = messengerTask;
	}
	
	public MessengerTask getMessengerTask()
	{
		return (messengerTaskRef == null)?null:messengerTaskRef;
	}

	public long getLastTick() {
		return lastTick;
	}

	public SocketAddress getLastAddr() {
		return lastAddr;
	}

	public long getLast0x10Time() {
		return last0x10Time;
	}

	public long getLast0x11Time() {
		return last0x11Time;
	}

	public long getLast0x20Time() {
		return last0x20Time;
	}

	public int getMessage0x20Len() {
		return message0x20Len;
	}

	public byte[] getMessage0x20() {
		return message0x20;
	}
	
	public long get0x11Message() {
		return message0x11;
	}

	public void setLastTick(long lastTick) {
		this.lastTick = lastTick;
	}

	public boolean isHasMessage0x10() {
		return hasMessage0x10;
	}

	public void setHasMessage0x10(boolean hasMessage0x10) {
		this.hasMessage0x10 = hasMessage0x10;
	}

	public void setLast0x10Time(long last0x10Time) {
		this.last0x10Time = last0x10Time;
	}

	public void setMessage0x11(long message0x11) {
		this.message0x11 = message0x11;
	}

	public void setLast0x11Time(long last0x11Time) {
		this.last0x11Time = last0x11Time;
	}

	public void setMessage0x20Len(int message0x20Len) {
		this.message0x20Len = message0x20Len;
	}

	public void setLast0x20Time(long last0x20Time) {
		this.last0x20Time = last0x20Time;
	}

	public void setMessage0x20(byte[] message0x20) {
		this.message0x20 = message0x20;
	}

	public void setLastAddr(SocketAddress lastAddr) {
		this.lastAddr = lastAddr;
	}



	

	public long getFristTick() {
		return fristTick;
	}

	public void setFristTick(long fristTick) {
		this.fristTick = fristTick;
	}


	public String getAppKey() {
		return appKey;
	}

	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	
	public String getMessageId() {
		return messageId;
	}

	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	
	public long getExprieTime() {
		return exprieTime;
	}

	
	public void setExprieTime(long exprieTime) {
		this.exprieTime = exprieTime;
	}



	
	public String getUuid() {
		return uuid;
	}



	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	
}
