/*
 * Reads one server frame: byte 0 unsigned is the command, bytes 1 and 2 are the content length,
 * and getContent decodes that many UTF-8 bytes, or returns null if the frame is shorter.
 */
package com.renreto.server.client.appuser;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * One frame from the push server: [cmd][2-byte content length][content].
 */
public class Message {

	protected SocketAddress address;
	protected byte[] data;

	public Message(SocketAddress address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getCmd() {
		return data[0] & 0xFF;
	}

	public int getContentLength() {
		// getChar reads the two bytes big-endian and unsigned, so lengths run from 0 to 65535.
		return ByteBuffer.wrap(data, 1, 2).getChar();
	}

	public String getContent() {
		if (data.length < 3 + getContentLength()) {
			return null;
		}
		try {
			return new String(data, 3, getContentLength(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
