/*
 * Runs one receive loop on the shared UDP socket. For each datagram it loads the sender's state by
 * uuid, or starts new state from a heartbeat. It passes the message to that state and saves the
 * state back to Redis. It then pushes each answer, serialized, onto the sender queue. The loop
 * ends when the socket is closed, and errors after closing are not printed.
 */
package com.renreto.server;

import com.renreto.util.JedisUtil;
import com.renreto.util.PropertyUtil;
import com.renreto.util.SerializeUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives client datagrams, keeps each client's state and queues the answers for UDPSender.
 */
public class UDPReceiver implements Runnable {

	private DatagramSocket socket;

	public UDPReceiver(DatagramSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		// Sized to the content limit plus a 5-byte header; receive silently truncates any longer
		// datagram to this length.
		byte[] buf = new byte[PropertyUtil.getPropertyInt("PUSH_MSG_MAX_CONTENT_LEN") + 5];
		NodeStatus nodeStat = NodeStatus.getInstance();
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// The bytes are copied because buf is reused by the next receive.
				ClientMessage cm = new ClientMessage(packet.getSocketAddress(), Arrays.copyOf(buf, packet.getLength()));
				String uuid = cm.getUuidHexString();
				ClientStatMachine csm = nodeStat.getClientStat(uuid);
				if (csm == null) {
					csm = ClientStatMachine.newByClientTick(cm);
					if (csm == null) {
						// An unknown client that sends anything but a valid heartbeat is dropped,
						// and no state is stored for it.
						continue;
					}
				}
				ArrayList<ServerMessage> smList = csm.onClientMessage(cm);
				// Saved even when onClientMessage returned null for a bad frame, so a known
				// client's state is rewritten unchanged.
				nodeStat.putClientStat(uuid, csm);
				if (smList != null) {
					for (ServerMessage sm : smList) {
						JedisUtil.lpush(PushMessageQueue.PUSH_SENDER_QUEUE.getBytes(), SerializeUtil.serialize(sm));
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}
}
