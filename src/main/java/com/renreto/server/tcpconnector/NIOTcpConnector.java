/*
 * Serves TCP clients from one selector thread. Each round first runs queued events, then blocks in
 * select. It accepts new channels in non-blocking mode, registered for reads with a MessengerTask
 * attached. Every other ready key runs its attached task. Other threads change keys only through
 * addEvent, and its wakeup makes a blocked select return so the event runs next round.
 */
package com.renreto.server.tcpconnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Accepts TCP clients and runs each one's MessengerTask from the selector loop; changes to keys
 * come in as events run by that loop.
 */
public class NIOTcpConnector implements Runnable {

	private Selector selector;
	private ServerSocketChannel server;
	private ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();

	public NIOTcpConnector(int port) throws IOException {
		selector = Selector.open();
		server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(port));
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
	}

	public void addEvent(Runnable event) {
		events.add(event);
		selector.wakeup();
	}

	public void cancelKey(SelectionKey key) {
		key.cancel();
		try {
			key.channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (selector.isOpen()) {
			try {
				Runnable event;
				while ((event = events.poll()) != null) {
					event.run();
				}
				selector.select();
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// Removed by hand because the selector never clears its selected set;
					// otherwise the key would repeat next round.
					it.remove();
					if (!key.isValid()) {
						continue;
					}
					if (key.isAcceptable()) {
						SocketChannel channel = server.accept();
						// accept can return null when the pending connection is already gone.
						if (channel != null) {
							channel.configureBlocking(false);
							MessengerTask task = new MessengerTask(this, channel);
							// The task gets its key only after register creates it.
							task.setKey(channel.register(selector, SelectionKey.OP_READ, task));
						}
					} else {
						((MessengerTask) key.attachment()).run();
					}
				}
			} catch (Exception e) {
				// An exception drops the keys left in this round, but the loop continues.
				e.printStackTrace();
			}
		}
	}
}
