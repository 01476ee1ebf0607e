/*
 * Parses a push packet: command byte, one-byte UUID length, UUID, two-byte content length,
 * content, then a length-prefixed message ID and length-prefixed expiry digits. Each getter
 * computes its offset from the length fields before it. The constructor rejects null or malformed
 * arrays through checkFormat.
 */
package com.renreto.server;

import java.nio.ByteBuffer;

/**
 *
 *
 * 核心功能 ：对接收到的各种数据内容解析和组装。
 * 
 * 输入参数：接收到的各种数据流
 *
 * 处理结果 ：解析和组装。
 *
 */
public final class PushMessage {
	
	/** 消息内容 */
	protected byte[] data;
	
	/**
	 * 构造函数，check data format 应为完整的一手发包数据 
	 */
	public PushMessage(byte[] data) throws Exception {
		if(data == null)
			throw new NullPointerException("data array is null");
		// The field must be set before the check, since checkFormat reads it.
		this.data = data;
		if(!checkFormat()) 
			throw new IllegalArgumentException("data format error");
	}
	
	public void setData(byte[] data) {
		// Replaces the bytes without rerunning checkFormat.
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	/**
	 * 将指令字节转化为0~255范围的intCmd
	 */
	public int getCmd() {
		return (data[0] & 0xFF);
	}
	/**
	 * 根据data字节数组，返回GUID长度
	 */	
	public int getUuidLength() {
		return (data[1] & 0xFF);
	}
	/**
	 * 根据data字节数组，反回GUID字符串
	 */	
	public String getUuidHexString() {
		return String.copyValueOf(new String(data).toCharArray(), 2, getUuidLength());
	}
	/**
	 * 根据data字节数组，反回内容长度
	 */	
	public int getContentLength() {
		// Reads the two bytes after the UUID big-endian as an unsigned value from 0 to 65535; with
		// a UUID length of 4 these are bytes 6 and 7.
		return ByteBuffer.wrap(data, getUuidLength() + 2, 2).getChar();
	}
	/**
	 * 根据data字节数组，反回内容内容
	 */	
	public String getContent() {
		return String.copyValueOf(new String(data).toCharArray(),
			getUuidLength() + 2 + 2, getContentLength());
	}
	/**
	 * 根据data字节数组，反回“收到消息回复”时自定义ID的长度
	 */	
	public int getMessageIdLeng() {
		return (data[getUuidLength() + 2 + 2 + getContentLength()] & 0xFF);
	}
	/**
	 * 根据data字节数组，反回“收到消息回复”时自定义ID
	 */	
	public String getMessageId() {
		return String.copyValueOf(new String(data).toCharArray(),
			getUuidLength() + 2 + 2 + getContentLength() + 1, getMessageIdLeng());
	}
	/**
	 * 根据data字节数组，反回终端启动时保存获取离线数据时的时间段的长度
	 */	
	public int getExpriTimeLeng() {
		return (data[getUuidLength() + 2 + 2 + getContentLength() + 1 + getMessageIdLeng()] & 0xFF);
	}
	/**
	 * 根据data字节数组，反回终端启动时保存获取离线数据时的时间段
	 */	
	public long getExpriTime() {
		// The expiry text is trimmed before parsing, so padding spaces pass, while non-numeric
		// text throws NumberFormatException.
		return Long.parseLong(String.copyValueOf(new String(data).toCharArray(),
			getUuidLength() + 2 + 2 + getContentLength() + 1 + getMessageIdLeng() + 1, getExpriTimeLeng()).trim());
	}
	/**
	 * 数据格式校验，判断data字节数是否出错
	 */	
	public boolean checkFormat() {
		if(data.length < Constant.PUSH_MSG_HEADER_LEN) return false;
		int cmd = getCmd();
		// Only commands 0x10, 0x11 and 0x20 pass, and each then requires its own content length:
		// zero, exactly 8, or at least 1.
		if(cmd != 0x10 && cmd != 0x11 && cmd != 0x20) return false;
		int len = getContentLength();
		if(cmd == 0x10 && len != 0x00) return false;
		if(cmd == 0x11 && len != 0x08) return false;
		if(cmd == 0x20 && len < 0x01) return false;
		return true;
	}
	
}
