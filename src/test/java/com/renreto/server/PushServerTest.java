/*
 * Exercises the push server's UDP receiver and sender, TCP connector, dispatch
 * (PushMessageQueue.main), success and user-map workers, and ClientMessage parsing, against live
 * Redis, SQL tables and MongoDB. Tests build raw frames with frame() and reply() and seed client
 * state through NodeStatus, either with putState or a real heartbeat. waitFor polls for effects
 * that happen on other threads. The static helpers insertTask, addUser, sql and deleteTask are
 * also called from OnlineServiceTest. Every uuid registered and socket opened is recorded and
 * released in cleanUp.
 */
package com.renreto.server;

import static org.junit.Assert.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.renreto.server.tcpconnector.NIOTcpConnector;
import com.renreto.server.threadpool.PushSuccessThread;
import com.renreto.server.threadpool.PushUserMapThread;
import com.renreto.test.JedisTest;
import com.renreto.util.AES;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.JedisUtil;
import com.renreto.util.MD5Util;
import com.renreto.util.MongoDao;
import com.renreto.util.PropertyUtil;
import com.renreto.util.jdbc.JdbcUtil;
import com.renreto.util.jdbc.SQLParam;
import com.renreto.util.jdbc.SQLParamType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The push server's jobs against Redis, MariaDB and the MongoDB stand-in; every key and row is this test's own. */
public class PushServerTest {

	private static final String APP = "srvtestapp";
	private static final String SECRET = "srvtestsecret";
	/**
	 * The MongoDB collection where the dispatch records users it could not reach.
	 */
	private static final String FAILD = "push_faild_mongo_table";
	private static final JdbcUtil jdbc = new JdbcUtil();
	private static final MongoDao mongo = MongoDao.newInstance("push_db");
	private final List<String> uuids = new ArrayList<String>();
	/**
	 * Closed in cleanUp in the order they were opened.
	 */
	private final List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();

	@After
	public void cleanUp() throws Exception {
		for (AutoCloseable c : closeables) {
			c.close();
		}
		for (String uuid : uuids) {
			JedisUtil.removeMapKey(PushMessageQueue.nodeStatKeys, uuid);
		}
	}

	private static byte[] frame(int cmd, String uuid, byte[] tail) {
		// The short after the uuid is always 0, with tail placed after it. frame(0,
		// "990006-srvtestapp", empty) is 4 + 17 = 21 bytes.
		ByteBuffer bb = ByteBuffer.allocate(4 + uuid.length() + tail.length);
		bb.put((byte) cmd).put((byte) uuid.length()).put(uuid.getBytes()).putShort((short) 0).put(tail);
		return bb.array();
	}

	private static byte[] reply(String id, int opened, int deleted, String version, String md5) {
		// reply("93001", 0, 0, "1.0", "x") is 5 + 5 + 3 + 1 = 14 bytes. Each string gets a
		// one-byte length prefix, and opened and deleted take one byte each.
		ByteBuffer bb = ByteBuffer.allocate(5 + id.length() + version.length() + md5.length());
		bb.put((byte) id.length()).put(id.getBytes()).put((byte) opened).put((byte) deleted);
		bb.put((byte) version.length()).put(version.getBytes()).put((byte) md5.length()).put(md5.getBytes());
		return bb.array();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms; the "timed out" failure fires only on a check made after the
		// 20-second deadline.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private ClientStatMachineBean bean(String uuid) {
		ClientStatMachine csm = NodeStatus.getInstance().getClientStat(uuid);
		// Null when NodeStatus holds no state for the uuid.
		return csm == null ? null : csm.getClientBean();
	}

