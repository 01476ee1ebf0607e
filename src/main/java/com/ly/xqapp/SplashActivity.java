/*
 * Decides where the app goes at launch. processBiz loads the stored id and profile fields and
 * checks the network. With no stored id it asks the server for one keyed by the device serial and
 * saves the returned profile; otherwise it proceeds. After a 2-second delay openNextScreen chooses
 * message 0 or 1 from qx_firstTime. handler then starts WelcomeActivity, XQ_UserPostActivity or
 * MainActivity and finishes the splash. The profile check in handler uses the fields read in
 * processBiz, not the values requestData saves.
 */
package com.ly.xqapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ly.xqapp.bean.InitUniqueIdBean;
import com.ly.xqapp.json.InitUniqueIdJson;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SplashActivity extends BaseActivity {
	private String TAG = "SplashActivity";

	// Activity创建时候执行
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLayout();
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void loadLayout() {
		setContentView(R.layout.splash);
	}

	@Override
	protected void findViewById() {
	}

	@Override
	protected void setListener() {
	}

	String qx_uniqueId;

	String qx_firstTime;// 引导页浏览标识符，为空时进入欢迎页
	String imei;
	InitUniqueIdBean iuib_bean;
	/**
	 * Profile values read once in processBiz and checked by handler to choose between the profile
	 * form and the main screen.
	 */
	String user_height, user_weight, mysex, mybirthday, mynickname;

	@Override
	protected void processBiz() {
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		// 获取唯一标识符
		qx_uniqueId = sp.getString("qx_uniqueId", "");
		qx_firstTime = sp.getString("qx_firstTime", "");
		user_height = sp.getString("user_height", "");
		user_weight = sp.getString("user_weight", "");
		mysex = sp.getString("user_sex", "");
		mybirthday = sp.getString("user_birthday", "");
		mynickname = sp.getString("bound_nickname", "");

		// The serial read here is the only parameter of the id request.
		imei = yUtils.readTelephoneSerialNum(this);

		// Four cases: online without an id sends the request; online with an id proceeds after 2
		// seconds; offline without an id only shows a toast and stays on the splash; offline with
		// an id shows the toast and still proceeds.
		if (yUtils.isAccessNetwork(this)) {
			if (qx_uniqueId.equals("")) {
				requestData();
			} else {
				Log.e(TAG, qx_uniqueId);
				handler.postDelayed(openNextScreen, 2000);
			}
		} else {
			if (qx_uniqueId.equals("")) {
				Toast.makeText(this, "请检查当前网络", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请检查当前网络", Toast.LENGTH_SHORT).show();
				handler.postDelayed(openNextScreen, 2000);
			}
		}
	}

	FinalHttp fh;
	AjaxParams parameter;

	private void requestData() {
		parameter = new AjaxParams();
		parameter.put("imei", imei);
		fh = new FinalHttp();
		fh.post("https://www.heartapp.example/users/initUniqueId.jhtml", parameter,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								String result = t.toString();
								Log.e(TAG, result);
								iuib_bean = new InitUniqueIdJson()
										.parseJson(result);
								// Only msgInfo "success" is accepted; any other reply, a null body
								// or a parse error shows the same failure toast and leaves the
								// splash open.
								if (iuib_bean.msgInfo.equals("success")) {
									// A weight or height of "0" is stored as an empty string, e.g.
									// height "0" becomes "".
									if (iuib_bean.user.weight.equals("0")) {
										iuib_bean.user.weight = "";
									}
									if (iuib_bean.user.height.equals("0")) {
										iuib_bean.user.height = "";
									}
									// commit writes the id and profile before the delayed move is
									// scheduled.
									sp.edit()
											.putString("qx_uniqueId",
													iuib_bean.uniqueId)
											.putString("user_height",
													iuib_bean.user.height)
											.putString("user_weight",
													iuib_bean.user.weight)
											.putString("bound_nickname",
													iuib_bean.user.nickname)
											.putString("user_sex",
													iuib_bean.user.gender)
											.putString("user_birthday",
													iuib_bean.user.birthday)
											.putString(
													"bound_email",
													iuib_bean.user.boundloginemail)
											.commit();
									handler.postDelayed(openNextScreen, 2000);
								} else {
									Toast.makeText(SplashActivity.this, "请求数据失败，请稍后再试",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(SplashActivity.this, "请求数据失败，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(SplashActivity.this, "请求数据失败，请稍后再试",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Toast.makeText(SplashActivity.this, "请求数据失败，请稍后再试", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * what 1 goes on to the profile check and what 0 opens the welcome pages; both finish the
	 * splash with the same roll-up animation.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Height and weight are not checked; only an empty sex, birthday or nickname sends
				// the user to XQ_UserPostActivity.
				if (mysex.equals("") || mybirthday.equals("")
						|| mynickname.equals("")) {
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this,
							XQ_UserPostActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.roll_up, R.anim.roll);
				} else {
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.roll_up, R.anim.roll);
				}
			} else if (msg.what == 0) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, WelcomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.roll_up, R.anim.roll);
			}
		}
	};
	Runnable openNextScreen = new Runnable() {
		@Override
		public void run() {
			// An empty qx_firstTime sends message 0 (welcome pages); any stored value sends
			// message 1.
			if (qx_firstTime.equals("")) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	};
}
