package com.renreto.server;

import com.renreto.util.JedisUtil;
import com.renreto.util.SerializeUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Pops "push_sender_queue" and sends each ServerMessage to its client's address (none for a TCP client).
 */
public class UDPSender implements Runnable {

	private DatagramSocket socket;

	public UDPSender(DatagramSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				byte[] data = JedisUtil.lpoop(PushMessageQueue.PUSH_SENDER_QUEUE.getBytes());
				if (data == null) {
					Thread.sleep(200);
					continue;
				}
				ServerMessage sm = (ServerMessage) SerializeUtil.unserialize(data);
				if (sm.getSocketAddress() == null) { // a TCP client: it gets the push on its next heartbeat
					continue;
				}
				socket.send(new DatagramPacket(sm.getData(), sm.getData().length, sm.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}
}
