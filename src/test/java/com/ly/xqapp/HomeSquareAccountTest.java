package com.ly.xqapp;

import static com.ly.xqapp.AppJobsTest.idle;
import static com.ly.xqapp.AppJobsTest.name;
import static com.ly.xqapp.AppJobsTest.tap;
import static com.ly.xqapp.AppJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.fragment.HomeFragment;
import com.ly.xqapp.fragment.PersonalFragment;
import com.ly.xqapp.tools.DemoJavaScriptInterface;
import com.ly.xqapp.utils.ConstantValues;
import com.ly.xqapp.view.XListView;
import com.renreto.stub.AppBackend;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8 (home and personal pages, square, account binding) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeSquareAccountTest {
	private AppBackend backend;
	private Application app;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and every URL in this class is built from
		// getPort.
		backend = AppBackend.start(0);
		System.setProperty("afinal.baseUrl", "http://127.0.0.1:" + backend.getPort());
		app = RuntimeEnvironment.getApplication();
		// currenttag is static, so it is reset here before every test.
		MainActivity.currenttag = 1;
	}

	@After
	public void stop() {
		backend.stop();
		// Cleared so that no later test class inherits the URL of a server that has stopped.
		System.clearProperty("afinal.baseUrl");
	}

	/** A form POST straight to the backend, standing for what other devices did. */
	private JSONObject call(String path, String... form) throws IOException {
		StringBuilder body = new StringBuilder();
		// form holds pairs: form[i] is a name and form[i+1] its value. Only the values are
		// URL-encoded, so ("imei","1") gives the body imei=1.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort() + path).openConnection();
		// With output turned on, HttpURLConnection sends a POST once the output stream is
		// requested.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// A JSON answer is parsed. Any other answer, such as an HTML page, is wrapped under
			// "page" so callers read it the same way.
			return answer.startsWith("{") ? JSON.parseObject(answer) : new JSONObject().fluentPut("page", answer);
		}
	}

	private String user(String imei, String nickname, String gender) throws IOException {
		// Two requests: the first gets the unique id for the IMEI, the second sets that user's
		// nickname and gender.
		String uid = call("/users/initUniqueId.jhtml", "imei", imei).getString("uniqueId");
		call("/users/updateUserInfo.jhtml", "uniqueId", uid, "nickname", nickname, "gender", gender);
		return uid;
	}

	/** This device becomes the user with this IMEI, its profile stored as Splash leaves it. */
	private String device(String imei, String nickname, String gender) throws IOException {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		String uid = user(imei, nickname, gender);
		// Cleared first so nothing from an earlier step remains. Only the id and the nickname are
		// stored.
		sp().edit().clear().putString("qx_uniqueId", uid).putString("bound_nickname", nickname).commit();
		return uid;
	}

	private SharedPreferences sp() {
		return app.getSharedPreferences("qxapp", 0);
	}

	private ActivityController<MainActivity> main(int tab) {
		// mIndex is static and chooses the tab on which the new MainActivity opens.
		MainActivity.mIndex = tab;
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Returns null when no fragment of that class has been added.
	 */
	private static View page(MainActivity main, Class<?> fragment) {
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.getClass() == fragment) {
				return f.getView();
			}
		}
		return null;
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String click(View page, int id) {
		// Cleared first, so a click that shows no toast returns null.
		ShadowToast.reset();
		page.findViewById(id).performClick();
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String fill(View page, int button, int[] fields, String... values) {
		// Values pair with the fields by position; any values beyond the field count are ignored.
		for (int i = 0; i < fields.length; i++) {
			((EditText) page.findViewById(fields[i])).setText(values[i]);
		}
		return click(page, button);
	}

	private static int background(View page, int id) {
		// Gives the resource id the background drawable was created from, so it can be compared
		// with R.drawable ids.
		return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void homeAndPersonalPagesShowTheUsersPagesReloadAfterPaymentAndTakeTheMood() throws Exception {
		String uid = device("862000000000001", "Tom", "1");
		// The user gets one mood record on the backend before the app opens.
		call("/moodRecords/addMoodRecord.jhtml", "uniqueId", uid, "data", "100,0,0,200,0,0,100,0,0,200,0,0");
		ActivityController<MainActivity> controller = main(0);
		// Tapping the personal tab makes the personal page load its URL as well.
		tap(controller.get(), 3);
		String home = "http://www.app-host.example/web/xq_mood.html?uniqueId=" + uid;
		String personal = "http://www.app-host.example/web/xq_personal.html?uniqueId=" + uid;
		assertEquals(home, shadowOf(HomeFragment.webview).getLastLoadedUrl());
		assertEquals(personal, shadowOf(PersonalFragment.webview).getLastLoadedUrl());

		HomeFragment.webview.loadUrl("about:blank");
		PersonalFragment.webview.loadUrl("about:blank");
		// While the pay flags are zero, pause and resume leave the pages alone. Once both flags
		// are 1, resume reloads both pages and sets both flags back to zero.
		controller.pause().resume();
		assertEquals("about:blank", shadowOf(HomeFragment.webview).getLastLoadedUrl());
		ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT = 1;
		ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT = 1;
		controller.pause().resume();
		assertEquals(home, shadowOf(HomeFragment.webview).getLastLoadedUrl());
		assertEquals(personal, shadowOf(PersonalFragment.webview).getLastLoadedUrl());
		assertEquals(0, ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT + ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT);

		// the page's calls, as the home page served for this user makes them: its script's mood as the page loads,
		// then the unpaid user's login link (the first call on the page) when tapped
		Matcher call = Pattern.compile("clickOnAndroid\\('(.*?)', '(.*?)', '(.*?)'\\)")
				.matcher(call("/web/xq_mood.html?uniqueId=" + uid).getString("page"));
		// Inserting at index 0 reverses the order found on the page, so the script's mood call
		// runs before the login link.
		List<String[]> calls = new ArrayList<String[]>();
		while (call.find()) {
			calls.add(0, new String[] { call.group(1), call.group(2), call.group(3) });
		}
		assertEquals(2, calls.size());
		// Cleared so that the assertion below sees only the activity the page's calls start.
		shadowOf(app).clearNextStartedActivities();
		for (String[] c : calls) {
			((DemoJavaScriptInterface) shadowOf(HomeFragment.webview).getJavascriptInterface("demo")).clickOnAndroid(c[0], c[1], c[2]);
		}
		idle(0);
		assertEquals(XQ_LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The mood call writes its values into HomeFragment's static fields.
		assertEquals("紧张", HomeFragment.myMood);
		assertEquals("900", HomeFragment.myMY);
	}

	private static ListAdapter rows(View square) {
		ListAdapter list = ((XListView) square.findViewById(R.id.lv_xinyu_square)).getAdapter();
		// The list has a header and a footer, so its adapter is a HeaderViewListAdapter;
		// unwrapping it gives the rows alone. It is null until the first page has arrived.
		return list == null ? null : ((HeaderViewListAdapter) list).getWrappedAdapter();
	}

	/** Row i as the list shows it: content, praise count, comfort count and whether each is given. */
	private static String row(View square, int i) {
		// Builds a new view for position i with nothing recycled, so the texts reflect the
		// adapter's data at this moment.
		View row = rows(square).getView(i, null, null);
		return text(row, R.id.tv_fabiaocontent_square_item) + " " + text(row, R.id.tv_dianzan_square_item) + " "
				+ text(row, R.id.tv_comfort_square_item) + " "
				+ (background(row, R.id.dianzan_square_iv) == R.drawable.dianzan_selected) + " "
				+ (background(row, R.id.comfort_square_iv) == R.drawable.comfort_selected);
	}

	private static void toggle(View square, int i, int icon) {
		rows(square).getView(i, null, null).findViewById(icon).performClick();
	}

	private String header(View square) {
		return text(square, R.id.tv_nickname_square) + " " + text(square, R.id.tv_dianzansum_square) + " "
				+ text(square, R.id.tv_comfortsum_square) + " "
				+ (background(square, R.id.iv_headportraits_square) == R.drawable.bighead_boy ? "boy" : "girl");
	}

	@Test
	public void squareListsPagesLoadsMoreRefreshesAndCountsPraiseAndComfort() throws Exception {
		String other = user("862000000000002", "Ann", "0");
		// Ann posts p1 to p11, then Tom posts "mine", so the newest-first list begins with mine,
		// p11, p10 and so on.
		for (int i = 1; i <= 11; i++) {
			call("/usersXinyu/save.jhtml", "userid", other, "content", "p" + i);
		}
		String uid = device("862000000000003", "Tom", "1");
		call("/usersXinyu/save.jhtml", "userid", uid, "content", "mine");
		View square = page(main(1).get(), com.ly.xqapp.fragment.SquareFragment.class);
		until(() -> rows(square) != null);
		// The first page holds 10 rows: mine at index 0, p11 at 1, down to p3 at 9.
		assertEquals(10, rows(square).getCount());
		assertEquals("mine 0 0 false false", row(square, 0));
		assertEquals("p3 0 0 false false", row(square, 9));
		assertEquals("Tom 0 0 boy", header(square));

		XListView list = square.findViewById(R.id.lv_xinyu_square);
		// The footer is the last item of the outer adapter. The first click loads the last two
		// rows, p2 and p1. The second finds nothing more, shows a toast and hides the footer.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		until(() -> rows(square).getCount() == 12);
		assertEquals("p1 0 0 false false", row(square, 11));
		footer.performClick();
		until(() -> "没有数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(12, rows(square).getCount());

		// The row string reads content, praise count, comfort count, praise given, comfort given.
		// A second comfort tap on p11 withdraws that comfort, taking its count back to 0.
		toggle(square, 0, R.id.dianzan_square_iv);
		toggle(square, 0, R.id.comfort_square_iv);
		toggle(square, 1, R.id.comfort_square_iv);
		assertEquals("mine 1 1 true true", row(square, 0));
		assertEquals("p11 0 1 false true", row(square, 1));
		toggle(square, 1, R.id.comfort_square_iv);
		assertEquals("p11 0 0 false false", row(square, 1));
		// the backend records each toggle: the user's totals count them
		until(() -> {
			try {
				JSONObject page2 = call("/usersXinyu/list.jhtml", "userid", uid, "pageNo", "2", "type", "1");
				return "1".equals(page2.getString("sumPraiseNum")) && "1".equals(page2.getString("sumComfortNum"));
			} catch (IOException e) {
				// The lambda cannot throw the checked IOException, so the failure is wrapped.
				throw new AssertionError(e);
			}
		});

		// A new post and a profile change happen behind the app's back; the pull below must pick
		// up both.
		call("/usersXinyu/save.jhtml", "userid", other, "content", "p12");
		call("/users/updateUserInfo.jhtml", "uniqueId", uid, "nickname", "Tina", "gender", "0");
		long now = android.os.SystemClock.uptimeMillis();
		// Down at y 10, then up at y 600 after 100 ms, is a 590-pixel drag down the list, which
		// refreshes it. Afterwards the list holds 13 rows with p12 first, and the header shows
		// Tina as a girl.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 600, 0));
		until(() -> rows(square).getCount() == 13);
		assertEquals("p12 0 0 false false", row(square, 0));
		assertEquals("mine 1 1 true true", row(square, 1));
		assertEquals("Tina 1 1 girl", header(square));
		assertEquals("0", sp().getString("gender", ""));
	}

	/**
	 * Field ids in the order fill receives their values.
	 */
	private static final int[] BIND = { R.id.bind_email_et, R.id.bind_password_et, R.id.bind_password_again_et };
	private static final int[] LOGIN = { R.id.login_email_et, R.id.login_password_et };
	private static final int[] FIND = { R.id.setting_findemail_et };

	@Test
	public void squarePublishingUnboundLeadsToBindingWithItsChecksBackWalkAndLogIn() throws Exception {
		device("862000000000004", "Tom", "1");
		View square = page(main(1).get(), com.ly.xqapp.fragment.SquareFragment.class);
		View binding = square.findViewById(R.id.bindloginUser_layout);
		// An unbound user who taps publish gets a SnackBar and the binding panel.
		click(square, R.id.publish_iv);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnackBar);
		assertEquals(View.VISIBLE, binding.getVisibility());
		assertEquals("账户绑定", text(square, R.id.title_tv));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network check runs first: the same bad input gives the network toast when offline
		// and the format toast once back online.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("请检查当前网络", fill(square, R.id.bindlogin_br, BIND, "tom", "1", "2"));
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals("请输入正确格式的邮箱", fill(square, R.id.bindlogin_br, BIND, "tom", "1", "2"));
		assertEquals("请确保密码至少6位", fill(square, R.id.bindlogin_br, BIND, "tom@a.example", "12345", "2"));
		assertEquals("两次密码不一致", fill(square, R.id.bindlogin_br, BIND, "tom@a.example", "123456", "123457"));

		click(square, R.id.binded_bf);
		assertEquals("绑定并登录", text(square, R.id.title_tv));
		assertEquals("请输入正确格式的邮箱", fill(square, R.id.login_br, LOGIN, "tom", "123456"));
		assertEquals("请确保密码至少6位", fill(square, R.id.login_br, LOGIN, "tom@a.example", "12345"));
		// When both fields are wrong, one combined toast appears instead of the message for the
		// first field.
		assertEquals("请检查您的输入", fill(square, R.id.login_br, LOGIN, "tom", "12345"));
		// The input is well formed, but the account is not registered, so the backend refuses the
		// login.
		fill(square, R.id.login_br, LOGIN, "tom@a.example", "123456");
		until(() -> "登录失败,请确认登录信息".equals(ShadowToast.getTextOfLatestToast()));

		click(square, R.id.login_forgetpw_tv);
		assertEquals("找回密码", text(square, R.id.title_tv));
		assertEquals("请输入正确格式的邮箱", fill(square, R.id.setting_findemail_br, FIND, "tom"));
		fill(square, R.id.setting_findemail_br, FIND, "tom@a.example");
		until(() -> "该邮箱未注册".equals(ShadowToast.getTextOfLatestToast()));

		// Back walks the panels in reverse order, from password recovery to login, then bind, then
		// closed, and the title follows each step.
		click(square, R.id.back_img);
		assertEquals(View.VISIBLE, square.findViewById(R.id.login_layout).getVisibility());
		assertEquals("绑定并登录", text(square, R.id.title_tv));
		click(square, R.id.back_img);
		assertEquals(View.VISIBLE, square.findViewById(R.id.bind_layout).getVisibility());
		assertEquals("账户绑定", text(square, R.id.title_tv));
		click(square, R.id.back_img);
		assertEquals(View.GONE, binding.getVisibility());
		assertEquals("广场", text(square, R.id.title_tv));

		// Once the account is registered directly, logging in from the app binds it and opens the
		// publishing screen.
		call("/usersRegist/regist.jhtml", "loginname", "tom@a.example", "password", "123456");
		click(square, R.id.publish_iv);
		click(square, R.id.binded_bf);
		fill(square, R.id.login_br, LOGIN, "tom@a.example", "123456");
		until(() -> "绑定成功，发表您的心语吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PublishActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
		assertEquals("tom@a.example", sp().getString("bound_email", ""));
	}

	@Test
	public void squareBindsAnEmailThenPublishes() throws Exception {
		device("862000000000005", "Tom", "0");
		View square = page(main(1).get(), com.ly.xqapp.fragment.SquareFragment.class);
		click(square, R.id.publish_iv);
		fill(square, R.id.bindlogin_br, BIND, "tom@a.example", "123456", "123456");
		until(() -> "绑定成功，发表您的心语吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PublishActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
		assertEquals("tom@a.example", sp().getString("bound_email", ""));
		assertEquals(View.GONE, square.findViewById(R.id.bindloginUser_layout).getVisibility());
		// With gender "0" and the account bound, the header shows the bighead drawable.
		assertEquals(R.drawable.bighead, background(square, R.id.iv_headportraits_square));
		// Once the account is bound, publish opens PublishActivity straight away.
		click(square, R.id.publish_iv);
		assertEquals(PublishActivity.class.getName(), name(shadowOf(app).getNextStartedActivity()));
	}

	/** A device logs in with an account another device holds: ExChangeInfoActivity settles whose profile stays. */
	private ExChangeInfoActivity exchange(String button) throws Exception {
		// peek leaves the intent queued, so the wait does not consume it.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ExChangeInfoActivity.class.getName(), name(intent));
		assertEquals("ann@a.example", intent.getStringExtra("square_email"));
		ExChangeInfoActivity exchange = Robolectric.buildActivity(ExChangeInfoActivity.class, intent).setup().get();
		// "fg" clicks fg_bf and any other value clicks bfg_bf. The activity finishes once the
		// choice has been handled.
		exchange.findViewById("fg".equals(button) ? R.id.fg_bf : R.id.bfg_bf).performClick();
		until(exchange::isFinishing);
		return exchange;
	}

	@Test
	public void settingsAccountRefusesATakenEmailMailsThePasswordAndExchangesInfo() throws Exception {
		String ann = user("862000000000006", "Ann", "0");
		// Ann's account is bound to this email with password 654321, so Tom's device meets an
		// email that is already taken.
		call("/usersXinyu/boundEmail.jhtml", "userid", ann, "email", "ann@a.example", "password", "654321");
		device("862000000000007", "Tom", "1");
		ActivityController<MainActivity> controller = main(4);
		View settings = page(controller.get(), com.ly.xqapp.fragment.SettingFragment.class);
		click(settings, R.id.bindUser_layout);
		assertEquals("账户绑定", text(settings, R.id.title_tv));
		fill(settings, R.id.bindlogin_br, BIND, "ann@a.example", "123456", "123456");
		until(() -> "当前邮箱被占用".equals(ShadowToast.getTextOfLatestToast()));

		click(settings, R.id.binded_bf);
		click(settings, R.id.login_forgetpw_tv);
		fill(settings, R.id.setting_findemail_br, FIND, "ann@a.example");
		until(() -> "密码已经发到您的邮箱".equals(ShadowToast.getTextOfLatestToast()));
		click(settings, R.id.back_img);
		assertEquals("绑定并登录", text(settings, R.id.title_tv));

		// Logging in to Ann's account from Tom's device leads to the exchange screen. "fg" keeps
		// Tom's nickname while taking Ann's email.
		fill(settings, R.id.login_br, LOGIN, "ann@a.example", "654321");
		exchange("fg");
		assertEquals("ann@a.example", sp().getString("bound_email", ""));
		assertEquals("Tom", sp().getString("bound_nickname", ""));
		controller.pause().resume();
		assertEquals("ann@a.example", text(settings, R.id.setting_email));
		assertEquals("Tom", text(settings, R.id.setting_nickname));
		// Two presses of back go from login to binding, and then out to the settings page.
		click(settings, R.id.back_img);
		assertEquals("账户绑定", text(settings, R.id.title_tv));
		click(settings, R.id.back_img);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_scrollview).getVisibility());

		// Ann's device takes the account back, and with it the profile Tom's device left there
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("862000000000006");
		// The device becomes Ann's again, with only her unique id stored.
		sp().edit().clear().putString("qx_uniqueId", ann).commit();
		View annSettings = page(main(4).get(), com.ly.xqapp.fragment.SettingFragment.class);
		click(annSettings, R.id.bindUser_layout);
		click(annSettings, R.id.binded_bf);
		fill(annSettings, R.id.login_br, LOGIN, "ann@a.example", "654321");
		// "bfg" on Ann's device takes the profile the account now holds, which is Tom's nickname
		// and gender "1".
		exchange("bfg");
		assertEquals("Tom", sp().getString("bound_nickname", ""));
		assertEquals("1", sp().getString("gender", ""));
	}
}