	/** Stores a client state whose last heartbeat is long past, or with a pending push. */
	private void putState(String uuid, long lastTick, String pending) {
		// Registered for cleanUp before anything is stored, so a failing test still removes it.
		uuids.add(uuid);
		ClientStatMachineBean b = new ClientStatMachineBean();
		b.setUuid(uuid);
		// A lastTick of 1 counts as offline, which the dispatch tests rely on to route users into
		// FAILD.
		b.setLastTick(lastTick);
		if (pending != null) {
			b.setMessage0x20(pending.getBytes());
			b.setMessage0x20Len(pending.length());
			// The pending push expires a minute from now.
			b.setExprieTime(System.currentTimeMillis() + 60000);
		}
		NodeStatus.getInstance().putClientStat(uuid, new ClientStatMachine(b));
	}

	private DatagramSocket udpServer() throws Exception {
		// Port 0 on loopback picks a free port; the receiver and sender threads share this socket.
		DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		closeables.add(server);
		new Thread(new UDPReceiver(server)).start();
		new Thread(new UDPSender(server)).start();
		return server;
	}

	private DatagramSocket udpClient() throws Exception {
		DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(20000);
		closeables.add(client);
		return client;
	}

	private static void send(DatagramSocket client, DatagramSocket server, byte[] data) throws Exception {
		client.send(new DatagramPacket(data, data.length, server.getLocalSocketAddress()));
	}

	public static void sql(String sql, Object... values) throws Exception {
		List<SQLParam> params = new ArrayList<SQLParam>();
		for (Object v : values) {
			// Dates bind as TIMESTAMP, Strings as STRING, and anything else as LONG, so int and
			// long values bind alike.
			params.add(v instanceof Date ? new SQLParam(SQLParamType.TIMESTAMP, v)
					: new SQLParam(v instanceof String ? SQLParamType.STRING : SQLParamType.LONG, v));
		}
		jdbc.executeSql(sql, params);
	}

	/** A due task of activity = task id for group = task id, with its app's secret. */
	public static void insertTask(long task) throws Exception {
		// Leftovers from an earlier run are removed first, so the inserts start from a known
		// state.
		deleteTask(task);
		long now = System.currentTimeMillis();
		sql("insert into DP_APP_INFO (APP_KEY, DEV_CERTIFICATE_PASSWORD) values (?, ?)", APP, SECRET);
		// NAME "title" and CONTENT "desc" are the texts OnlineServiceTest reads from the
		// notification.
		sql("insert into DP_ACT_ACTIVITY (ID, REQUEST_URL, TYPE, APP_KEY, CONTENT, NAME, URL, STATUS) values (?, ?, 0, ?, ?, ?, ?, 0)",
				task, "http://127.0.0.1:1", APP, "desc", "title", "http://127.0.0.1:1/href");
		// The task window runs an hour either side of now, so it is due, and the Redis TTL check
		// relies on the one-hour end.
		sql("insert into DP_ACT_TASK (ID, ACTIVITY_ID, GROUP_ID, BEGIN_TIME, END_TIME, STATUS) values (?, ?, ?, ?, ?, 0)",
				task, task, task, new Date(now - 3600000), new Date(now + 3600000));
	}

	public static void addUser(long task, String imei) throws Exception {
		sql("insert into DP_ACT_USER_GROUP (USER_KEY, ACT_GROUP_ID, STATUS) values (?, ?, 0)", imei, task);
	}

	public static void deleteTask(long task) throws Exception {
		sql("delete from DP_APP_INFO where APP_KEY = ?", APP);
		sql("delete from DP_ACT_ACTIVITY where ID = ?", task);
		sql("delete from DP_ACT_TASK where ID = ?", task);
		sql("delete from DP_ACT_USER_GROUP where ACT_GROUP_ID = ?", task);
		mongo.removeObject(FAILD, new BasicDBObject("taskid", (int) task));
		mongo.removeObject("message_handler_log_" + task, new BasicDBObject());
		// Keys are given a one-second expiry rather than deleted, so they vanish shortly after.
		for (String key : new String[] { "sys_" + APP, "push_message_incr_" + task, "mess_content_" + task, "pust_success_temp_" + task }) {
			JedisUtil.expire(key, 1);
		}
	}

