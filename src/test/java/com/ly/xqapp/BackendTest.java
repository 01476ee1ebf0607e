package com.ly.xqapp;

import android.app.Application;
import android.content.SharedPreferences;

import com.renreto.stub.AppBackend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** The app's tests against the backend stand-in, started on a free port for each test class. */
public abstract class BackendTest {
	static AppBackend backend;
	Application app;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Port 0 lets the system choose a free port, and getPort reports the port actually used.
		backend = AppBackend.start(0);
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
		System.clearProperty("afinal.baseUrl");
	}

	@Before
	public void startApp() {
		System.setProperty("afinal.baseUrl", "http://127.0.0.1:" + backend.getPort());
		app = RuntimeEnvironment.getApplication();
		// currenttag is static, so it is reset here before every test.
		MainActivity.currenttag = 1;
	}

	SharedPreferences sp() {
		return app.getSharedPreferences("qxapp", 0);
	}
}
