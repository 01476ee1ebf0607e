/*
 * Exercises the publish, settings, version-check, share, feedback and about screens with
 * Robolectric against the backend from BackendTest. Each test checks toasts, dialogs, started
 * intents and shared preferences. Every test that needs a user starts its own device with
 * firstStart under a distinct IMEI, so backend records do not collide. post writes to the backend
 * directly, to set up or read server state that the screens do not show. texts flattens a dialog's
 * views into one string for matching.
 */
package com.ly.xqapp;

import static com.ly.xqapp.AppJobsTest.firstStart;
import static com.ly.xqapp.AppJobsTest.idle;
import static com.ly.xqapp.AppJobsTest.measured;
import static com.ly.xqapp.AppJobsTest.name;
import static com.ly.xqapp.AppJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.widgets.MyDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.fragment.HomeFragment;
import com.ly.xqapp.utils.ConstantValues;
import com.renreto.apush.service.OnlineService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12 (publish, settings, about pages, feedback form) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends BackendTest {
	@Before
	public void device() {
		// MainActivity opens on tab index 4, whose views (user type, email, push switch, version
		// check) these tests use.
		MainActivity.mIndex = 4;
	}

	private Intent next() {
		// Returns the next started intent or null at once, without waiting.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A form post straight to the backend stand-in, as the app's own calls reach it. */
	private static String post(String path, String form) throws Exception {
		// setDoOutput makes the request a POST with a UTF-8 form body. An error status makes
		// getInputStream throw, which fails the calling test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.getPort() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String toastAfter(View button) {
		ShadowToast.reset();
		button.performClick();
		// The toast is read right after the pending main-looper tasks run, so this only sees
		// toasts that need no network answer.
		idle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Every text a dialog shows, one after the other. */
	private static String texts(View v) {
		// Walks the views depth-first, and TextView subclasses such as buttons count too, each
		// followed by "|". A title and one button give "title|OK|"; views that are neither
		// TextView nor ViewGroup add nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static String latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog or the latest one is no longer showing.
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : null;
	}

	private PublishActivity publish(String content) {
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class).setup().get();
		((EditText) p.findViewById(R.id.publish_content_ET)).setText(content);
		return p;
	}

	@Test
	public void publishCapsTheTextAt140AndRefusesEmptyText() throws Exception {
		firstStart("862000000000001");
		PublishActivity p = publish("");
		EditText content = p.findViewById(R.id.publish_content_ET);
		// Appending to 140 characters is dropped, and the counter reads 140/140.
		content.setText("字".repeat(140));
		content.setSelection(140);
		content.getText().append("多");
		assertEquals("字".repeat(140), content.getText().toString());
		assertEquals("140/140", text(p, R.id.contentcount_tv));
		content.setText("字".repeat(138));
		content.setSelection(138);
		// Only two of the four pasted characters are kept, so the cap trims the insertion rather
		// than rejecting it.
		content.getText().insert(138, "多多多多"); // a paste past the limit
		assertEquals("字".repeat(138) + "多多", content.getText().toString());

		// Whitespace only counts as empty for both buttons, and neither opens the camera nor
		// closes the screen.
		content.setText("  ");
		assertEquals("您还未输入内容,请输入后重试", toastAfter(p.findViewById(R.id.publish_publish)));
		assertEquals("您还未输入内容,请输入后重试", toastAfter(p.findViewById(R.id.publish_testandpublish)));
		assertNull(next());
		assertFalse(p.isFinishing());
	}

	@Test
	public void publishedPostIsListedAndTestFirstGivesItTheFigure() throws Exception {
		String uid = firstStart("862000000000002");
		PublishActivity p = publish("今天很开心");
		String base = System.getProperty("afinal.baseUrl");
		// A base URL with no answer makes the publish fail while the screen keeps the text; it is
		// restored before the retry.
		System.setProperty("afinal.baseUrl", base + "/none"); // no answer: the screen keeps the text
		p.findViewById(R.id.publish_publish).performClick();
		until(() -> "请求失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(p.isFinishing());
		System.setProperty("afinal.baseUrl", base);
		p.findViewById(R.id.publish_publish).performClick();
		until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(p.isFinishing());
		// A plain publish stores the post with an empty figure.
		assertTrue(post("/usersXinyu/list.jhtml", "pageNo=1&type=1&userid=" + uid)
				.contains("\"content\":\"今天很开心\",\"figure\":\"\""));

		// Cleared so that the wait below cannot end on the earlier success toast.
		ShadowToast.reset();
		p = publish("测一测再发");
		p.findViewById(R.id.publish_testandpublish).performClick();
		Intent camera = next();
		assertEquals(CameraActivity.class.getName(), name(camera));
		// Returning measured data from the camera stores a record first, so the post gets a
		// numeric figure.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, measured());
		until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(post("/usersXinyu/list.jhtml", "pageNo=1&type=1&userid=" + uid)
				.matches(".*\"content\":\"测一测再发\",\"figure\":\"\\d+\".*")); // the record went first
	}

	@Test
	public void settingsShowsTheAccountStateAndRepayOpensThePayScreen() throws Exception {
		String uid = firstStart("862000000000003");
		String email = "b3@example.org";
		// Binds an email to the device's user directly on the backend, before the main screen
		// loads the account.
		post("/usersXinyu/boundEmail.jhtml", "userid=" + uid + "&email=" + email + "&password=secret1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		until(() -> "普通用户".equals(text(main, R.id.userType_tv)));
		assertEquals(email, text(main, R.id.setting_email));
		assertEquals(View.GONE, main.findViewById(R.id.vip_lin).getVisibility());

		// Thirty days in milliseconds, computed as a long because of 30L.
		Date end = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		backend.setPaidUntil(email, end);
		// With this flag at 1, the resume reloads the account, and the flag is back at 0 once the
		// reload has run.
		ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT = 1; // what a payment leaves behind
		c.pause().resume();
		until(() -> "高级用户".equals(text(main, R.id.userType_tv)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(end), text(main, R.id.vipVdata_tv));
		assertEquals(0, ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT);

		// One second in the past is enough for the expired label.
		backend.setPaidUntil(email, new Date(System.currentTimeMillis() - 1000));
		ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT = 1;
		c.pause().resume();
		until(() -> "已过期".equals(text(main, R.id.vipVdata_tv)));
		// Clears the screens started so far, so next() returns the one opened by the renew button.
		while (next() != null) {
		}
		main.findViewById(R.id.vip_repay_tv).performClick();
		Intent pay = next();
		assertEquals(PayOffActivity.class.getName(), name(pay));
		assertEquals("2", pay.getStringExtra("pay_r_l_type"));
		assertEquals(email, pay.getStringExtra("username"));
	}

	@Test
	public void pushSwitchStartsTheServiceAndKeepsTheChoice() throws Exception {
		firstStart("862000000000004");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the service starts from setup, so the next read is the one caused by the switch.
		shadowOf(app).clearStartedServices();
		CheckedTextView push = main.findViewById(R.id.push_CTV);
		assertTrue(push.isChecked());
		push.performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(OnlineService.class.getName(), name(service));
		// Unchecking sends NOSHOWNOTY and stores push_state false.
		assertEquals("NOSHOWNOTY", service.getStringExtra("CMD"));
		assertFalse(sp().getBoolean("push_state", true));

		// A fresh main screen reads the stored false, sends NOSHOWNOTY at start and shows the
		// switch unchecked.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("NOSHOWNOTY", shadowOf(app).getNextStartedService().getStringExtra("CMD"));
		push = main.findViewById(R.id.push_CTV);
		assertFalse(push.isChecked());
		push.performClick();
		assertEquals("SHOWNOTY", shadowOf(app).getNextStartedService().getStringExtra("CMD"));
		assertTrue(push.isChecked());
		assertTrue(sp().getBoolean("push_state", false));
	}

	@Test
	public void versionCheckSaysCurrentOrOffersTheNewVersion() throws Exception {
		firstStart("862000000000005");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the version check at startup to store the current version, so the dialog
		// reports no update.
		until(() -> "1.0".equals(sp().getString("newestversion", "")));
		main.findViewById(R.id.checkVersion_R).performClick();
		assertTrue(latestDialog().endsWith("v1.0版本|当前为最新版本|确定|"));

		backend.setAppVersion("9.9", "修正");
		try {
			// Removing nowDate lets the once-a-day check run again on the next start.
			sp().edit().remove("nowDate").commit();
			Robolectric.buildActivity(MainActivity.class).setup(); // the daily check stores the new version
			until(() -> "9.9".equals(sp().getString("newestversion", "")));
			MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(View.VISIBLE, next.findViewById(R.id.newversionW_iv).getVisibility());
			next.findViewById(R.id.checkVersion_R).performClick();
			// Opening the check hides the new-version mark.
			assertEquals(View.INVISIBLE, next.findViewById(R.id.newversionW_iv).getVisibility());
			assertTrue(latestDialog().endsWith("v9.9更新|修正|取消|确定|"));
			// Clicking the view at this path in the dialog's layout starts the download intent
			// checked below.
			ViewGroup buttons = (ViewGroup) ((ViewGroup) ((MyDialog) ShadowDialog.getLatestDialog())
					.findViewById(android.R.id.content)).getChildAt(0);
			((ViewGroup) buttons.getChildAt(2)).getChildAt(1).performClick();
			Intent view = next();
			// Other started intents are skipped until the VIEW intent appears.
			while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
				view = next();
			}
			assertEquals("https://www.app-host.example/download/xqapp.apk", view.getDataString());
		} finally {
			// Restores the backend's version, so other tests see no update.
			backend.setAppVersion("1.0", "");
		}
	}

	@Test
	public void shareSendsTheHomePageMoodFigures() throws Exception {
		firstStart("862000000000006");
		// The share text is built from these static home-page fields.
		HomeFragment.myMood = "平静";
		HomeFragment.myMY = "72";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (next() != null) {
		}
		main.findViewById(R.id.share).performClick();
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("我的心情：平静，心情指数：72", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void feedbackIsRefusedWhenEmptyShowsTheBackendsErrorAndIsSent() throws Exception {
		XQ_SuggestActivity s = Robolectric.buildActivity(XQ_SuggestActivity.class).setup().get();
		assertEquals("请填写意见", toastAfter(s.findViewById(R.id.post_B)));
		((EditText) s.findViewById(R.id.content_ET)).setText("希望加夜间模式");
		// Before firstStart no user is stored, so the backend refuses the feedback.
		s.findViewById(R.id.post_B).performClick(); // no user stored yet
		until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(s.ifPost);

		firstStart("862000000000007");
		s = Robolectric.buildActivity(XQ_SuggestActivity.class).setup().get();
		((EditText) s.findViewById(R.id.content_ET)).setText("希望加夜间模式");
		((EditText) s.findViewById(R.id.contact_ET)).setText(" qq 10001");
		s.findViewById(R.id.post_B).performClick();
		until(() -> "提交成功，谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(s.isFinishing());
	}

	private XQ_ContentActivity page(MainActivity main, int item, String title) {
		// Each settings item opens XQ_ContentActivity, with the clicked id passed as "which" to
		// pick the page.
		main.findViewById(item).performClick();
		Intent intent = next();
		assertEquals(item, intent.getIntExtra("which", 0));
		XQ_ContentActivity page = Robolectric.buildActivity(XQ_ContentActivity.class, intent).setup().get();
		assertEquals(title, text(page, R.id.title_tv));
		return page;
	}

	@Test
	public void settingsOpenFeedbackFaqAboutPatentAndLegalPages() throws Exception {
		firstStart("862000000000008");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (next() != null) {
		}
		main.findViewById(R.id.suggest).performClick();
		assertEquals(XQ_SuggestActivity.class.getName(), name(next()));
		assertEquals(View.VISIBLE, page(main, R.id.theory, "常见问题").findViewById(R.id.principle_include).getVisibility());
		assertEquals(View.VISIBLE, page(main, R.id.contact, "关于我们").findViewById(R.id.contact).getVisibility());
		assertEquals(View.VISIBLE, page(main, R.id.copyright, "专利授权").findViewById(R.id.authorizepage).getVisibility());
		WebView legal = page(main, R.id.mzsm_tv, "法律声明").findViewById(R.id.mzsm_WV);
		assertEquals("http://www.moodapp.example/web/xq_mzsm.html", shadowOf(legal).getLastLoadedUrl());

		// With no network the legal page is refused with a toast and nothing is started.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("请检查当前网络", toastAfter(main.findViewById(R.id.mzsm_tv)));
		assertNull(next());
	}

	@Test
	public void aboutSavesTheQrCodeToTheGalleryAndOpensWeibo() throws Exception {
		Intent about = new Intent(app, XQ_ContentActivity.class).putExtra("which", R.id.contact);
		XQ_ContentActivity page = Robolectric.buildActivity(XQ_ContentActivity.class, about).setup().get();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// Registers an output stream for the URI the first insert gets, so the saved image's bytes
		// can be read.
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image);
		page.findViewById(R.id.contact_wx).performClick();
		assertEquals("wx_ecode", resolver.getInsertStatements().get(0).getContentValues().get("title"));
		byte[] jpeg = image.toByteArray();
		// JPEG data starts with the FF D8 start-of-image marker.
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, new byte[] { jpeg[0], jpeg[1] });
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnackBar);
		assertTrue(latestDialog().contains("|二维码已保存在相册中"));

		page.findViewById(R.id.contact_sina).performClick();
		Intent weibo = next();
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals("http://weibo.com/u/1000000000", weibo.getDataString());
	}
}
