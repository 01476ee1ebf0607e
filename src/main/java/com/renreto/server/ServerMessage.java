package com.renreto.server;

import java.io.Serializable;
import java.net.SocketAddress;

/**
 * A frame for one client and the address it goes to; queued serialized in "push_sender_queue".
 */
public final class ServerMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	protected SocketAddress address;
	protected byte[] data;

	public ServerMessage(SocketAddress address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public SocketAddress getSocketAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}
}
