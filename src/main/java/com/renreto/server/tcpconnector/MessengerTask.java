/*
 * Serves one TCP client over NIO, using a single byte buffer that alternates between reading a
 * request and writing a reply. The selector side calls run on readiness events; run either reads
 * until a full header-plus-body frame is present, writes out the current reply, or loads the next
 * queued ServerMessage. Complete requests go through the client's ClientStatMachine, and its
 * replies come back through pushInstanceMessage into pendingEvents. Interest-op changes and key
 * cancellation are not done directly but queued on the listener with addEvent. run and
 * pushInstanceMessage synchronize on this task, so they never touch the buffer or queue at the
 * same time.
 */
package com.renreto.server.tcpconnector;

import com.renreto.server.ClientMessage;
import com.renreto.server.ClientStatMachine;
import com.renreto.server.Constant;
import com.renreto.server.NodeStatus;
import com.renreto.server.ServerMessage;
import com.renreto.util.PropertyUtil;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;

public class MessengerTask implements Runnable
{

	private NIOTcpConnector listener;

	private SocketChannel channel;

	private SelectionKey key;

	private boolean isCancel = false;

	private byte[] bufferArray;
	private ByteBuffer buffer;
	private boolean writePending = false;

	private LinkedList<ServerMessage> pendingEvents = null;

	private long lastActive;

	public MessengerTask(NIOTcpConnector listener, SocketChannel channel)
	{
		this.listener = listener;
		this.channel = channel;
		// Sized for the largest configured body plus 5 bytes; an outgoing message longer than this
		// makes buffer.put throw, which run turns into a key cancel.
		bufferArray = new byte[PropertyUtil.getPropertyInt("PUSH_MSG_MAX_CONTENT_LEN") + 5];
		buffer = ByteBuffer.wrap(bufferArray);

		// Reading starts with the limit at the header length, so the first reads stop once a whole
		// header is in and its length field can be parsed.
		buffer.limit(Constant.CLIENT_MESSAGE_MIN_LENGTH);

		lastActive = System.currentTimeMillis();
	}

	public void setKey(SelectionKey key) {
		this.key = key;
	}