	private int status(long task) throws Exception {
		List<SQLParam> params = new ArrayList<SQLParam>();
		params.add(new SQLParam(SQLParamType.LONG, task));
		// After a dispatch the task's STATUS is expected to be 1.
		return jdbc.uniqueResult("select STATUS from DP_ACT_TASK where ID = ?", params).intValue();
	}

	@Test
	public void heartbeatThenReplyKeepStateAndLogTheReply() throws Exception {
		DatagramSocket server = udpServer();
		DatagramSocket client = udpClient();
		String uuid = "990000000000001-" + APP;
		String stranger = "990000000000002-" + APP;
		uuids.add(uuid);
		uuids.add(stranger);
		// a reply from a client that never sent a heartbeat keeps no state
		send(client, server, frame(0x21, stranger, reply("93001", 0, 0, "1.0", "x")));
		send(client, server, frame(0, uuid, new byte[0]));
		waitFor(() -> bean(uuid) != null);
		assertNull(bean(stranger));
		ClientStatMachineBean first = bean(uuid);
		// The first heartbeat records the sender's address, sets first and last tick equal, and
		// takes the app key from the uuid after "-".
		assertEquals(client.getLocalSocketAddress(), first.getLastAddr());
		assertEquals(first.getFristTick(), first.getLastTick());
		assertEquals(APP, first.getAppKey());

		// The pause keeps the reply's tick strictly later than the first heartbeat's.
		Thread.sleep(20);
		send(client, server, frame(0x21, uuid, reply("93001", 1, 0, "2.5", "abc")));
		waitFor(() -> mongo.count("message_handler_log_93001") > 0);
		// The log is read and then removed before the asserts, so a failed assert leaves no stray
		// collection.
		DBObject log = mongo.queryObject("message_handler_log_93001", new BasicDBObject()).get(0);
		mongo.removeObject("message_handler_log_93001", new BasicDBObject());
		// mac is the uuid part before "-", and tickAddress is "ip:port" of the sending socket.
		assertEquals("990000000000001", log.get("mac"));
		assertEquals(APP, log.get("appKey"));
		assertEquals(1, log.get("opened"));
		assertEquals(0, log.get("deleted"));
		assertEquals("2.5", log.get("appVersion"));
		assertEquals("127.0.0.1:" + client.getLocalPort(), log.get("tickAddress"));
		waitFor(() -> bean(uuid).getLastTick() > first.getLastTick());
		// A reply refreshes lastTick but leaves the first tick alone.
		assertEquals(first.getFristTick(), bean(uuid).getFristTick());
	}

