/*
 * Drives the login, registration, password-mail and payment screens with Robolectric against the
 * backend from BackendTest, and in one test against a live UDP push server. Each test checks
 * toasts, started intents and the static pay-type flags. loginScreen builds the login activity and
 * opens one page, fill types into its fields, and press clicks and waits for a toast or for the
 * screen to close. nextStarted then polls for the screen that was opened. Static state
 * (MainActivity.mIndex, WXAPIFactory.answerCode, Purchase.orderCode and the ConstantValues
 * pay-type flags) is set per test and reset in @After, so one test's payment outcome never reaches
 * the next.
 */
package com.ly.xqapp;

import static com.ly.xqapp.AppJobsTest.idle;
import static com.ly.xqapp.AppJobsTest.name;
import static com.ly.xqapp.AppJobsTest.until;
import static com.renreto.server.PushServerTest.addUser;
import static com.renreto.server.PushServerTest.deleteTask;
import static com.renreto.server.PushServerTest.insertTask;
import static com.renreto.server.PushServerTest.sql;
import static com.renreto.server.PushServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dk.bpmonitor.CameraActivity;
import com.ly.xqapp.fragment.HomeFragment;
import com.ly.xqapp.tools.DemoJavaScriptInterface;
import com.ly.xqapp.utils.ConstantValues;
import com.ly.xqapp.wxapi.WXEntryActivity;
import com.ly.xqapp.wxapi.WXPayEntryActivity;
import com.ly.xqapp.yxapi.YXEntryActivity;
import com.mongodb.BasicDBObject;
import com.renreto.apush.service.OnlineService;
import com.renreto.server.NodeStatus;
import com.renreto.server.PushMessageQueue;
import com.renreto.server.UDPReceiver;
import com.renreto.server.UDPSender;
import com.renreto.server.client.appuser.UDPClientBase;
import com.renreto.util.JedisUtil;
import com.renreto.util.MongoDao;
import com.renreto.util.PropertyUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.DatagramSocket;
import java.util.Collections;
import java.util.Date;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 15 and the app's side of 16 and 17, against the backend stand-in (and the push server). */
@RunWith(RobolectricTestRunner.class)
public class PaidJobsTest extends BackendTest {
	@Before
	public void mainScreenAtHome() {
		// mIndex is static, so a tab index left by another test class would otherwise carry over
		// into the main screen built here.
		MainActivity.mIndex = 0;
	}

	@After
	public void unpaid() {
		// Puts both billing hooks back to answering unpaid: WeChat reports a user cancel and the
		// purchase SDK a failed order. Tests that need a success set these before paying.
		WXAPIFactory.answerCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Purchase.orderCode = Purchase.ORDER_FAILED;
		// A successful payment sets these static flags, so they are zeroed to keep the next test's
		// screens from acting as if a payment had just happened.
		ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT = ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT = 0;
		ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT = 0;
	}

