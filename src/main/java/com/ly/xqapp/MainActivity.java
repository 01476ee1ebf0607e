/*
 * Runs the app's tabbed main screen. Tab taps reach onTabSelected, which hides every fragment
 * already created and then shows or lazily adds the chosen one, all in one fragment transaction.
 * The middle tab launches a camera measurement activity instead. Its result comes back through
 * onActivityResult, which restores a fragment through forwardTestActivity and posts the measured
 * numbers to a server. On creation the activity also starts the push service and, when the stored
 * date differs from today's, fetches the newest version and offers an update dialog through a
 * main-thread handler.
 */
package com.ly.xqapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.renreto.apush.service.OnlineService;
import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.widgets.MyDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.fragment.HomeFragment;
import com.ly.xqapp.fragment.PersonalFragment;
import com.ly.xqapp.fragment.SettingFragment;
import com.ly.xqapp.fragment.SquareFragment;
import com.ly.xqapp.tools.Tools;
import com.ly.xqapp.tools.yUtils;
import com.ly.xqapp.utils.ConstantValues;
import com.ly.xqapp.utils.LogUtils;
import com.ly.xqapp.view.MyTabWidget;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		MyTabWidget.OnTabSelectedListener, MyTabWidget.OnMyDoubleClickListener {
	private static final String TAG = "MainActivity1";
	/**
	 * Tag of the last fragment tab shown: 1 home, 2 square, 4 personal, 5 setting. 3 is never
	 * stored because the camera tab shows no fragment, and the camera flow uses this value to
	 * return to the right tab.
	 */
	public static int currenttag = 1;
	/**
	 * Tab index shown again on every resume. It is static, so it outlives this instance, and it is
	 * never left at the camera index, so a resume never relaunches the camera.
	 */
	public static int mIndex = 0;
	/**
	 * Cleared in onDestroy only while it still points to this object, so an older instance being
	 * destroyed cannot clear a newer one.
	 */
	public static MainActivity instance = null;// 记录处于前台的Activity
	private HomeFragment mHomeFragment;
	private SquareFragment squareFragment;
	private PersonalFragment mPersonalFragment;
	private SettingFragment mSettingFragment;
	/**
	 * Shared by onTabSelected, onActivityResult and forwardTestActivity. Each of the first two
	 * begins a fresh transaction and commits it, since a committed transaction cannot take further
	 * steps.
	 */
	FragmentTransaction transaction;
	private FragmentManager mFragmentManager; // Fragment 管理类

	private MyTabWidget mTabWidget;

	/**
	 * Set by the first back press and reset by a timer 2000 ms later; a second press inside that
	 * window exits.
	 */
	private static Boolean isExit = false;
	private Intent intent_camera;

	/**
	 * The newest* fields are filled by the version-check worker thread and read by handler;
	 * currentVersion is set by handler itself.
	 */
	public String currentVersion = "";
	public String newestVersion = "";
	public String newestVersionContent = "";
	public String newestVersionUrl = "";
	String result_;
	String res_url;
	String versionNo;

	JSONObject obj;
	String appVisonContent;

	private String res;
	/**
	 * Opened in setPostData, which runs from onCreate before any other use here. Holds the user
	 * id, the push flag, the last check date and the version info.
	 */
	protected static SharedPreferences sp;

	/**
	 * Loaded from preferences in setPostData and used as an empty string if never stored. It is
	 * appended to every web page URL and posted with each measurement.
	 */
	String uniqueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;
		if (WelcomeActivity.instanc != null) {
			WelcomeActivity.instanc.finish();
		}

		// init must run before initEvents, because initEvents registers listeners on the widget
		// that init finds.
		init();
		initEvents();
		setPostData();

	}

	/**
	 * 初始化
	 */
	private void init() {
		mFragmentManager = this.getSupportFragmentManager();
		mTabWidget = (MyTabWidget) findViewById(R.id.tab_widget);

	}

	/**
	 * 事件
	 */
	private void initEvents() {

		mTabWidget.setOnTabSelectedListener(this);
		mTabWidget.setOnDCListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Redraws the tab stored in mIndex on each resume, including after a restore or after the
		// camera returns. Because every created fragment is hidden first, repeating this is
		// harmless.
		onTabSelected(mIndex);
		mTabWidget.setTabsDisplay(this, mIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 设置选中时处理逻辑
	 */
	@Override
	public void onTabSelected(int index) {
		// Everything is hidden first, so at most the chosen fragment is visible after the commit.
		transaction = mFragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case ConstantValues.HOME_FRAGMENT_INDEX:

			MobclickAgent.onEvent(MainActivity.this, "HomeFragment");
			// Each fragment is added once, on its first selection, and afterwards only shown, so a
			// hidden one keeps its instance.
			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				transaction.add(R.id.center_layout, mHomeFragment);
			} else {
				transaction.show(mHomeFragment);
			}
			currenttag = 1;
			break;
		case ConstantValues.FOCUS_FRAGMENT_INDEX:
			MobclickAgent.onEvent(MainActivity.this, "SquareFragment");
			if (squareFragment == null) {
				squareFragment = new SquareFragment();
				transaction.add(R.id.center_layout, squareFragment);
			} else {
				transaction.show(squareFragment);
			}
			currenttag = 2;
			break;
		case ConstantValues.TEST_FRAGMENT_INDEX:
			MobclickAgent.onEvent(MainActivity.this, "CameraTest");
			// With a network, the camera tab is highlighted and the measurement starts. All
			// fragments stay hidden until onActivityResult shows one.
			if (yUtils.isAccessNetwork(this)) {
				mTabWidget.setTabsDisplay(this, ConstantValues.TEST_FRAGMENT_INDEX);
				startCameraTest();
			} else {
				// Without a network, the previous fragment is shown again through this same open
				// transaction, its tab is highlighted and a settings prompt appears.
				if (currenttag == 1) {
					forwardTestActivity(ConstantValues.HOME_FRAGMENT_INDEX);
				} else if (currenttag == 2) {
					forwardTestActivity(ConstantValues.FOCUS_FRAGMENT_INDEX);
				} else if (currenttag == 4) {
					forwardTestActivity(ConstantValues.PERSONAL_FRAGMENT_INDEX);
				} else if (currenttag == 5) {
					forwardTestActivity(ConstantValues.SETTING_FRAGMENT_INDEX);
				}
				// Tab indexes run one below the tags, so a tag of 2 highlights tab 1.
				mTabWidget.setTabsDisplay(this, currenttag - 1);
				showSnackBar("没有可用的移动或无线网络，是否对网络进行设置", "是");
			}
			break;
		case ConstantValues.PERSONAL_FRAGMENT_INDEX:
			MobclickAgent.onEvent(MainActivity.this, "PersonalFragment");
			if (mPersonalFragment == null) {
				mPersonalFragment = new PersonalFragment();
				transaction.add(R.id.center_layout, mPersonalFragment);
			} else {
				transaction.show(mPersonalFragment);
			}
			currenttag = 4;
			break;
		case ConstantValues.SETTING_FRAGMENT_INDEX:
			MobclickAgent.onEvent(MainActivity.this, "SettingFragment");
			if (mSettingFragment == null) {
				mSettingFragment = new SettingFragment();
				transaction.add(R.id.center_layout, mSettingFragment);
			} else {
				transaction.show(mSettingFragment);
			}
			currenttag = 5;
			// Opening settings clears the indicator that the version check turns on when the
			// server reports a different version.
			mTabWidget.setIndicateDisplay(this, ConstantValues.SETTING_FRAGMENT_INDEX, false);
			break;
		default:
			break;

		}

		// The camera tab is never remembered. mIndex falls back to home, so the resume after the
		// camera shows home instead of restarting the test.
		if (index == ConstantValues.TEST_FRAGMENT_INDEX) {
			mIndex = ConstantValues.HOME_FRAGMENT_INDEX;
		} else {
			mIndex = index;
		}

		// Does not throw if the activity state was already saved, but such a change may then be
		// lost on restore.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 双击标签时刷新页面
	 */
	@Override
	public void onDClick(int index) {
		// Double-tapping home or personal reloads that fragment's static web view with the user
		// id. Other tabs do nothing, and nothing happens before the web view exists.
		switch (index) {
		case ConstantValues.HOME_FRAGMENT_INDEX:
			if (HomeFragment.webview != null) {
				HomeFragment.webview
						.loadUrl("http://www.app-host.example/web/xq_mood.html?uniqueId=" + uniqueId);
			}
			break;

		case ConstantValues.PERSONAL_FRAGMENT_INDEX:
			if (PersonalFragment.webview != null) {
				PersonalFragment.webview
						.loadUrl("http://www.app-host.example/web/xq_personal.html?uniqueId=" + uniqueId);
			}
			break;

		default:
			break;
		}
	}

	private void startCameraTest() {
		intent_camera = new Intent(this, CameraActivity.class);
		intent_camera.putExtra("camera index", 0);
		intent_camera.putExtra("flash on", true);
		// Request code 0x123 lets onActivityResult tell measurement results apart from SSO
		// callbacks.
		MainActivity.this.startActivityForResult(this.intent_camera, 0x123);
	}

	// 测试结果获取

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// SSO results arriving through this activity are passed to the sharing service's handler
		// before the test handling.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
		// onTabSelected committed the last transaction: forwardTestActivity needs a new one.
		transaction = mFragmentManager.beginTransaction();
		// Only a result with request code 0x123 and an intent is treated as a measurement.
		// Anything else, including a result without an intent, restores the fragment for
		// currenttag.
		if (requestCode == 0x123 && intent != null) {
			// After a measurement home is shown; mIndex already points to home, set when the
			// camera tab was chosen.
			forwardTestActivity(ConstantValues.HOME_FRAGMENT_INDEX);

			double[] d = intent.getDoubleArrayExtra("request data");

			// Each value is followed by a comma, so {1.5, 2.0} is sent as "1.5,2.0,".
			StringBuilder sb = new StringBuilder();
			System.out.println(d.length);
			for (double dd : d)
				sb.append("" + dd + ",");
			requestData(sb.toString());

		}  else {
			if (currenttag == 1) {
				forwardTestActivity(ConstantValues.HOME_FRAGMENT_INDEX);
			} else if (currenttag == 2) {
				forwardTestActivity(ConstantValues.FOCUS_FRAGMENT_INDEX);
			} else if (currenttag == 4) {
				forwardTestActivity(ConstantValues.PERSONAL_FRAGMENT_INDEX);
			} else if (currenttag == 5) {
				forwardTestActivity(ConstantValues.SETTING_FRAGMENT_INDEX);
			}
		}
		// Commits the fragment steps queued above by forwardTestActivity.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Queues hides plus a show or add for currentID onto the shared transaction without
	 * committing; callers commit. A transaction is begun here only when none was ever created, so
	 * callers begin a fresh one first. The camera index launches the camera instead of showing a
	 * fragment.
	 */
	public void forwardTestActivity(int currentID) {

		if (transaction == null) {
			transaction = mFragmentManager.beginTransaction();
		}
		hideFragments(transaction);
		switch (currentID) {
		case ConstantValues.HOME_FRAGMENT_INDEX:
			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				transaction.add(R.id.center_layout, mHomeFragment);
			} else {
				transaction.show(mHomeFragment);

			}
			break;
		case ConstantValues.FOCUS_FRAGMENT_INDEX:
			if (squareFragment == null) {
				squareFragment = new SquareFragment();
				transaction.add(R.id.center_layout, squareFragment);
			} else {
				transaction.show(squareFragment);
			}
			break;
		case ConstantValues.TEST_FRAGMENT_INDEX:
			startCameraTest();
			break;
		case ConstantValues.PERSONAL_FRAGMENT_INDEX:
			if (mPersonalFragment == null) {
				mPersonalFragment = new PersonalFragment();
				transaction.add(R.id.center_layout, mPersonalFragment);
			} else {
				transaction.show(mPersonalFragment);
			}
			break;
		case ConstantValues.SETTING_FRAGMENT_INDEX:
			if (mSettingFragment == null) {
				mSettingFragment = new SettingFragment();
				transaction.add(R.id.center_layout, mSettingFragment);
			} else {
				transaction.show(mSettingFragment);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the measurement with the user id. msgType "1" reloads the home web view and, when
	 * present, the personal one, and sets ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT to 1.
	 * Any other msgType shows the server's msgInfo as a toast. Parse errors are printed; a network
	 * failure shows a fixed toast.
	 */
	private void requestData(String mydata) {

		AjaxParams parameter = new AjaxParams();
		parameter.put("uniqueId", uniqueId);
		parameter.put("data", mydata);

		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-host.example/moodRecords/addMoodRecord.jhtml", parameter, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (t != null) {
					try {
						String result = t.toString();
						JSONObject jsonObject = new JSONObject(result);
						Log.e("msgType", jsonObject.getString("msgType"));

						if (jsonObject.getString("msgType").equals("1")) {
							HomeFragment.webview.loadUrl("http://www.app-host.example/web/xq_mood.html?uniqueId=" + uniqueId);
							ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT = 1;
							if (PersonalFragment.webview != null) {

								PersonalFragment.webview
										.loadUrl("http://www.app-host.example/web/xq_personal.html?uniqueId="
												+ uniqueId);
							}
						} else {
							Toast.makeText(MainActivity.this,
									jsonObject.getString("msgInfo"),
									Toast.LENGTH_SHORT).show();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Toast.makeText(MainActivity.this, "测试失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 隐藏所有Fragment
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only fragments already created are hidden; a null one was never added.
		if (mHomeFragment != null) {
			transaction.hide(mHomeFragment);
		}
		if (mPersonalFragment != null) {
			transaction.hide(mPersonalFragment);
		}
		if (mSettingFragment != null) {
			transaction.hide(mSettingFragment);
		}
		if (squareFragment != null) {
			transaction.hide(squareFragment);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tab index survives recreation; onRestoreInstanceState puts it back into mIndex
		// before onResume shows that tab.
		outState.putInt("index", mIndex);
		LogUtils.e(TAG, "onSaveInstanceState>>>>>>>>>>>>>>" + mIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mIndex = savedInstanceState.getInt("index");
		LogUtils.e(TAG, "onRestoreInstanceState>>>>>>>>>>>>>" + mIndex);
	}

	/**
	 * 启动推送服务，并每天检查一次新版本
	 */
	private void setPostData() {
		sp = getSharedPreferences("qxapp", MODE_PRIVATE);
		String nowDate = sp.getString("nowDate", "");
		uniqueId = sp.getString("qx_uniqueId", "");

		// Push defaults to on when no preference is stored. The service is started either way,
		// with a CMD extra saying whether to show notifications.
		boolean ifpush = sp.getBoolean("push_state", true);
		if (ifpush) {
			Intent serviceIntent = new Intent(this, OnlineService.class);
			serviceIntent.putExtra("CMD", "SHOWNOTY");
			startService(serviceIntent);
		} else {
			Intent startSrv = new Intent(this, OnlineService.class);
			startSrv.putExtra("CMD", "NOSHOWNOTY");
			startService(startSrv);
		}
		// An empty stored date, as on first run, triggers a check. The date is saved as soon as
		// the request is sent, so the next check waits until Tools.getNowDate() returns a
		// different string.
		if (!nowDate.equals(Tools.getNowDate())) {
			getnewestVersion();
			sp.edit().putString("nowDate", Tools.getNowDate()).commit();
		}
	}

	/**
	 * Sends an empty request. A non-empty reply is parsed on a new thread, which fills the newest*
	 * fields, posts message 0 to handler and saves the values to preferences.
	 */
	public void getnewestVersion() {
		AjaxParams parameter = new AjaxParams();
		FinalHttp fh = new FinalHttp();
		fh.post("https://www.app-host.example/adWelcome/getAppVision.json", parameter,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								res = t.toString();
								if (res != null && !res.equals("")) {
									new Thread(new Runnable() {
										@Override
										public void run() {

											try {
												obj = new JSONObject(res);
												// The download link is the host prefix plus the
												// relative appDownUrl from the reply.
												res_url = "https://www.app-host.example"
														+ obj.getString("appDownUrl");
												versionNo = obj
														.getString("appVisonNo");
												appVisonContent = obj
														.getString("appVisonContent");

												LogUtils.e("MainActivity1",
														appVisonContent);
												// An empty content string is replaced by a default
												// prompt. A missing key makes getString throw, which
												// ends the parse in the catch below.
												if (appVisonContent != null
														&& appVisonContent
																.equals("")) {
													appVisonContent = "检测到新版本，是否更新？";
													LogUtils.e("MainActivity1",
															appVisonContent);

												}
												if (versionNo != null
														&& res_url != null) {
													// The fields are assigned before message 0 is sent,
													// because handler reads them.
													newestVersion = versionNo;
													newestVersionContent = appVisonContent;
													newestVersionUrl = res_url;
													handler.sendEmptyMessage(0);
													saveVersionTshareper(
															newestVersion,
															newestVersionContent,
															newestVersionUrl);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).start(); // 子线程解析版本信息
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * SharedPreferences保存版本信息
	 * 
	 * @param newestVersion
	 * @param versionContent
	 * @param versionUrl
	 */
	private void saveVersionTshareper(String newestVersion,
			String versionContent, String versionUrl) {
		// All three version keys are written in a single commit.
		sp.edit().putString("newestversion", newestVersion)
				.putString("newestversioncontent", versionContent)
				.putString("newestversion_url", versionUrl).commit();
	}

	/**
	 * 程序退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key. Back presses go through the two-press exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;

	}

	/**
	 * Created on the main thread in a field initializer, so its messages run there. Message 0
	 * prompts when the server version string is non-empty and differs from the installed version
	 * name and a download URL exists: it lights the settings indicator and shows the update
	 * dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0:
				try {
					// If reading the version name fails, currentVersion keeps its previous value,
					// which starts out empty.
					currentVersion = yUtils.getVersionName(MainActivity.this);
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if (newestVersion != null && !newestVersion.equals("")
						&& !newestVersion.equals(currentVersion)
						&& !newestVersionUrl.equals("")) {
					mTabWidget.setIndicateDisplay(MainActivity.this, ConstantValues.SETTING_FRAGMENT_INDEX, true);
					showMessageDialog(1, "v" + newestVersion + "更新",
							newestVersionContent);
				}

				break;
			}
		}
	};

	/**
	 * Sharing service that onActivityResult asks for an SSO handler matching the request code.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The first press arms isExit and starts a Timer that resets it after 2000 ms. A second press
	 * inside that window stores ifToNewTask as "yes", finishes and ends the process.
	 */
	private void exitBy2Click() {

		if (isExit == false) {
			isExit = true;
			Toast.makeText(MainActivity.this, "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}

			}, 2000);

		} else {
			sp.edit().putString("ifToNewTask", "yes").commit();
			finish();
			System.exit(0);
		}

	}

	/**
	 * 弹出提示框
	 * 
	 * @param versiontype
	 * @param version_title
	 * @param versionContent
	 */
	public void showMessageDialog(final int versiontype,
			String version_title, String versionContent) {
		// versiontype 1 is an update prompt: it gets a cancel button, and accept opens
		// newestVersionUrl with an ACTION_VIEW intent. For other types, accept does nothing here.
		final MyDialog dialog = new MyDialog(MainActivity.this, version_title,
				versionContent);
		if (versiontype == 1) {
			dialog.addCancelButton("取消");
		}

		dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (versiontype == 1) {
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newestVersionUrl)));
				}

			}
		});

		dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		dialog.show();
	}

	/**
	 * 弹出提示框
	 * 
	 * @param content
	 *            , 弹出框的提示内容
	 * @param buttonstr
	 *            , 弹出框的按键名称
	 * 
	 */

	public void showSnackBar(String content, String buttonstr) {
		SnackBar snackbar = new SnackBar(this, content, buttonstr,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// API levels above 10 open the general settings screen; older ones open
						// the wireless settings screen.
						if (Build.VERSION.SDK_INT > 10) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_SETTINGS));
						} else {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				});

		snackbar.show();

	}

}