	@Test
	public void dispatchSendsToOnlineClientRecordsOfflineOneAndClearsTheAcknowledgedPush() throws Exception {
		long task = 93002;
		insertTask(task);
		addUser(task, "990000000000003");
		addUser(task, "990000000000004");
		DatagramSocket server = udpServer();
		DatagramSocket client = udpClient();
		String online = "990000000000003-" + APP;
		uuids.add(online);
		// This user's stale state makes it offline, so it lands in FAILD with type 1.
		putState("990000000000004-" + APP, 1, null);
		send(client, server, frame(0, online, new byte[0]));
		waitFor(() -> bean(online) != null);
		try {
			PushMessageQueue.main(new String[0]);

			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			client.receive(packet);
			ByteBuffer bb = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			assertEquals(0x20, bb.get());
			// The length is a big-endian short at offset 1 and the content starts at offset 3.
			String content = new String(packet.getData(), 3, bb.getShort());
			String url = AES.decrypt(SECRET, content, MD5Util.parseStrToMd5L16(PropertyUtil.getProperty("AES_KEY_VIPAPA")));
			// The URL is the activity's REQUEST_URL plus type, aid set to the activity id, and
			// taskid.
			assertEquals("http://127.0.0.1:1/activity?type=0&aid=93002&taskid=93002", url);
			// The sent content is also kept on the client's state until acknowledged.
			assertEquals(content, new String(bean(online).getMessage0x20()));

			List<DBObject> failed = mongo.queryObject(FAILD, new BasicDBObject("taskid", (int) task));
			assertEquals(1, failed.size());
			assertEquals("990000000000004", failed.get(0).get("userKey"));
			assertEquals(1, failed.get(0).get("type"));
			assertEquals(1, status(task));
			try (Jedis redis = new Jedis(PropertyUtil.getProperty("REDIS_HOST"), PropertyUtil.getPropertyInt("REDIS_PORT"))) {
				long ttl = redis.ttl("mess_content_" + task); // the task ends in an hour
				// mess_content_<task> lives about as long as the task's remaining hour, plus at
				// most REDIS_EXPIRE_AID_TIME seconds.
				assertTrue("ttl " + ttl, ttl > 3500 && ttl <= 3600 + PropertyUtil.getPropertyInt("REDIS_EXPIRE_AID_TIME"));
			}

			// the client acknowledges the push; the success worker clears it and logs it
			long before = bean(online).getLastTick();
			// An empty 0x20 frame from the client is its acknowledgement; it lands in push_success
			// and refreshes lastTick.
			send(client, server, frame(0x20, online, new byte[0]));
			waitFor(() -> JedisUtil.llen("push_success") > 0 && bean(online).getLastTick() > before);
			new PushSuccessThread(null, JedisPoolUtils.getInstance(), mongo).run();
			// The success worker clears the pending push and its length, then logs received 1.
			assertNull(bean(online).getMessage0x20());
			assertEquals(0, bean(online).getMessage0x20Len());
			DBObject log = mongo.queryObject("message_handler_log_" + task, new BasicDBObject()).get(0);
			assertEquals("990000000000003", log.get("mac"));
			assertEquals(1, log.get("received"));
		} finally {
			deleteTask(task);
		}
	}

	@Test
	public void replyFieldsAfterNonAsciiDataAreReadAtTheirByteOffsets() throws Exception {
		// Under a multi-byte default charset such as UTF-8, these 3 chars encode to more bytes, so
		// fields after them must be found by byte offset.
		byte[] body = "\u00e9t\u00e9".getBytes();
		byte[] tail = reply("93005", 1, 0, "2.5", "abc");
		ByteBuffer bb = ByteBuffer.allocate(8 + body.length + tail.length);
		// The header is 8 bytes: command, uuid length 4, "abcd", and the two-byte body length.
		bb.put((byte) 0x21).put((byte) 4).put("abcd".getBytes()).putShort((short) body.length).put(body).put(tail);
		ClientMessage cm = new ClientMessage(null, bb.array());
		assertTrue(cm.checkFormat());
		assertEquals(Arrays.asList("abcd", "93005", "2.5", "abc"), Arrays.asList(cm.getUuidHexString(), cm.getMessageId(), cm.getAppVersion(), cm.getMd5()));
	}

	@Test
	public void groupPastOneHundredUsersIsPagedByTheWorkers() throws Exception {
		long task = 93003;
		insertTask(task);
		for (int i = 0; i < 130; i++) {
			// The IMEIs are 15 digits, "991000000001000" to "991000000001129", each with stale
			// state so all count as offline.
			String imei = "99100000000" + (1000 + i);
			addUser(task, imei);
			putState(imei + "-" + APP, 1, null);
		}
		try {
			PushMessageQueue.main(new String[0]);
			BasicDBObject mine = new BasicDBObject("taskid", (int) task);
			waitFor(() -> mongo.count(FAILD, mine) >= 130);
			Thread.sleep(500);
			// After a further 500 ms the count is still exactly 130, showing no user is recorded
			// twice across pages.
			assertEquals(130, mongo.count(FAILD, mine));
			assertEquals(1, status(task));
		} finally {
			deleteTask(task);
		}
	}