	private void drain() {
		// Empties Robolectric's queue of started activities, so later reads see only the intents
		// fired after this point.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Polls until an activity start is recorded and returns its intent. The one-slot array lets
	 * the lambda write a result, and the short-circuit keeps the first intent found, so later
	 * polls take nothing more off the queue.
	 */
	private Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The login screen showing the page that this button or link opens, its fields filled. */
	private static XQ_LoginActivity loginScreen(int open) {
		// setup() runs create, start and resume; only then is the link clicked, which switches the
		// screen to its page before any field is filled.
		XQ_LoginActivity login = Robolectric.buildActivity(XQ_LoginActivity.class).setup().get();
		login.findViewById(open).performClick();
		return login;
	}

	/**
	 * Arguments alternate view id and text, e.g. (R.id.pwd_et, "secret1"); an odd count throws
	 * ArrayIndexOutOfBoundsException on the last id.
	 */
	private static void fill(Activity a, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Presses the button and answers the toast it leads to (after the backend's answer, if any). */
	private static String press(Activity a, int button) throws InterruptedException {
		// Cleared first so that a toast from an earlier step cannot end the wait below.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// A successful login closes the screen without a toast, so the wait also ends on
		// isFinishing, and the method then returns null.
		until(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	private Intent register(String email) throws InterruptedException {
		XQ_LoginActivity login = loginScreen(R.id.payUserWel_btn);
		login.findViewById(R.id.registe_btn).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.register_lin).getVisibility());
		fill(login, R.id.email_number_et, email, R.id.pwd_et, "secret1", R.id.pwd_again_et, "secret1");
		// A successful registration shows no toast and opens the next screen instead, whose intent
		// is returned.
		assertNull(press(login, R.id.complete_btn));
		return nextStarted();
	}

	private XQ_LoginActivity login(String email, String password) throws InterruptedException {
		XQ_LoginActivity login = loginScreen(R.id.payedUserWel_tv);
		fill(login, R.id.userCount_et, email, R.id.password_et, password);
		press(login, R.id.login_btn);
		// The screen closes whether the password is right or wrong; callers read the toast or the
		// started intent it left behind.
		assertTrue(login.isFinishing());
		return login;
	}

	/**
	 * Type "1" follows a registration or a login with no paid period, and "2" follows a login
	 * whose paid period has ended.
	 */
	private static void assertPayScreen(Intent pay, String type, String username) {
		assertEquals(PayOffActivity.class.getName(), name(pay));
		assertEquals(type, pay.getStringExtra("pay_r_l_type"));
		assertEquals(username, pay.getStringExtra("username"));
	}

	@Test
	public void registerLogInByStatusAndPasswordMail() throws Exception {
		String email = "reg13@xq.example";
		assertPayScreen(register(email), "1", email);
		// A second registration with the same address is refused with the backend's toast.
		assertEquals("该邮箱已注册", press(registerPage(email), R.id.complete_btn));

		login(email, "secret1");
		assertPayScreen(nextStarted(), "1", email);
		// With the account paid until one day (86400000 ms) from now, login sets the home pay-type
		// flag to 1 and opens no pay screen.
		backend.setPaidUntil(email, new Date(System.currentTimeMillis() + 86400000L));
		login(email, "secret1");
		assertEquals(1, ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Paid until one day ago, the account is expired, so login opens the pay screen in renewal
		// mode "2".
		backend.setPaidUntil(email, new Date(System.currentTimeMillis() - 86400000L));
		login(email, "secret1");
		assertPayScreen(nextStarted(), "2", email);
		login(email, "wrong12");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		XQ_LoginActivity mail = loginScreen(R.id.payedUserWel_tv);
		mail.findViewById(R.id.forget_tv).performClick();
		assertEquals(View.VISIBLE, mail.findViewById(R.id.getpsw_lin).getVisibility());
		fill(mail, R.id.getpsw_et, email);
		assertEquals("密码已经发到您的邮箱", press(mail, R.id.getpsw_btn));
		mail = loginScreen(R.id.forget_tv);
		fill(mail, R.id.getpsw_et, "nobody@xq.example");
		assertEquals("该邮箱未注册", press(mail, R.id.getpsw_btn));
	}

	private static XQ_LoginActivity registerPage(String email) {
		XQ_LoginActivity register = loginScreen(R.id.registe_btn);
		fill(register, R.id.email_number_et, email, R.id.pwd_et, "secret1", R.id.pwd_again_et, "secret1");
		return register;
	}

	@Test
	public void loginScreenChecksItsInputInTheCodesOrder() throws Exception {
		XQ_LoginActivity login = loginScreen(R.id.payedUserWel_tv);
		// Each row holds an address, a password and the expected toast. The last row has both
		// fields wrong and expects a single combined message rather than the first failing check.
		String[][] cases = { { "a@b", "secret1", "请输入正确格式的邮箱" }, { "a@b.example", "12345", "请确保密码至少6位" },
				{ "a@b", "12345", "请检查您的输入" } };
		for (String[] c : cases) {
			fill(login, R.id.userCount_et, c[0], R.id.password_et, c[1]);
			assertEquals(c[2], press(login, R.id.login_btn));
		}
		// The registration form on the same screen checks the address first, then the password
		// length, then whether both passwords match.
		fill(login, R.id.email_number_et, "a@b", R.id.pwd_et, "123", R.id.pwd_again_et, "124");
		assertEquals("请输入正确格式的邮箱", press(login, R.id.complete_btn));
		fill(login, R.id.email_number_et, "a@b.example");
		assertEquals("请确保密码至少6位", press(login, R.id.complete_btn));
		fill(login, R.id.pwd_et, "secret1", R.id.pwd_again_et, "secret2");
		assertEquals("两次密码不一致", press(login, R.id.complete_btn));
		fill(login, R.id.getpsw_et, "a@b");
		assertEquals("请输入正确格式的邮箱", press(login, R.id.getpsw_btn));

		// With no active network, all three buttons are refused. The login fields still hold the
		// invalid last row, so for login the network check comes before its input checks; the
		// other two forms now hold valid input.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		fill(login, R.id.getpsw_et, "a@b.example", R.id.pwd_again_et, "secret1");
		for (int button : new int[] { R.id.login_btn, R.id.complete_btn, R.id.getpsw_btn }) {
			assertEquals("请检查当前网络", press(login, button));
		}
		// None of these refusals closes the screen.
		assertFalse(login.isFinishing());
	}

	private PayOffActivity payScreen(String type, String username) {
		Intent intent = new Intent(app, PayOffActivity.class).putExtra("pay_r_l_type", type).putExtra("username", username);
		return Robolectric.buildActivity(PayOffActivity.class, intent).setup().get();
	}

	/** WeChat pay from the pay screen: the order is made, WeChat answers the result page, which shows. */
	private WXPayEntryActivity weChatPay(PayOffActivity pay, String paidUntilAfterOrder) throws Exception {
		// The pay button places the order and starts WXPayEntryActivity through the WeChat SDK
		// hook. The started intent is then used to build that result screen.
		pay.findViewById(R.id.pay).performClick();
		Intent answer = nextStarted();
		assertEquals(WXPayEntryActivity.class.getName(), name(answer));
		// 365 * 86400000L is computed as a long, because of the L suffix, so one year does not
		// overflow int. The account is marked paid before the result screen queries the order.
		if (paidUntilAfterOrder != null) { // what the payment service would tell the backend
			backend.setPaidUntil(paidUntilAfterOrder, new Date(System.currentTimeMillis() + 365 * 86400000L));
		}
		return Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
	}

	@Test
	public void payScreenShowsTheOrderAndBothBillingServicesAnswerUnpaid() throws Exception {
		String email = "pay13@xq.example";
		register(email);
		PayOffActivity pay = payScreen("2", email);
		assertEquals("续费高级用户: " + email, text(pay, R.id.product_subject));
		// Running the pending main-looper tasks lets the billing SDK's init callback post its
		// toast.
		idle(0);
		assertEquals("初始化结果：初始化成功", ShadowToast.getTextOfLatestToast());

		// The billing button shows a progress dialog until the order callback. With the failed
		// order code, that callback closes the dialog and toasts the failure code.
		pay.findViewById(R.id.billing).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		idle(0);
		assertFalse(dialog.isShowing());
		assertEquals("订购结果：订购失败（401）", ShadowToast.getTextOfLatestToast());

		// With the cancel answer the result screen closes at once, without querying the order.
		assertTrue(weChatPay(pay, null).isFinishing()); // cancelled: no query
		// With an OK answer but the account not marked paid, the order query reports failure and
		// no pay-type flag is set.
		WXAPIFactory.answerCode = BaseResp.ErrCode.ERR_OK;
		WXPayEntryActivity result = weChatPay(pay, null);
		until(result::isFinishing);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT);
		pay.findViewById(R.id.pay).performClick();
		Intent answer = nextStarted();
		String base = System.getProperty("afinal.baseUrl");
		// The base URL is restored afterwards, so later requests in this and other tests reach the
		// backend again.
		System.setProperty("afinal.baseUrl", base + "/none"); // the order query gets no answer
		result = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
		until(result::isFinishing);
		assertEquals("服务器请求失败", ShadowToast.getTextOfLatestToast());
		System.setProperty("afinal.baseUrl", base);

		// Pay type "1" with no username is refused by the backend.
		assertEquals("用户不存在", press(payScreen("1", null), R.id.pay));
	}

	@Test
	public void aTestAloneMakesThePaymentPaidThenFlagsAreSetAndPagesReload() throws Exception {
		// firstStart registers this device and returns the unique id that the home page URL
		// carries below.
		String uid = AppJobsTest.firstStart("865000000000131"), email = "paid13@xq.example";
		register(email);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Discards the activities that the main screen's setup started, so nextStarted sees only
		// the login screen.
		drain();
		// the home page's login link, as its script calls the app; the login binds this device to the account
		((DemoJavaScriptInterface) shadowOf(HomeFragment.webview).getJavascriptInterface("demo")).clickOnAndroid("login", "", "");
		XQ_LoginActivity login = Robolectric.buildActivity(XQ_LoginActivity.class, nextStarted()).setup().get();
		login.findViewById(R.id.payedUserWel_tv).performClick();
		fill(login, R.id.userCount_et, email, R.id.password_et, "secret1");
		press(login, R.id.login_btn);
		assertTrue(login.isFinishing());
		// Switching tabs and waiting for the user-type label shows that the login bound the
		// account while it is still unpaid.
		AppJobsTest.tap(main.get(), 4);
		until(() -> "普通用户".equals(text(main.get(), R.id.userType_tv)));
		// Pausing now lets the later resume run the reload that a payment triggers.
		main.pause();
		drain();

		WXAPIFactory.answerCode = BaseResp.ErrCode.ERR_OK;
		// Passing the email marks the account paid, so the order query succeeds and sets both the
		// setting and personal pay-type flags.
		WXPayEntryActivity result = weChatPay(payScreen("1", email), email);
		until(result::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT);
		assertEquals(1, ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT);

		// The page is blanked first, so the URL check proves that resume loaded the home page
		// again with this device's id.
		HomeFragment.webview.loadUrl("about:blank");
		main.resume();
		assertEquals("http://www.app-host.example/web/xq_mood.html?uniqueId=" + uid,
				shadowOf(HomeFragment.webview).getLastLoadedUrl());
		until(() -> "高级用户".equals(text(main.get(), R.id.userType_tv)));
		assertEquals(0, ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT);
		main.get().findViewById(R.id.vip_repay_tv).performClick(); // renewal names the account
		assertPayScreen(nextStarted(), "2", email);

		// ORDER_OK makes the billing SDK report a successful order for the same button that failed
		// in the earlier test.
		Purchase.orderCode = Purchase.ORDER_OK;
		PayOffActivity pay = payScreen("2", email);
		pay.findViewById(R.id.billing).performClick();
		idle(0);
		assertEquals("订购结果：订购成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShareCallbacksClose() throws Exception {
		// Both share callback screens close as soon as they are set up.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(YXEntryActivity.class).setup().get().isFinishing());
	}

	private Notification notification(int id) throws InterruptedException {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The push server's waitFor polls until a notification with this id is posted; the app
		// uses the task id as that id, as the cast below shows.
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	/** The real server's receiver and sender on its UDP port (the app's SERVER_PORT), a dispatch, the backend's content. */
	@Test
	public void aDispatchReachesTheAppWhoseTapMeasuresAndPostsAndWhoseClearingIsReported() throws Exception {
		// The task id serves as the database row, the notification id and the suffix of the Mongo
		// log collection.
		long task = 93801;
		// The server's NodeStatus tracks this client under uuid, which the finally block also
		// removes from Redis.
		String imei = "865000000000151", uuid = imei + "-test";
		AppJobsTest.firstStart(imei);
		// The shadow ActivityManager reports MainActivity as the top task to any app code that
		// asks for it.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class.getName());
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
		// The receiver and sender threads share one socket bound on the port the client sends to.
		DatagramSocket server = new DatagramSocket(PropertyUtil.getPropertyInt("CLIENT_UDP_PORT"));
		new Thread(new UDPReceiver(server)).start();
		new Thread(new UDPSender(server)).start();
		OnlineService service = null;
		try {
			insertTask(task);
			sql("insert ignore into DP_APP_INFO (APP_KEY, DEV_CERTIFICATE_PASSWORD) values (?, ?)", "test", "abc");
			// The activity's request URL is pointed at the backend, so the content the app fetches
			// comes from it.
			sql("update DP_ACT_ACTIVITY set APP_KEY = ?, REQUEST_URL = ?, NAME = ?, CONTENT = ? where ID = ?", "test",
					"http://127.0.0.1:" + backend.getPort(), "心情提醒", "今天测一测", task);
			addUser(task, imei);
			// Only a heartbeat after this moment counts in the wait below, not a tick left over
			// from an earlier run.
			long start = System.currentTimeMillis();
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent push = shadowOf(app).getNextStartedService();
			assertEquals(OnlineService.class.getName(), name(push));
			// Robolectric only records service starts, so the recorded OnlineService intent is run
			// by hand to create and start it.
			service = Robolectric.buildService(OnlineService.class, push).create().startCommand(0, 1).get();
			waitFor(() -> NodeStatus.getInstance().getClientStat(uuid) != null
					&& NodeStatus.getInstance().getClientStat(uuid).getClientBean().getLastTick() >= start);
			// Runs the message queue once, which sends the dispatch for the task to the connected
			// client.
			PushMessageQueue.main(new String[0]);

			Notification n = notification((int) task);
			assertEquals("心情提醒", n.tickerText.toString());
			drain();
			n.contentIntent.send();
			Intent open = nextStarted();
			assertEquals(ShowNewMassageAct.class.getName(), name(open));
			// Tapping the notification also started the service with STARTPUSH. Feeding that
			// intent in makes the client report the open, which the server logs in Mongo.
			service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2); // the tap's STARTPUSH
			MongoDao mongo = MongoDao.newInstance("push_db");
			waitFor(() -> !mongo.queryObject("message_handler_log_" + task, new BasicDBObject("opened", 1)).isEmpty());
			ShowNewMassageAct message = Robolectric.buildActivity(ShowNewMassageAct.class, open).setup().get();
			Intent camera = shadowOf(app).getNextStartedActivity();
			assertEquals(CameraActivity.class.getName(), name(camera));
			// A camera result carrying measured data makes the message screen start MainActivity
			// and close.
			shadowOf(message).receiveResult(camera, Activity.RESULT_OK, AppJobsTest.measured());
			assertEquals(MainActivity.class.getName(), name(nextStarted()));
			assertTrue(message.isFinishing());

			n.deleteIntent.send();
			idle(0);
			// The deletion is reported on the next TICK, after which the server logs it as
			// deleted.
			service.onStartCommand(new Intent(app, OnlineService.class).putExtra("CMD", "TICK"), 0, 3);
			waitFor(() -> !mongo.queryObject("message_handler_log_" + task, new BasicDBObject("deleted", 1)).isEmpty());
		} finally {
			if (service != null) { // its client would go on sending heartbeats to the port
				// The field is private, so reflection is needed to reach the client and stop it.
				java.lang.reflect.Field client = OnlineService.class.getDeclaredField("myUdpClient");
				client.setAccessible(true);
				((UDPClientBase) client.get(service)).stop();
			}
			server.close();
			deleteTask(task);
			// Removes this client's node status from Redis, so a later run does not see a stale
			// client.
			JedisUtil.removeMapKey(PushMessageQueue.nodeStatKeys, uuid);
		}
	}
}