	/**
	 * isCancel makes the cancel happen at most once, and once it is set, run and
	 * pushInstanceMessage do nothing.
	 */
	private void cancelKey(final SelectionKey key)
	{
		if (isCancel == false) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					listener.cancelKey(key);
				}
			};
			this.listener.addEvent(r);
			isCancel = true;
		}
	}

	private void registerForWrite(final SelectionKey key, final boolean needWrite)
	{
		// A change is queued only when it is needed: wanting write while OP_WRITE is off, or not
		// wanting it while it is on. The selector is woken so a blocked select returns and the
		// queued change can be applied.
		if (key != null && key.isValid() &&
				(needWrite ? (key.interestOps() & SelectionKey.OP_WRITE) <= 0
						: (key.interestOps() & SelectionKey.OP_WRITE) != 0)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (key != null && key.isValid()) {
						key.selector().wakeup();
						if (needWrite) {
							key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
						} else {
							key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));
						}
					}
				}
			};
			this.listener.addEvent(r);
			try {
				key.selector().wakeup();

			} catch (Exception ex) {
				ex.printStackTrace();

			}

		}
	}

	@Override
	public synchronized void run()
	{
		try {

			if (this.listener == null || this.channel == null ||
				this.key == null || this.isCancel) {
				return;
			}

			// A new reply is only loaded when no write is in progress and position is 0, so a
			// half-read request is never overwritten by outgoing data.
			if ((this.writePending == false) &&
					(this.buffer.position() == 0) &&
					(this.pendingEvents != null)) {
				ServerMessage sm = pendingEvents.poll();
				if (sm == null) {
					// With nothing left to send, write interest is dropped so the selector stops
					// reporting writable and the channel goes back to reading.
					registerForWrite(key, false);

					if (this.key.isReadable()) {
						readReq();
					}
					return;
				}
				this.buffer.clear();
				this.buffer.put(sm.getData());
				this.buffer.flip();
				this.writePending = true;
				registerForWrite(this.key, true);
			} else if (this.writePending == false) {
				if (this.key.isReadable()) {
					readReq();
				}
			} else {
				writeRes();
			}
		} catch (Exception e) {
			cancelKey(this.key);
		} catch (Throwable e) {
			cancelKey(this.key);
		}
	}

	private void readReq() throws Exception
	{
		if (this.writePending) {
			return;
		}

		int len = this.channel.read(this.buffer);
		if (len < 0) {
			throw new Exception("end of stream");
		}

		if (calcWritePending()) {
			processReq();
			lastActive = System.currentTimeMillis();
		}
	}

	/**
	 * A call that finds no bytes remaining marks the end of a reply: the buffer is reset to
	 * header-only reading, so completion is seen on the call after the last write.
	 */
	private void writeRes() throws Exception
	{
		if (this.buffer.hasRemaining()) {
			this.channel.write(this.buffer);
		} else {
			this.buffer.clear();
			this.buffer.limit(Constant.CLIENT_MESSAGE_MIN_LENGTH);
			this.writePending = false;
		}
		lastActive = System.currentTimeMillis();
	}

	public long getLastActive() {
		return lastActive;
	}

	public boolean isWritePending() {
		return writePending;
	}

	/**
	 * On the read side, writePending means a full frame is in the buffer. Example with body length
	 * 5: once the header is read, the limit grows to header+5 and false is returned; a later read
	 * bringing position to header+5 returns true.
	 */
	private synchronized boolean calcWritePending() throws Exception
	{
		if (!writePending) {
			if (this.buffer.position() < Constant.CLIENT_MESSAGE_MIN_LENGTH) {
				writePending = false;
			} else {
				// The two bytes at index 19 are read as an unsigned big-endian value (getChar),
				// giving the body length.
				int bodyLen = ByteBuffer.wrap(bufferArray, 20 - 1, 2).getChar();
				if (bodyLen > 8) {
					throw new IllegalArgumentException("content length is " + bodyLen
							+ ", larger than the max of " + 8);
				} else if (bodyLen == 0) {
					// A zero-length body means the header alone is the whole request.
					writePending = true;
				} else {
					if (this.buffer.limit() != (Constant.CLIENT_MESSAGE_MIN_LENGTH + bodyLen)) {
						this.buffer.limit(Constant.CLIENT_MESSAGE_MIN_LENGTH + bodyLen);
					} else if (this.buffer.position() == (Constant.CLIENT_MESSAGE_MIN_LENGTH + bodyLen)) {
						writePending = true;
					}
				}
			}
		} else {
			if (this.buffer.hasRemaining()) {
				writePending = true;
			} else {
				writePending = false;
			}
		}

		return writePending;
	}

	/**
	 * The frame is copied out and the buffer reset before the message is handled, so replies
	 * queued during handling can reuse the buffer.
	 */
	private void processReq() throws Exception
	{
		byte[] data = new byte[this.buffer.limit()];
		System.arraycopy(bufferArray, 0, data, 0, this.buffer.limit());
		this.buffer.clear();
		this.buffer.limit(Constant.CLIENT_MESSAGE_MIN_LENGTH);
		writePending = false;

		ClientMessage cm = new ClientMessage(null, data);
		NodeStatus nodeStat = NodeStatus.getInstance();
		String uuid = cm.getUuidHexString();
		ClientStatMachine csm = nodeStat.getClientStat(uuid);
		// An unknown UUID gets a new state machine from this message; if none can be made, the
		// message is dropped.
		if (csm == null) {
			csm = ClientStatMachine.newByClientTick(cm);
			if (csm == null) {
				return;
			} else {
				nodeStat.putClientStat(uuid, csm);
			}
		}
		// The task is attached to the bean only while onClientMessage runs, so the handler can
		// reach this connection; it is detached again afterwards.
		csm.getClientBean().setMessengerTask(this);
		ArrayList<ServerMessage> smList = csm.onClientMessage(cm);
		csm.getClientBean().setMessengerTask(null);
		nodeStat.putClientStat(uuid, csm);
		if (smList != null && smList.size() != 0) {
			for (int i = 0; i < smList.size(); i++) {
				ServerMessage sm = smList.get(i);
				pushInstanceMessage(sm);
			}
		}

	}

	/**
	 * Messages that are null or empty, or that arrive when the channel is closed, unregistered or
	 * cancelled, are silently dropped. Otherwise the message is queued in FIFO order, and write
	 * interest is requested so run later picks it up.
	 */
	public synchronized void pushInstanceMessage(ServerMessage sm)
	{
		if (sm == null || sm.getData() == null || sm.getData().length == 0
				|| channel == null || !channel.isConnected() || !channel.isRegistered()
				|| isCancel) {
			return;
		}

		if (this.pendingEvents == null) {
			this.pendingEvents = new LinkedList<ServerMessage>();
		}
		this.pendingEvents.add(sm);

		if (key != null) {
			registerForWrite(key, true);
			key.selector().wakeup();
		}
	}

}