	@Test
	public void userMapWorkerCopiesClientStateToMongo() throws Exception {
		putState("990000000000005-" + APP, 1234, null);
		BasicDBObject mine = new BasicDBObject("mac", "990000000000005");
		// Any document left for this mac is removed first, so the count starts at zero.
		mongo.removeObject(PushUserMapThread.PUSH_USER_MAP_KEY, mine);
		Thread worker = new Thread(new PushUserMapThread());
		// Daemon, so the endless worker does not keep the JVM alive.
		worker.setDaemon(true);
		worker.start();
		waitFor(() -> mongo.count(PushUserMapThread.PUSH_USER_MAP_KEY, mine) > 0);
		assertEquals(APP, mongo.queryObject(PushUserMapThread.PUSH_USER_MAP_KEY, mine).get(0).get("appKey"));
		// Five and a half seconds spans the worker's next round.
		Thread.sleep(5500); // the worker's next round keeps one document per client
		assertEquals(1, mongo.count(PushUserMapThread.PUSH_USER_MAP_KEY, mine));
		JedisUtil.removeMapKey(PushMessageQueue.nodeStatKeys, "990000000000005-" + APP);
		mongo.removeObject(PushUserMapThread.PUSH_USER_MAP_KEY, mine);
	}

	@Test
	public void tcpClientGetsItsDispatchOnTheNextHeartbeatAndTheSenderLeavesItUnsent() throws Exception {
		long task = 93004;
		String uuid = "990006-" + APP; // a TCP frame's head is 21 bytes: its uuid has 17
		uuids.add(uuid);
		insertTask(task);
		addUser(task, "990006");
		int port;
		// Binding port 0 and closing the socket yields a free port for the connector.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		NIOTcpConnector connector = new NIOTcpConnector(port);
		Thread loop = new Thread(connector);
		loop.setDaemon(true);
		loop.start();
		// The UDP sender must run for the stderr check below to mean anything.
		udpServer();
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// stderr is captured to check later that no "unsupported address type" error was printed.
		System.setErr(new PrintStream(errors, true));
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			socket.setSoTimeout(20000);
			byte[] heartbeat = frame(0, uuid, new byte[0]);
			assertEquals(21, heartbeat.length);
			// three frames in one write are read as three requests
			String[] others = { "990008-" + APP, "990009-" + APP };
			uuids.addAll(Arrays.asList(others));
			// 63 bytes hold exactly three 21-byte heartbeats, with the target uuid last.
			ByteBuffer frames = ByteBuffer.allocate(63).put(frame(0, others[0], new byte[0])).put(frame(0, others[1], new byte[0]));
			socket.getOutputStream().write(frames.put(heartbeat).array());
			waitFor(() -> bean(uuid) != null);
			PushMessageQueue.main(new String[0]);
			// An empty sender queue means the sender has taken the dispatch without sending it to
			// the TCP client.
			waitFor(() -> JedisUtil.llen(PushMessageQueue.PUSH_SENDER_QUEUE) == 0);

			// The next heartbeat on the socket gets the pending push in reply: 0x20, a short
			// length, then the content.
			socket.getOutputStream().write(heartbeat);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals(0x20, in.readByte());
			byte[] content = new byte[in.readShort()];
			in.readFully(content);
			assertArrayEquals(bean(uuid).getMessage0x20(), content);
		} finally {
			// stderr is restored before cleanup, so later output is not captured.
			System.setErr(err);
			deleteTask(task);
		}
		assertFalse(errors.toString(), errors.toString().contains("unsupported address type"));
	}

	@Test
	public void jedisTestPrintsTheStoredState() throws Exception {
		// JedisTest reads the state under this uuid; putState also registers it for cleanUp.
		String uuid = "358150046142346-com.ly.ddpush";
		putState(uuid, 4321, "pending");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			JedisTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// JedisTest prints a rule line, lastTick, the pending length (7 for "pending"), and the
		// pending text, one per line.
		assertEquals(Arrays.asList("===============", "4321", "7", "pending"), Arrays.asList(buf.toString().trim().split("\\R")));
	}
}
