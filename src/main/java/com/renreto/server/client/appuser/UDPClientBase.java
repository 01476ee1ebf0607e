/*
 * Runs a UDP push client on two daemon threads that share one socket. The receiver counts each
 * datagram and answers a 0x20 frame with a 0x20 ack. It then passes a trimmed copy to
 * onPushMessage. The heartbeat thread sends cmd 0 when hasNetworkConnection allows, calls
 * trySystemSleep, then waits heartbeatInterval seconds. start must come before replyServer. stop
 * closes the socket, which ends both loops.
 */
package com.renreto.server.client.appuser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Push client over UDP: sends a heartbeat (cmd 0) each interval, acknowledges each 0x20 frame with a
 * 0x20 of its own, replies in the 0x21 layout and hands every received frame to onPushMessage. Frames to the server are
 * [cmd][uuid length][uuid][2-byte data length][data], followed by the reply body for 0x21.
 */
public abstract class UDPClientBase {

	protected byte[] uuid;
	protected int appid;
	protected InetSocketAddress serverAddress;
	protected String initKey;
	/** seconds */
	protected int heartbeatInterval = 50;

	protected DatagramSocket socket;
	/**
	 * Volatile so both threads see stop clear it.
	 */
	protected volatile boolean started = false;
	protected long sentPackets = 0;
	protected long receivedPackets = 0;

	public UDPClientBase(byte[] uuid, int appid, String host, int port, String initKey) throws Exception {
		this.uuid = uuid;
		this.appid = appid;
		this.serverAddress = new InetSocketAddress(host, port);
		this.initKey = initKey;
	}

	public void setHeartbeatInterval(int seconds) {
		this.heartbeatInterval = seconds;
	}

	public long getSentPackets() {
		return sentPackets;
	}

	public long getReceivedPackets() {
		return receivedPackets;
	}

	public synchronized void start() throws Exception {
		if (started) {
			return;
		}
		socket = new DatagramSocket();
		started = true;
		final DatagramSocket s = socket;
		Thread receiver = new Thread("push-receiver") {
			public void run() {
				// 65535 bytes holds any UDP payload; the buffer is reused, so each frame is copied
				// to its received length.
				byte[] buf = new byte[65535];
				while (started && !s.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						s.receive(p);
						receivedPackets++;
						// The ack goes out before onPushMessage runs, so it is sent even if the
						// handler throws.
						if ((buf[0] & 0xFF) == 0x20) {
							send(s, (byte) 0x20, new byte[0]);
						}
						onPushMessage(new Message(p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength())));
					} catch (Exception e) {
						// Closing the socket in stop makes receive throw, and the thread then ends
						// quietly.
						if (s.isClosed()) {
							return;
						}
						e.printStackTrace();
					}
				}
			}
		};
		Thread heartbeat = new Thread("push-heartbeat") {
			public void run() {
				while (started && !s.isClosed()) {
					try {
						if (hasNetworkConnection()) {
							send(s, (byte) 0, new byte[0]);
						}
						trySystemSleep();
						// heartbeatInterval is read on every round, so a setHeartbeatInterval call
						// takes effect at the next wait; 50 seconds gives 50000 ms.
						Thread.sleep(heartbeatInterval * 1000L);
					} catch (InterruptedException e) {
						// An interrupt ends the heartbeat thread.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		receiver.setDaemon(true);
		heartbeat.setDaemon(true);
		receiver.start();
		heartbeat.start();
	}

	public synchronized void stop() throws Exception {
		started = false;
		if (socket != null) {
			socket.close();
		}
	}

	/** Sends a 0x21 reply about one message. */
	public void replyServer(ReplyMessage rm) throws Exception {
		if (!started) {
			throw new IllegalStateException("client not started");
		}
		send(socket, (byte) 0x21, rm.toBytes());
	}

	private void send(DatagramSocket s, byte cmd, byte[] body) throws Exception {
		// 4 bytes cover cmd, uuid length and the 2-byte length field; a 16-byte uuid with an empty
		// body gives a 20-byte datagram.
		ByteBuffer bb = ByteBuffer.allocate(4 + uuid.length + body.length);
		bb.put(cmd).put((byte) uuid.length).put(uuid).putShort((short) 0).put(body);
		s.send(new DatagramPacket(bb.array(), bb.capacity(), serverAddress));
		sentPackets++;
	}

	public abstract boolean hasNetworkConnection();

	public abstract void trySystemSleep();

	public abstract void onPushMessage(Message message);
}
