/*
 * Drives the whole app as a user would, but with no input: it points the app at the backend URL
 * given in a system property, sets the device id and stored preferences, then runs rounds that
 * build each activity the app asks to open, create and feed the services it starts, and print the
 * notifications they post. Three values carry over from round to round: the intent to open next,
 * the map of services already created, and the set of notifications already reported. A new screen
 * resets the round counter, so the loop ends only after a quiet stretch. The last screen is then
 * measured, laid out and drawn into a PNG.
 */
package com.ly.xqapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app in its host: launches the manifest's launcher activity against a running backend stand-in
 * (-Dhost=http://127.0.0.1:8089), follows the activities it starts, prints each screen and writes
 * target/apphost.png of the last one. -Dprefs=key=value,... are stored on the device before the start.
 * It runs the services the app starts and prints each notification they post (-Dtap=true taps it); it
 * stops -Dwait seconds (5) after the last new screen. Without -Dhost it does not run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

	@Test
	public void run() throws Exception {
		String host = System.getProperty("host");
		// Assume skips the test instead of failing it, so an ordinary test run reports it as
		// ignored.
		Assume.assumeTrue("give -Dhost=<backend URL>", host != null);
		// Set before any activity is built, because the tests in this package point the app at a
		// backend through this same property.
		System.setProperty("afinal.baseUrl", host);
		Application app = RuntimeEnvironment.getApplication();
		// The telephony shadow reports this value as the device id; -Dimei replaces the default.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(System.getProperty("imei", "860000000000001"));
		SharedPreferences.Editor prefs = app.getSharedPreferences("qxapp", 0).edit();
		// An empty property splits into one empty string with no '=', so nothing is stored. The
		// key ends at the first '=', so "a=b=c" stores key "a" with value "b=c". A value cannot
		// hold a comma.
		for (String kv : System.getProperty("prefs", "").split(",")) {
			if (kv.contains("=")) {
				prefs.putString(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
		}
		// commit writes the values at once, so they are in place before the launcher activity
		// reads them.
		prefs.commit();

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent(); // OnlineService reads the running task
		// The shadow activity manager now reports a single task, with the launcher activity on
		// top.
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		// Keyed by class name, so a later start of the same service reaches the instance that
		// already exists.
		Map<String, Service> services = new HashMap<String, Service>();
		// Remembers the notifications already reported, so each one is printed and tapped at most
		// once across rounds.
		Set<Notification> notified = new HashSet<Notification>();
		Activity screen = null;
		// Each round idles the looper for 100 ms and also sleeps 100 ms, so the limit is ten
		// rounds per second of wait. With the default 5, the run ends after 50 rounds with no new
		// screen.
		for (int quiet = 0; quiet < 10 * Integer.getInteger("wait", 5); quiet++) {
			if (intent != null) {
				// setup() runs the lifecycle through to a visible activity. The intent is passed
				// in so its extras reach the activity. screen always holds the activity built
				// last.
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
				System.out.println("screen: " + screen.getClass().getSimpleName());
				quiet = 0;
			}
			// idleFor moves the main looper clock forward and runs what is due. The real sleep
			// gives HTTP answers on worker threads time to arrive.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Drains every service start queued since the last round.
			for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
				String name = start.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create().get());
					System.out.println("service: " + name);
				}
				// Every delivery passes start id 1.
				services.get(name).onStartCommand(start, 0, 1);
			}
			for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				if (n.contentIntent != null && notified.add(n)) {
					System.out.println("notification: " + n.tickerText);
					if (Boolean.getBoolean("tap")) {
						// An activity that the pending intent starts is picked up by
						// getNextStartedActivity later in this same round.
						n.contentIntent.send();
					}
				}
			}
			// Takes only one started activity per round. Any others stay queued for the following
			// rounds.
			intent = shadowOf(app).getNextStartedActivity();
			// An intent with no component, such as one with only an action, cannot be built as an
			// activity, so it is printed and dropped.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("asked for " + intent);
				intent = null;
			}
		}

		// The first round always builds the launcher activity, so screen is set by this point.
		View decor = screen.getWindow().getDecorView();
		int w = app.getResources().getDisplayMetrics().widthPixels;
		int h = app.getResources().getDisplayMetrics().heightPixels;
		// The display size comes from the qualifiers: 360 by 640 dp at xhdpi, a scale of 2, gives
		// 720 by 1280 pixels.
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working directory. FileOutputStream does not create the
		// target directory.
		try (OutputStream out = new FileOutputStream("target/apphost.png")) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/apphost.png (" + screen.getClass().getSimpleName() + ")");
	}
}
