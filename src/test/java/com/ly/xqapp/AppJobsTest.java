package com.ly.xqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.widgets.MyDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.fragment.HomeFragment;
import com.ly.xqapp.view.MyTabWidget;
import com.renreto.apush.service.OnlineService;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4 (start, guide, profile form, main screen) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends BackendTest {
	@Before
	public void device() {
		// mIndex is static and would otherwise carry over from an earlier test in the same JVM.
		// Resetting it makes each MainActivity start on tab 0.
		MainActivity.mIndex = 0;
	}

	private void offline() {
		// With no active network info, the app's connectivity check reports that the device is
		// offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the condition holds: HTTP answers come from a worker thread. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 300 rounds of 20 ms real sleep, about 6 seconds. After that the assertion
		// fails on a condition that still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idle(int millis) {
		// idleFor moves the paused main looper's clock forward and runs any post that falls due.
		// idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent next() {
		// Removes the intent from the queue, so each call returns the next start, or null once the
		// queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	static String name(Intent intent) {
		// Passes null through, so an activity that was never started can be checked with
		// assertNull.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** A first start on the device with this IMEI: Splash gets and stores the user's unique id. */
	static String firstStart(String imei) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("qxapp", 0);
		// The device id is set before Splash is built, because Splash sends it to get the unique
		// id.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The empty default keeps the condition false until Splash has stored the id.
		until(() -> !sp.getString("qx_uniqueId", "").isEmpty());
		return sp.getString("qx_uniqueId", "");
	}

	/** What the camera hands back: 750 frames of red, green and blue means, the red one beating 72 a minute. */
	static Intent measured() {
		// The values are interleaved per frame: index 3i is red, 3i+1 green and 3i+2 blue.
		double[] d = new double[750 * 3];
		for (int i = 0; i < 750; i++) {
			// Red swings between 140 and 160. If i/30 is read as seconds, 1.2 cycles per second is
			// 72 per minute, and 750 frames last 25 seconds. Green and blue stay flat.
			d[3 * i] = 150 + 10 * Math.sin(2 * Math.PI * 1.2 * i / 30);
			d[3 * i + 1] = 40;
			d[3 * i + 2] = 30;
		}
		return new Intent().putExtra("request data", d);
	}

	private String splashRoute() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Two seconds of virtual time lets any start that Splash delays within that span run. The
		// result is the first activity queued, or null.
		idle(2000);
		return name(next());
	}

	@Test
	public void splashFirstStartStoresTheUserAndOpensTheGuide() throws Exception {
		String base = System.getProperty("afinal.baseUrl");
		System.setProperty("afinal.baseUrl", base + "/users/updateUserInfo.jhtml?"); // an answer that is no success
		Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> "请求数据失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("afinal.baseUrl", base);
		// Each test uses its own IMEI, because the backend lives for the whole class and keeps a
		// profile per IMEI.
		firstStart("861000000000001");
		idle(2000);
		assertEquals(WelcomeActivity.class.getName(), name(next()));
	}

	@Test
	public void splashRoutesByTheStoredProfileAndSaysWhenOffline() throws Exception {
		// An id with no sex, birthday or nickname routes to the profile form. Once all three are
		// stored, the route is MainActivity.
		sp().edit().putString("qx_uniqueId", "u1").putString("qx_firstTime", "yes").commit();
		assertEquals(XQ_UserPostActivity.class.getName(), splashRoute());
		sp().edit().putString("user_sex", "1").putString("user_birthday", "1990-1-1")
				.putString("bound_nickname", "Tom").commit();
		assertEquals(MainActivity.class.getName(), splashRoute());

		// When offline with empty preferences, Splash starts nothing and only shows the network
		// toast.
		offline();
		sp().edit().clear().commit();
		assertNull(splashRoute());
		assertEquals("请检查当前网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guideDotsFollowThePagesAndBothButtonsLeadOn() throws Exception {
		firstStart("861000000000002");
		// Takes away the start queued by the first start, so the later next() calls see only this
		// test's starts.
		next();
		WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewGroup dots = guide.findViewById(R.id.ll);
		// The dot for the current page is disabled and the others are enabled. On page 0, dot 0 is
		// off and dot 2 is on; after moving to page 2 this is reversed.
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(dots.getChildAt(2).isEnabled());
		ViewPager pager = guide.findViewById(R.id.viewpager);
		// false turns off the smooth scroll. idle(0) then runs the page-change work posted on the
		// looper.
		pager.setCurrentItem(2, false);
		idle(0);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());

		// perfect_iv and directTest_bf are found through the pager, because they live on its
		// pages.
		pager.findViewById(R.id.perfect_iv).performClick();
		assertEquals(XQ_UserPostActivity.class.getName(), name(next()));

		pager.findViewById(R.id.directTest_bf).performClick();
		Intent camera = next();
		assertEquals(CameraActivity.class.getName(), name(camera));
		ShadowToast.reset();
		// Hands the measured frames back as the camera's result. The test then waits until
		// qx_firstTime turns "yes", which follows the backend's answer.
		shadowOf(guide).receiveResult(camera, Activity.RESULT_OK, measured());
		until(() -> "yes".equals(sp().getString("qx_firstTime", "")));
		assertEquals(MainActivity.class.getName(), name(next()));
		assertEquals("数据构建中...", ShadowToast.getTextOfLatestToast()); // the backend took the record
	}

	private String commit(XQ_UserPostActivity form, String nickname, String height, String weight) {
		((EditText) form.findViewById(R.id.nickname_edt)).setText(nickname);
		((EditText) form.findViewById(R.id.height)).setText(height);
		((EditText) form.findViewById(R.id.weight)).setText(weight);
		// Cleared first, so the method returns null when the click shows no toast.
		ShadowToast.reset();
		form.findViewById(R.id.commit).performClick();
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileFormChecksItsFieldsAndSavesTheProfile() throws Exception {
		firstStart("861000000000003");
		next();
		XQ_UserPostActivity form = Robolectric.buildActivity(XQ_UserPostActivity.class).setup().get();
		assertEquals("请输入昵称", commit(form, " ", "170", "60"));
		assertEquals("昵称长度不能大于8", commit(form, "abcdefghij", "170", "60"));
		assertEquals("请输入合法的身高", commit(form, "Tom", "29", "60"));
		assertEquals("请输入合法的身高", commit(form, "Tom", "251", "60"));
		assertEquals("请输入合法的体重", commit(form, "Tom", "170", "501"));

		TextView sex = form.findViewById(R.id.sexchoose);
		sex.performClick();
		// The popup is fetched from the application shadow, which tracks the popup window shown
		// last.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.woman).performClick();
		assertEquals("女", sex.getText().toString());
		assertFalse(popup.isShowing());

		form.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month here counts from zero, so 4 means May. The field shows "1991-5-6" with no zero
		// padding.
		picker.updateDate(1991, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("1991-5-6", ((TextView) form.findViewById(R.id.birthday)).getText().toString());

		commit(form, "abcdefghi", "250", "0"); // passes the checks: the backend's answer comes later
		until(() -> "信息保存成功，赶紧去测试一下吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", sp().getString("user_sex", ""));
		assertEquals("abcdefghi", sp().getString("bound_nickname", ""));
		assertEquals("1991-5-6", sp().getString("user_birthday", ""));
		// After a successful save, the form goes straight on to the camera.
		Intent camera = next();
		assertEquals(CameraActivity.class.getName(), name(camera));
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, measured());
		until(() -> "yes".equals(sp().getString("qx_firstTime", "")));
		assertEquals(MainActivity.class.getName(), name(next()));

		sp().edit().clear().commit(); // the backend keeps the profile for this IMEI
		// A first start with the same IMEI brings the saved profile from the backend back into
		// preferences, including height 250.
		firstStart("861000000000003");
		assertEquals("250", sp().getString("user_height", ""));
		assertEquals("0", sp().getString("user_sex", ""));
		assertEquals("abcdefghi", sp().getString("bound_nickname", ""));

		form = Robolectric.buildActivity(XQ_UserPostActivity.class).setup().get(); // sex and birthday as stored
		// Sex and birthday are left untouched here, so the values shown from storage are what gets
		// saved again.
		commit(form, "abcdefghi", "250", "0");
		until(() -> "信息保存成功，赶紧去测试一下吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", sp().getString("user_sex", ""));
		assertEquals("1991-5-6", sp().getString("user_birthday", ""));
	}

	/**
	 * The tab index is the position of the child in the tab widget. Index 2 is the test tab, which
	 * has no page of its own.
	 */
	static void tap(MainActivity main, int tab) throws InterruptedException {
		((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(tab).performClick();
		Thread.sleep(450); // a lone tap counts once the double-tap wait is over
		idle(0);
	}

	@Test
	public void mainScreenSwitchesTabsReloadsOnDoubleTapAndMeasuresOnTheTestTab() throws Exception {
		String uid = firstStart("861000000000004");
		next();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A freshly built MyTabWidget has five children, matching the five entries of pages.
		assertEquals(5, new MyTabWidget(main).getChildCount());
		// Setting up MainActivity starts OnlineService with the command SHOWNOTY.
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(OnlineService.class.getName(), name(push));
		assertEquals("SHOWNOTY", push.getStringExtra("CMD"));
		String home = "http://www.app-host.example/web/xq_mood.html?uniqueId=" + uid;
		assertEquals(home, shadowOf(HomeFragment.webview).getLastLoadedUrl());

		// Index 2 is null because the test tab has no fragment. The loop never taps it, and after
		// each tap only the page with that name is visible.
		String[] pages = { "HomeFragment", "SquareFragment", null, "PersonalFragment", "SettingFragment" };
		for (int tab : new int[] { 1, 3, 4, 0 }) {
			tap(main, tab);
			for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
				assertEquals(page.getClass().getSimpleName().equals(pages[tab]), !page.isHidden());
			}
		}

		// Loading a blank page first means the reload shows up as the last loaded URL.
		HomeFragment.webview.loadUrl("about:blank");
		View homeTab = ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(0);
		// Two clicks with no wait between them fall within the double-tap window, and the home
		// page reloads.
		homeTab.performClick();
		homeTab.performClick();
		assertEquals(home, shadowOf(HomeFragment.webview).getLastLoadedUrl());

		HomeFragment.webview.loadUrl("about:blank");
		// A single tap on the test tab opens the camera. Its result brings back the home tab and
		// reloads the home page.
		tap(main, 2);
		Intent camera = next();
		assertEquals(CameraActivity.class.getName(), name(camera));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, measured());
		until(() -> home.equals(shadowOf(HomeFragment.webview).getLastLoadedUrl()));
		for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
			assertEquals(page instanceof HomeFragment, !page.isHidden());
		}

		offline();
		// When offline, the test tab starts no camera and shows a SnackBar.
		tap(main, 2);
		assertNull(next());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnackBar);
	}

	@Test
	public void mainScreenAnnouncesANewVersionAndExitsOnTheSecondBackWithinTwoSeconds() throws Exception {
		backend.setAppVersion("9.9", "");
		try {
			firstStart("861000000000005");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The update prompt is a MyDialog. The settings tab shows its indicator, and the
			// newest version is stored.
			until(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			View tab = ((ViewGroup) main.findViewById(R.id.tab_widget)).getChildAt(4);
			assertEquals(View.VISIBLE, tab.findViewById(R.id.indicate_img).getVisibility());
			assertEquals("9.9", sp().getString("newestversion", ""));
		} finally {
			backend.setAppVersion("1.0", "");
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Waiting 2.2 seconds puts the second press past the two-second window. It counts as a
		// first press again, so the toast repeats and the activity keeps running.
		Thread.sleep(2200);
		ShadowToast.reset();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// A security manager that throws on exit turns System.exit into an exception, so the JVM
		// survives. checkPermission is overridden to allow everything else, including removing the
		// manager again.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		String exit = null;
		System.setSecurityManager(noExit);
		try {
			// The third press comes within two seconds of the second. It finishes the activity,
			// stores ifToNewTask and calls System.exit(0), which shows up here as the exception.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException exited) {
			exit = exited.getMessage();
		} finally {
			// Removed in the finally block, so nothing else in the run is held back by it.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", exit);
		assertTrue(main.isFinishing());
		assertEquals("yes", sp().getString("ifToNewTask", ""));
	}
}
