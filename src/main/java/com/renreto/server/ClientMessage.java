/*
 * Wraps one received datagram and its sender address, and reads typed fields from its bytes: a
 * command byte, a length-prefixed uuid, a two-byte data length and data block, a length-prefixed
 * message id, opened and deleted flags, then length-prefixed app version and md5 strings. Each
 * getter works out its offset again from the earlier length fields, so reading past the end of a
 * short buffer throws, and checkFormat checks those bounds first.
 */
package com.renreto.server;

import java.net.SocketAddress;

/**
 * Class which handles clients data
 */
public final class ClientMessage {

	protected SocketAddress address;
	protected byte[] data;

	public ClientMessage(SocketAddress address, byte[] data) throws Exception {
		this.address = address;
		this.data = data;
	}

	/**
	 * Sets the byte[] data of this ClientMessage.
	 * 
	 * @param data
	 *            the byte[] to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * get the data of this ClientMesagge
	 * 
	 * @return Returns the data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return Returns the adress.
	 */
	public SocketAddress getSocketAddress() {
		return address;
	}

	public void setSocketAddress(SocketAddress addr) {
		this.address = addr;
	}

	public int getCmd() {
		// Masking with 0xFF turns the signed byte into 0..255, so a command byte of 0xFF reads as
		// 255 and matches the 0xFF case in checkFormat.
		return data[0]&0x00FF;
	}
	
	
	
	public int getUuidLength(){
		return data[1]&0x00FF;
	}
	
	/**
	 * Each text field is decoded (default charset) from its own bytes, at its byte offset.
	 */
	public String getUuidHexString(){
		
		return new String(this.data,2,this.getUuidLength());
	}
	
	/**
	 * 返回数据内容长度
	 * 
	 * @return
	 */
	public int getDataLength() {
		// Reads the two bytes right after the uuid as a big-endian unsigned 16-bit value; with a
		// uuid length of 3 those are bytes 5 and 6, and bytes 0x01 0x02 give 258.
		return java.nio.ByteBuffer.wrap(this.data,2+this.getUuidLength(),2).getChar();
	}

	


	
	
	/**
	 * 获取消息id长度
	 * 
	 * @return
	 */
	public int getMessageIdLeng() {
		
		return this.data[2+this.getUuidLength()+2+this.getDataLength()]&0x00FF;

	}
	
	/**
	 * 
	 * @return 返回消息id
	 */
	public String getMessageId(){
		return new String(this.data,2+this.getUuidLength()+2+this.getDataLength()+1,this.getMessageIdLeng());
	}
	
	
	/**
	 * 
	 * @return 返回消息是否已读
	 */
	public int getOpened(){
		return this.data[2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()]&0x00FF;
	}
	
	
	/**
	 * 
	 * @return 返回消息是否删除
	 */
	public int getDeleted(){
		return this.data[2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()+1]&0x00FF;
	}
	
	
	
	/**
	 * 
	 * @return 返回app版本号长度
	 */
	public int getAppVersionLeng(){
		return this.data[2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()+1+1]&0x00FF;
	}
	
	
	
	/**
	 * 
	 * @return 返回app版本号
	 */
	public String getAppVersion(){
		// The +3 steps over the opened flag, the deleted flag and the version length byte, which
		// sit in that order after the message id.
		return new String(this.data,2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()+3,this.getAppVersionLeng());
	}
	
	
	
	
	/**
	 * 
	 * @return 返回md5长度
	 */
	public int getMd5Leng(){
		return this.data[2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()+3+this.getAppVersionLeng()]&0x00FF;
	}
	
	/**
	 * 
	 * @return 返回md5值
	 */
	public String getMd5(){
		return new String(this.data,2+this.getUuidLength()+2+this.getDataLength()+1+this.getMessageIdLeng()+3+this.getAppVersionLeng()+1,this.getMd5Leng());
	}
	
	/**
	 * 消息格式检查
	 * 
	 * @return
	 */
	public boolean checkFormat() {
		boolean result = false;
		if (null != this.data && this.hasCompleteHeader()) {
			int cmd = this.getCmd();

			if (cmd == 0 || cmd == 0x10 || cmd == 0x11 || cmd == 0x20 || cmd == 0xFF || cmd == 0x21) {
				int length = this.getDataLength();
				// Each clause sets a data length rule for one command: 0, 0x10 and 0x20 need 0,
				// 0x11 needs 8, 0x21 needs every later field to fit inside the buffer, and 0xFF
				// takes any length.
				if ((cmd != 0 || length == 0)
						&& (cmd != 0x10 || length == 0)
						&& (cmd != 0x11 || length == 8) && (cmd != 0x20 || length == 0) && (cmd != 0x21 || (hasCompleteBody() && getMd5()!=null))) {
					result = true;
				}
				
			}
		}

		return result;
	}

	private boolean hasCompleteHeader() {
		if (this.data.length < 2) {
			return false;
		}
		// The uuid and the two data length bytes must fit, so a uuid length of 5 needs at least 9
		// bytes.
		int uuidEnd = 2 + this.getUuidLength();
		return uuidEnd + 2 <= this.data.length;
	}

	private boolean hasCompleteBody() {
		int pos = 2 + this.getUuidLength() + 2 + this.getDataLength();
		if (pos >= this.data.length) {
			return false;
		}
		int idEnd = pos + 1 + this.getMessageIdLeng();
		// idEnd + 2 is the app version length byte after the opened and deleted flags, so it must
		// be a valid index.
		if (idEnd + 2 >= this.data.length) {
			return false;
		}
		int versionEnd = idEnd + 3 + this.getAppVersionLeng();
		if (versionEnd >= this.data.length) {
			return false;
		}
		return versionEnd + 1 + this.getMd5Leng() <= this.data.length;
	}

	
}
