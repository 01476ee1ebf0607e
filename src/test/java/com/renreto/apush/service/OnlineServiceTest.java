/*
 * Runs the real OnlineService under Robolectric against two loopback peers. One is a UDP socket on
 * the app's SERVER_PORT, playing the server; the other is an in-process HttpServer, playing the
 * activity content host. setUp fakes the device (IMEI, phone-state permission, a top task) before
 * the service is created. The peer reads a heartbeat to learn the client's address and sends
 * encrypted 0x20 push frames back. The service then POSTs the decrypted URL and posts a
 * notification whose id is the task id, which tests poll for. Commands reach the service through
 * direct onStartCommand calls.
 */
package com.renreto.apush.service;

import static com.renreto.server.PushServerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ly.xqapp.R;
import com.mongodb.BasicDBObject;
import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.renreto.apush.utils.MyProperUtil;
import com.renreto.apush.utils.RequestDataManager;
import com.renreto.server.NodeStatus;
import com.renreto.server.PushMessageQueue;
import com.renreto.server.UDPReceiver;
import com.renreto.server.UDPSender;
import com.renreto.server.client.appuser.ReplyMessage;
import com.renreto.server.threadpool.PushSuccessThread;
import com.renreto.test.InitAppUitl;
import com.renreto.util.AES;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.JedisUtil;
import com.renreto.util.MD5Util;
import com.renreto.util.MongoDao;
import com.renreto.util.PropertyUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** OnlineService against a UDP peer in the server's place (the app's SERVER_PORT) and a content server, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
	/**
	 * The shadow TelephonyManager returns this IMEI. The client's uuid in every frame is the IMEI
	 * plus "-test", the app key.
	 */
	static final String IMEI = "864000000000001";
	static final String UUID = IMEI + "-test";
	// the secret the server keeps for app key "test" (sys_test), and its content key
	static final String SECRET = "abc", IV = MD5Util.parseStrToMd5L16(PropertyUtil.getProperty("AES_KEY_VIPAPA"));

	/**
	 * IV is the 16-character MD5 of the AES_KEY_VIPAPA property and is the third argument to every
	 * AES call here.
	 */
	Application app;
	DatagramSocket peer;
	HttpServer http;
	/**
	 * The handler appends "METHOD URI" for each request after closing the exchange, so tests poll
	 * this queue with a timeout.
	 */
	LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
	OnlineService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "com.ly.xqapp.MainActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The peer must hold the exact port the app reads from its properties, since that is where
		// the client sends; binding throws if the port is taken.
		int port = Integer.parseInt(MyProperUtil.getProperties(app).getProperty("SERVER_PORT"));
		peer = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		// A missing datagram becomes a SocketTimeoutException after ten seconds instead of a hung
		// test.
		peer.setSoTimeout(10000);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String q = ex.getRequestURI().getQuery();
			// Keeps only the digits after taskid=; for "type=0&aid=5&taskid=7&md5=..." this yields
			// "7".
			String taskid = q.replaceAll(".*taskid=(\\d+).*", "$1");
			// as the activity host: the content a dispatch stored for the task, else one of its own
			String content = JedisUtil.get("mess_content_" + taskid);
			// The md5 field is "m" plus the task id and key1 is the IMEI. Without stored content,
			// the title is "Title <id>" and the description is "Desc <id>", which the notification
			// asserts read back.
			byte[] body = ("{\"md5\":\"m" + taskid + "\",\"msg\":\"\",\"aid\":\"5\",\"key1\":\"" + IMEI
					+ "\",\"key2\":\"test\",\"taskid\":\"" + taskid + "\",\"content\":" + (content != null ? content : "{\"type\":\"0\","
					+ "\"desc\":\"Desc " + taskid + "\",\"icon\":\"\",\"href\":\"h\",\"title\":\"Title " + taskid + "\"}") + "}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		});
		http.start();
		// From creation on, the service's UDP client heartbeats the peer, which is why tests can
		// start with receive(0).
		service = Robolectric.buildService(OnlineService.class).create().get();
	}

	@After
	public void tearDown() throws Exception {
		// One test sets the client to null, hence the check; stopping it keeps the old client from
		// reaching the next test's peer.
		if (service.myUdpClient != null) {
			service.myUdpClient.stop();
		}
		peer.close();
		http.stop(0);
	}

	/** The next datagram of this cmd that the peer receives (heartbeats of other tests' timing skipped). */
	DatagramPacket receive(int cmd) throws Exception {
		// Datagrams of other commands are dropped. The 0xFF mask reads the first byte as 0 to 255,
		// so values of 0x80 or more still compare equal to cmd.
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			peer.receive(p);
			if ((p.getData()[0] & 0xFF) == cmd) {
				return p;
			}
		}
	}

	static byte[] bytes(DatagramPacket p) {
		// The receive buffer is 1024 bytes; copying to getLength leaves only the bytes actually
		// sent, so arrays compare exactly.
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/** [cmd][uuid length][uuid][0 0][reply body] as ClientMessage reads it. */
	static byte[] frame(int cmd, String body) throws Exception {
		// For cmd 0 and an empty body the frame is 1 + 1 + 20 + 2 = 24 bytes, as the uuid has 20
		// characters.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd);
		out.write(UUID.length());
		out.write(UUID.getBytes());
		out.write(new byte[2]);
		// ISO-8859-1 maps each char below 256 to one byte, so the length chars written by reply()
		// become single length bytes.
		out.write(body.getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	static String reply(String id, int opened, int deleted, String md5) {
		// reply("11", 0, 1, "") gives 9 chars: length 2, "11", opened 0, deleted 1, length 3,
		// "1.0", length 0. The first char joins the String id, so the whole expression is string
		// concatenation.
		return (char) id.length() + id + (char) opened + (char) deleted + (char) 3 + "1.0" + (char) md5.length() + md5;
	}

	/** Sends a 0x20 frame as the server's sender does: [0x20][length][AES of the activity URL], length + 5 bytes. */
	void push(SocketAddress client, int taskid) throws Exception {
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/activity?type=0&aid=5&taskid=" + taskid;
		byte[] content = AES.encrypt(SECRET, url, IV).getBytes();
		// The buffer is five bytes longer than the content but the header takes three (command
		// byte and big-endian short length), so the frame ends in two zero bytes.
		byte[] data = new byte[content.length + 5];
		ByteBuffer.wrap(data).put((byte) 0x20).putShort((short) content.length).put(content);
		peer.send(new DatagramPacket(data, data.length, client));
	}

	Notification awaitNotification(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Up to 100 polls 100 ms apart, about ten seconds, then null so the caller's assertion
		// fails instead of hanging.
		for (int i = 0; i < 100; i++) {
			Notification n = shadowOf(nm).getNotification(id);
			if (n != null) {
				return n;
			}
			Thread.sleep(100);
		}
		return null;
	}

	String text(Notification n, int viewId) {
		FrameLayout parent = new FrameLayout(app);
		// contentView is a RemoteViews; applying it inflates the custom layout into a throwaway
		// parent so its TextViews can be read.
		return ((TextView) n.contentView.apply(app, parent).findViewById(viewId)).getText().toString();
	}

	void command(String cmd, PushNewsBean bean) {
		Intent i = new Intent(app, OnlineService.class).putExtra("CMD", cmd);
		if (bean != null) {
			i.putExtra("push_messageBean", bean);
		}
		// onStartCommand runs synchronously on the test thread with startId 1, so the command has
		// taken effect when this returns.
		service.onStartCommand(i, 0, 1);
	}

	@Test
	public void heartbeatThenPushShowsNotificationWithFetchedContent() throws Exception {
		DatagramPacket hb = receive(0);
		assertArrayEquals(frame(0, ""), bytes(hb));

		push(hb.getSocketAddress(), 7);
		// The service acknowledges a push with an empty 0x20 frame before fetching its content.
		assertArrayEquals(frame(0x20, ""), bytes(receive(0x20)));
		// The request's md5 is the 32-character MD5 of secret + task id + IMEI, here of "abc" +
		// "7" + IMEI.
		String md5 = MD5Util.parseStrToMd5L32(SECRET + "7" + IMEI);
		assertEquals("POST /activity?type=0&aid=5&taskid=7&md5=" + md5 + "&key1=" + IMEI + "&key2=test",
				requests.poll(10, TimeUnit.SECONDS));
		Notification n = awaitNotification(7);
		assertNotNull(n);
		assertEquals("Title 7", text(n, R.id.tv_custom_title));
		assertEquals("Desc 7", text(n, R.id.tv_custom_content));
		assertNotNull(n.deleteIntent);
		// One packet in, the push; two out, the heartbeat and the acknowledgement. The counts hold
		// only if no second heartbeat has gone out yet.
		assertEquals(1, service.myUdpClient.getReceivedPackets());
		assertEquals(2, service.myUdpClient.getSentPackets());
	}

	@Test
	public void noShowNotyHoldsTheNextNotificationBackAndShowNotyLetsItThrough() throws Exception {
		SocketAddress client = receive(0).getSocketAddress();
		command("NOSHOWNOTY", null);
		push(client, 8);
		// The content is still fetched while notifications are held; only posting is suppressed.
		assertNotNull(requests.poll(10, TimeUnit.SECONDS));
		// Leaves time for a notification to appear before checking that none did.
		Thread.sleep(1500);
		assertNull(awaitNotificationNow(8));

		command("SHOWNOTY", null);
		push(client, 9);
		assertNotNull(awaitNotification(9));
		// Task 8 is still absent after SHOWNOTY, so a held-back notification is dropped, not
		// posted later.
		assertNull(awaitNotificationNow(8));
	}

	Notification awaitNotificationNow(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void tickReportsEachClearedMessageAsDeletedAndRemovesIt() throws Exception {
		PushNewsMessageImpl db = new PushNewsMessageImpl(app);
		for (String id : new String[] {"11", "12"}) {
			PushNewsBean b = new PushNewsBean();
			b.taskid = id;
			db.add(b);
		}
		// TICK sends one 0x21 reply per stored row in row order, each with opened 0, deleted 1 and
		// an empty md5, then empties the table.
		command("TICK", null);
		assertArrayEquals(frame(0x21, reply("11", 0, 1, "")), bytes(receive(0x21)));
		assertArrayEquals(frame(0x21, reply("12", 0, 1, "")), bytes(receive(0x21)));
		assertTrue(db.find().isEmpty());
	}

	@Test
	public void startPushReportsTheOpenedMessage() throws Exception {
		PushNewsBean b = new PushNewsBean();
		b.taskid = "7";
		b.md5 = "m7";
		command("STARTPUSH", b);
		// A STARTPUSH bean yields opened 1, deleted 0 and the bean's md5.
		assertArrayEquals(frame(0x21, reply("7", 1, 0, "m7")), bytes(receive(0x21)));
	}

	@Test
	public void resetReconnects() throws Exception {
		DatagramPacket first = receive(0);
		command("RESET", null);
		DatagramPacket second = receive(0);
		// RESET opens a new socket, so the next heartbeat comes from another port.
		assertNotEquals(first.getSocketAddress(), second.getSocketAddress());
		push(first.getSocketAddress(), 10);
		push(second.getSocketAddress(), 11);
		assertNotNull(awaitNotification(11));
		// A push to the old address is not handled, while one to the new address is.
		assertNull(awaitNotificationNow(10));
	}

	@Test
	public void startsWithNoRunningTask() throws Exception {
		// With no running task, creation must not throw; its client is stopped so it stops
		// heartbeating the peer.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		Robolectric.buildService(OnlineService.class).create().get().myUdpClient.stop();
	}

	@Test
	public void destroyStopsTheClient() throws Exception {
		receive(0);
		service.onDestroy();
		// After onDestroy, a reply attempt throws IllegalStateException, showing the client
		// refuses work once stopped.
		assertThrows(IllegalStateException.class, () -> service.myUdpClient.replyServer(new ReplyMessage()));
	}

	@Test
	public void tickWithoutAClientHoldsNoWakeLock() throws Exception {
		service.myUdpClient.stop();
		service.myUdpClient = null; // as with an incomplete appconfig.properties
		command("TICK", null);
		// The wake lock must not be left held when there is no client to tick.
		assertFalse(service.wakeLock.isHeld());
	}

	@Test
	public void aShownProgressDialogIsDismissedWhenTheRequestEnds() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinkedBlockingQueue<PushNewsBean> done = new LinkedBlockingQueue<>();
		// The Activity context with mode 0 is the call that shows a progress dialog; the callback
		// fires when the request ends.
		RequestDataManager.getInstance().getDataFromServer(activity, "12", "http://127.0.0.1:" + http.getAddress().getPort()
				+ "/activity?taskid=12", null, 0, (result, bean, icon, ok) -> done.add(bean));
		assertNotNull(done.poll(10, TimeUnit.SECONDS));
		// Idling the main looper runs the dismissal posted to it before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A mobile network's system proxy carries the request; on Wi-Fi it goes direct. */
	@Test
	public void requestsTakeTheMobileSystemProxyOnlyOnMobile() throws Exception {
		int port = http.getAddress().getPort();
		// With the system proxy pointing at the local server and the shadow's default active
		// network, the request arrives in proxy form with an absolute URI.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		try {
			RequestDataManager.getInstance().getDataFromServer(app, "13", "http://push.example/activity?taskid=13", null, 1, null);
			assertEquals("POST http://push.example/activity?taskid=13", requests.poll(10, TimeUnit.SECONDS));
		} finally {
			// Cleared in finally so later tests do not route through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// After switching the active network to Wi-Fi, the same setting is ignored and the URI
		// arrives as a bare path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RequestDataManager.getInstance().getDataFromServer(app, "14", "http://127.0.0.1:" + port + "/activity?taskid=14", null, 1, null);
		assertEquals("POST /activity?taskid=14", requests.poll(10, TimeUnit.SECONDS));
	}

	/** The server's receiver and sender as PushServer starts them, on the app's SERVER_PORT; a dispatch; the send record. */
	@Test
	public void dispatchOfTheRealServerReachesTheNotification() throws Exception {
		// Task 93101 stays apart from the 9300x ids PushServerTest uses. start bounds the
		// heartbeat wait below.
		long task = 93101, start = System.currentTimeMillis();
		// The prior sys_test value is saved so finally knows whether this test created it.
		String secret = JedisUtil.get("sys_test");
		peer.close();
		// The peer's port is freed and the server's own receiver and sender share a socket on
		// CLIENT_UDP_PORT, which must match the app's SERVER_PORT.
		peer = new DatagramSocket(PropertyUtil.getPropertyInt("CLIENT_UDP_PORT"));
		new Thread(new UDPReceiver(peer)).start();
		new Thread(new UDPSender(peer)).start();
		try {
			InitAppUitl.setAppSecret("test", SECRET);
			insertTask(task);
			// The activity's URL is pointed at the local HttpServer under app key "test", so the
			// handler serves the content the dispatch stored under mess_content_<task>.
			sql("update DP_ACT_ACTIVITY set APP_KEY = 'test', REQUEST_URL = ? where ID = ?", "http://127.0.0.1:" + http.getAddress().getPort(), task);
			addUser(task, IMEI);
			command("RESET", null);
			// The dispatch needs the client online, so it waits for a heartbeat to the real
			// receiver at or after start.
			waitFor(() -> NodeStatus.getInstance().getClientStat(UUID) != null && NodeStatus.getInstance().getClientStat(UUID).getClientBean().getLastTick() >= start);
			PushMessageQueue.main(new String[0]);

			Notification n = awaitNotification((int) task);
			assertNotNull(n);
			assertEquals("title", text(n, R.id.tv_custom_title));
			assertEquals("desc", text(n, R.id.tv_custom_content));
			waitFor(() -> JedisUtil.llen("push_success") > 0);
			MongoDao mongo = MongoDao.newInstance("push_db");
			// One synchronous run of the success worker moves the acknowledgement from
			// push_success into the task's log.
			new PushSuccessThread(null, JedisPoolUtils.getInstance(), mongo).run();
			assertEquals(IMEI, mongo.queryObject("message_handler_log_" + task, new BasicDBObject()).get(0).get("mac"));
		} finally {
			deleteTask(task);
			JedisUtil.removeMapKey(PushMessageQueue.nodeStatKeys, UUID);
			if (secret == null) {
				// Only a sys_test key this test created is expired, one second later.
				JedisUtil.expire("sys_test", 1);
			}
		}
	}
}
