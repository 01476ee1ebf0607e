/*
 * Common base for activities. onCreate registers each instance in the shared activity pool, turns
 * off the title bar, loads the shared preferences and reads the screen metrics. Subclasses supply
 * the four abstract setup steps and call them themselves.
 */
package com.ly.xqapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.ly.xqapp.tools.ActivityPoolManager;
import com.renreto.apush.utils.RequestDataManager;
import com.renreto.apush.utils.RequestDatable;

/**
 * 所有activity的基类
 *
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	protected RequestDatable requestDatable = RequestDataManager.getInstance();
	protected ActivityPoolManager activityPoolManager = ActivityPoolManager.getInstance();
	/**
	 * Static, so every activity shares one instance, and each onCreate reassigns it.
	 */
	protected static SharedPreferences sp;
	protected DisplayMetrics dm;
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityPoolManager.addActivity(this);
		// Must run before setContentView, which subclasses call only after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sp = getSharedPreferences("qxapp", MODE_PRIVATE);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	protected abstract void setListener();
	protected abstract void loadLayout();
	protected abstract void processBiz();
	protected abstract void findViewById();

	@Override
	public void onClick(View v) {
	}
}
