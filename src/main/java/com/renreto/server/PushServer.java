package com.renreto.server;

import com.renreto.server.tcpconnector.NIOTcpConnector;
import com.renreto.server.threadpool.PushSuccessPoolThread;
import com.renreto.server.threadpool.PushUserMapThread;
import com.renreto.util.PropertyUtil;

import java.net.DatagramSocket;

/**
 * The push server's start: the UDP receiver and sender of client datagrams, the TCP connector,
 * the push-success and user-map workers.
 */
public class PushServer {

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(PropertyUtil.getPropertyInt("CLIENT_UDP_PORT"));
		new Thread(new UDPReceiver(socket), "udp-receiver").start();
		new Thread(new UDPSender(socket), "udp-sender").start();
		new Thread(new NIOTcpConnector(PropertyUtil.getPropertyInt("CLIENT_TCP_PORT")), "tcp-connector").start();
		new Thread(new PushSuccessPoolThread(), "push-success").start();
		new Thread(new PushUserMapThread(), "push-user-map").start();
		System.out.println("push server: udp " + socket.getLocalPort() + ", tcp " + PropertyUtil.getPropertyInt("CLIENT_TCP_PORT"));
	}
}
