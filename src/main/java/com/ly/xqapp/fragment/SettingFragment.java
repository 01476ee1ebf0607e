/*
 * Drives the settings screen: app info rows, a push-notification switch, version checking, the
 * account's VIP status, and an in-place account flow for binding an email, logging in and
 * recovering a password. onViewCreated looks up the views, wires every clickable one to onClick,
 * then processBiz restores state from sp, draws the header and asks the server for account info.
 * The account flow swaps between the settings ScrollView and bindloginUser_layout, whose string
 * tag records which sub-page is showing so the back button can step out one level. Network calls
 * run through FinalHttp callbacks, post what 0 or 1 to the handler to show or hide the spinner,
 * and set account fields that refrashUI then renders.
 */
package com.ly.xqapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.apush.service.OnlineService;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.LayoutRipple;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.gc.materialdesign.widgets.MyDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.ExChangeInfoActivity;
import com.ly.xqapp.PayOffActivity;
import com.ly.xqapp.R;
import com.ly.xqapp.XQ_ContentActivity;
import com.ly.xqapp.XQ_SuggestActivity;
import com.ly.xqapp.bean.PayRetrunBean;
import com.ly.xqapp.json.PayReturnJson;
import com.ly.xqapp.tools.ShareUtlis;
import com.ly.xqapp.tools.yUtils;
import com.ly.xqapp.utils.ConstantValues;
import com.ly.xqapp.utils.LogUtils;
import com.ly.xqapp.view.BouncyEditText;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

	/**
	 * Returned by getFragmentName, so the page start and end calls and several log lines share
	 * this name.
	 */
	private static final String TAG = "SettingFragment";

	public static SettingFragment newInstance() {
		// Takes no arguments; all starting state comes from sp in processBiz.
		return new SettingFragment();
	}

	private boolean isbinding = false;

	private ScrollView setting_scrollview;
	private RelativeLayout bindUser_layout;
	private LinearLayout account_layout;
	private LayoutRipple copyright;
	private LayoutRipple theory;
	private LayoutRipple checkVersion_R;
	private LayoutRipple suggest;
	private LayoutRipple share;
	private LayoutRipple mzsm_tv;
	private LayoutRipple contact;

	/**
	 * Account name from the last user-info reply; the repay button passes it as the username
	 * extra, and it stays null until that reply arrives.
	 */
	String loginName;
	private TextView vipVdata_tv;
	private TextView userType_tv;
	private CheckedTextView push_CTV;
	/**
	 * currentVersion comes from yUtils.getVersionName and the other three from sp in processBiz;
	 * checkVersion and the red-dot test both treat an empty newest version or an empty URL as no
	 * update.
	 */
	public String currentVersion = "";// 当前版本
	public String newestVersion = "";// 最新版本
	public String newestVersionContent = "";// 最新版本内容
	public String newestVersionUrl = "";// 最新版本地址
	private ProgressBarCircularIndeterminate progressBarCircularIndetermininate;

	ButtonFlat vip_repay_tv;
	private RelativeLayout vip_lin;
	private TextView versionnumber, title_tv;// 当前版本号
	private ImageView newversionW_iv, back_img;
	private WebView mzsm_WV;
	private Activity mActivity;

	private LinearLayout bindloginUser_layout, login_layout, bind_layout, setting_getpsw_lin;

	private TextView binded_bf;// 已绑定账号

	private TextView login_forgetpw_tv;// 忘记密码

	private BouncyEditText login_email_et;
	private BouncyEditText login_password_et;
	private ButtonRectangle bindlogin_br, login_br, setting_findemail_br;// 绑定并登陆按钮

	private BouncyEditText bind_email_et;
	private BouncyEditText bind_password_et;
	private BouncyEditText bind_password_again_et;// 确认密码

	private BouncyEditText setting_findemail_et;// 忘记密码的email

	private String bind_email_str;
	private String bind_password_str;
	private String bind_password_again_str;

	private LinearLayout setting_userinfo_layout;

	private TextView setting_nickname, setting_email, bind_tv;

	private ImageView setting_head_iv;
	// 绑定完后，保存下来
	private String binded_email;
	private String binded_nickname;
	/**
	 * Starts as "1", which refrashUI and initUI map to the boy avatar, with any other value giving
	 * the other avatar. processBiz overwrites it using a default of "1", onResume using an empty
	 * default.
	 */
	private String gender = "1";

	/**
	 * Sent as userid when binding or logging in; read from sp under qx_uniqueId in processBiz, so
	 * it is null until then.
	 */
	String uniqueId;

	/**
	 * Used only in onActivityResult to find the SSO handler that matches a returning request code.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * Holds push_state from sp, default true, and sets the starting check state of push_CTV.
	 */
	private boolean pushState = true;

	/**
	 * Bound to the thread that constructs the fragment, so the network callbacks toggle the
	 * spinner through it: what 0 shows it, what 1 hides it, other values do nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressBarCircularIndetermininate.setVisibility(View.VISIBLE);
				break;
			case 1:
				progressBarCircularIndetermininate.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for contexts, toasts and transitions; findViewById already reads the title string
		// through it, which works because onAttach runs before the view is created.
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery adds the returned view to container
		// itself.
		View view = inflater.inflate(R.layout.xq_v12_settingfragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: setListener and processBiz both dereference the view fields that
		// findViewById fills and would throw a NullPointerException if run first.
		findViewById(view);
		setListener();
		processBiz();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getFragmentName());
		LogUtils.e("SettingFragment", "////////////SettingFragment  onResume/////////////");
		// Refetch account info only when this shared flag is 1, then reset it to 0 so later
		// resumes skip the request until something sets it again.
		if (ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT == 1) {
			requestData_getUserInfo();
			ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT = 0;
		}
		// Reread the bound account on every resume so values written to sp while the screen was
		// hidden reach the header; gender defaults to empty here, so with no stored value
		// refrashUI picks the non-boy avatar.
		binded_email = sp.getString("bound_email", "");
		binded_nickname = sp.getString("bound_nickname", "");
		gender = sp.getString("gender", "");
		refrashUI();
	}
        
        
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with onPageStart in onResume under the same name from getFragmentName.
		MobclickAgent.onPageEnd(getFragmentName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public String getFragmentName() {
		return TAG;
	}

	private void startOtherActivity(Class<?> cls, int value) {

		Intent intent = new Intent(mActivity, cls);
		intent.putExtra("which", value);
		startActivity(intent);
		mActivity.overridePendingTransition(R.anim.roll_up, R.anim.roll);

	}

	// /以下为用户绑定功能代码

	@Override
	public void onClick(View v) {
		// One handler for every view registered in setListener; the cases cover the info rows, the
		// push switch, the repay button and the bind, login and forgot-password pages driven by
		// the tag on bindloginUser_layout.
		switch (v.getId()) { 
		case R.id.contact:
			startOtherActivity(XQ_ContentActivity.class,R.id.contact);
			break;
		case R.id.back_img:
			// Back steps out by tag: "1" bind page returns to the settings list and hides the
			// arrow, "2" login page returns to the bind page, "3" forgot-password page returns to
			// login. A null or empty tag returns early, and "0" matches no branch, so nothing
			// changes.
			if (bindloginUser_layout.getTag() == null || bindloginUser_layout.getTag().toString().equals("")) {
				return;
			} else if (bindloginUser_layout.getTag().toString().equals("1")) {
				// 在绑定页面
				setting_scrollview.setVisibility(View.VISIBLE);
				bindloginUser_layout.setVisibility(View.GONE);
				title_tv.setText("设置");
				back_img.setVisibility(View.GONE);
				bindloginUser_layout.setTag("0");
			} else if (bindloginUser_layout.getTag().toString().equals("2")) {
				// 在登录页面
				bind_layout.setVisibility(View.VISIBLE);
				login_layout.setVisibility(View.GONE);
				title_tv.setText("账户绑定");
				back_img.setVisibility(View.VISIBLE);
				bindloginUser_layout.setTag("1");
			} else if (bindloginUser_layout.getTag().toString().equals("3")) {
				// 在忘记密码页面
				login_layout.setVisibility(View.VISIBLE);
				setting_getpsw_lin.setVisibility(View.GONE);
				title_tv.setText("绑定并登录");
				// back_img stays visible because the login page still has a level above it.
				bindloginUser_layout.setTag("2");
			}
			break;

		case R.id.bindlogin_br:// 绑定页面的登陆按钮
			// Inputs are copied into the bind_* fields because boundUser reads the email and
			// password from them, not from the views.
			bind_email_str = bind_email_et.getEditableText().toString();
			bind_password_str = bind_password_et.getEditableText().toString();
			bind_password_again_str = bind_password_again_et.getEditableText().toString();
			// Validation returns the literal "ok" on success or a user-facing message otherwise;
			// only "ok" reaches the server call.
			String getVerifyReturn = verifyRegisteUser(bind_email_str, bind_password_str, bind_password_again_str);
			if (getVerifyReturn.equals("ok")) {
				// 1 selects the bind endpoint in boundUser; the login button passes 2.
				boundUser(1);
			} else {
				showCurrentToast(getVerifyReturn);
			}
			break;
		// Link for users who already bound an email: switch from the bind form to the login form
		// and set tag "2" so back returns to the bind form.
		case R.id.binded_bf:
			// 已绑定
			bind_layout.setVisibility(View.GONE);
			login_layout.setVisibility(View.VISIBLE);
			title_tv.setText("绑定并登录");
			back_img.setVisibility(View.VISIBLE);
			bindloginUser_layout.setTag("2");
			break;
		case R.id.login_br:// 登陆页面的登陆按钮
			// The login form reuses bind_email_str and bind_password_str, overwriting whatever the
			// bind form left there.
			bind_email_str = login_email_et.getEditableText().toString();
			bind_password_str = login_password_et.getEditableText().toString();
			String getVerifyReturn_login = verifyEmail_psw(bind_email_str, bind_password_str);
			if (getVerifyReturn_login.equals("ok")) {
				boundUser(2);
			} else {
				showCurrentToast(getVerifyReturn_login);
			}
			break;

		case R.id.login_forgetpw_tv:
			// 在登录页面点击了忘记密码
			setting_getpsw_lin.setVisibility(View.VISIBLE);
			login_layout.setVisibility(View.GONE);
			title_tv.setText("找回密码");
			bindloginUser_layout.setTag("3");
			break;

		case R.id.setting_findemail_br:
			// Checks only network and email format; the server reply decides which message the
			// user sees next.
			String getVerifyReturn_getpw = verifyEmail(setting_findemail_et.getText().toString());
			if (getVerifyReturn_getpw.equals("ok")) {
				requestData_getpsw(setting_findemail_et.getText().toString());
			} else {
				showCurrentToast(getVerifyReturn_getpw);
			}
			break;

		// Opens the account flow on its bind page; once an email is bound, refrashUI makes this
		// row unclickable.
		case R.id.bindUser_layout:
			setting_scrollview.setVisibility(View.GONE);
			bindloginUser_layout.setVisibility(View.VISIBLE);

			title_tv.setText("账户绑定");
			back_img.setVisibility(View.VISIBLE);
			bindloginUser_layout.setTag("1");

			break;
		case R.id.vip_repay_tv:// 再次支付
			MobclickAgent.onEvent(mActivity, "SecondPay");
			Intent PayoffIntent = new Intent(mActivity, PayOffActivity.class);
			// pay_r_l_type "2" and loginName from the last user-info reply go to PayOffActivity.
			PayoffIntent.putExtra("pay_r_l_type", "2");
			PayoffIntent.putExtra("username", loginName);
			startActivity(PayoffIntent);
			mActivity.overridePendingTransition(R.anim.roll_up, R.anim.roll);
			break;
		case R.id.push_CTV:// 推送开关
			// Toggle first, then branch on the new state, so push_state and the CMD extra sent to
			// OnlineService match what the switch now shows: SHOWNOTY when checked, NOSHOWNOTY
			// when not, with push_state committed synchronously.
			push_CTV.toggle();
			if (push_CTV.isChecked()) {
				Log.e(TAG, "PUSH_STATE");
				sp.edit().putBoolean("push_state", true).commit();
				Intent serviceIntent = new Intent(mActivity, OnlineService.class);
				serviceIntent.putExtra("CMD", "SHOWNOTY");
				mActivity.startService(serviceIntent);
			} else {
				Log.e(TAG, "PUSH_STATE");
				sp.edit().putBoolean("push_state", false).commit();
				Intent startSrv = new Intent(mActivity, OnlineService.class);
				startSrv.putExtra("CMD", "NOSHOWNOTY");
				mActivity.startService(startSrv);
			}
			break;

		case R.id.copyright:
			startOtherActivity(XQ_ContentActivity.class,R.id.copyright);
			break;
		case R.id.theory:
			startOtherActivity(XQ_ContentActivity.class,R.id.theory);
			break;
		case R.id.checkVersion_R:
			checkVersion();
			// The red dot beside the version number is hidden as soon as the row is tapped,
			// whatever the dialog says.
			newversionW_iv.setVisibility(ImageView.INVISIBLE);
			break;
		case R.id.suggest:
			startActivity(new Intent(mActivity, XQ_SuggestActivity.class));
			mActivity.overridePendingTransition(R.anim.roll_up, R.anim.roll);
			break;
		case R.id.share:
			MobclickAgent.onEvent(mActivity, "ShareEvent");
			shareMsg();
			break;
		case R.id.mzsm_tv:
			// This is the only info row that checks the network before opening its page; without a
			// network it shows a toast and opens nothing.
			if (!yUtils.isAccessNetwork(mActivity)) {
				yUtils.showCurrentToast(mActivity, "请检查当前网络");
				return;
			}
			startOtherActivity(XQ_ContentActivity.class,R.id.mzsm_tv);
			mActivity.overridePendingTransition(R.anim.roll_up, R.anim.roll);
			break;
		}

	}

	// /连接服务器获取密码
	private void requestData_getpsw(String email) {
		// Spinner on before the request; onFailure always hides it, onSuccess only when the
		// response is non-null.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
		AjaxParams parameter = new AjaxParams();
		parameter.put("email", email);
		Log.e(TAG, email);
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersXinyu/findPass.jhtml", parameter,

				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {

						if (t != null) {
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
							try {
								String result = t.toString();

								JSONObject jsonObject = new JSONObject(result);

								// msgType "1" shows the password-sent toast; any other value shows
								// the server's msgInfo text as is. A missing key throws
								// JSONException, which is caught and only printed.
								if (jsonObject.getString("msgType").equals("1")) {
									yUtils.showCurrentToast(mActivity, "密码已经发到您的邮箱");

								} else {
									yUtils.showCurrentToast(mActivity, jsonObject.getString("msgInfo"));
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						yUtils.showCurrentToast(mActivity, "请求失败，请稍后再试");

					}
				});
	}

	// /连接服务器绑定邮箱
	private void boundUser(final int type) {
		// The snackbar offers a jump to system settings, and execution continues to the request
		// either way.
		if (!yUtils.isAccessNetwork(mActivity)) {
			showSnackBar("没有可用的移动或无线网络，是否对网络进行设置", "是");
		}
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
		// type 1 posts to the bind endpoint and type 2 to the login endpoint, each with the same
		// four parameters.
		String post_url = null;
		if (type == 1) {
			post_url = "https://www.app-server.example/usersXinyu/boundEmail.jhtml";
		} else if (type == 2) {
			post_url = "https://www.app-server.example/usersXinyu/login.jhtml";
		}
		AjaxParams parameter = new AjaxParams();
		// userid comes from qx_uniqueId, imei from yUtils.readTelephoneSerialNum, and email and
		// password from the fields the click handler filled.
		parameter.put("userid", uniqueId);
		parameter.put("imei", yUtils.readTelephoneSerialNum(mActivity));
		parameter.put("email", bind_email_str);
		parameter.put("password", bind_password_str);
		FinalHttp fh = new FinalHttp();
		fh.post(post_url, parameter,

				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {

						// The spinner is hidden before parsing, so it disappears even when the
						// body is null or cannot be parsed.
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						if (t != null)
							try {
								String result = t.toString();

								JSONObject jsonObject = new JSONObject(result);
								String msgType = jsonObject.getString("msgType");
								Log.e(TAG, "DDDDDDDDDDDDDDDDDDDDD" + result);
								// msgType dispatch: "1" bound or logged in with the profile in the
								// reply, "2" opens the exchange-info screen, "3" email already
								// taken, "-1" a failure reported as bind or login by type. An
								// empty or unknown value changes nothing.
								if (msgType == null || msgType.equals("")) {

								} else if (jsonObject.getString("msgType").equals("1")) {
									// 如果成功返回用户信息
									binded_email = jsonObject.getString("email");
									binded_nickname = jsonObject.getString("nickname");
									gender = jsonObject.getString("gender");
									// The profile is saved to sp before initUI(1) so refrashUI and
									// later onResume calls read the same values; if email,
									// nickname or gender is missing, getString throws and the
									// catch shows the failure toast instead.
									sp.edit().putString("bound_email", binded_email)
											.putString("gender", gender).putString("bound_nickname", binded_nickname)
											.commit();
									initUI(1);
								} else if (jsonObject.getString("msgType").equals("2")) {
									// 跳转到兑换信息页面
									initUI(2);
								} else if (jsonObject.getString("msgType").equals("3")) {
									// 当前邮箱被占用
									initUI(3);
								} else if (jsonObject.getString("msgType").equals("-1")) {
									// 绑定或登录失败
									if (type == 1) {
										initUI(-1);
									} else {
										initUI(-2);
									}
								}

							} catch (Exception e) {
								// Any parse error, including a missing key, ends here with the
								// generic failure toast.
								e.printStackTrace();
								Toast.makeText(mActivity, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						Toast.makeText(mActivity, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();

					}
				});
	}

	/**
	 * Applies a boundUser result code: 1 returns to the settings list with the bound profile, 2
	 * opens ExChangeInfoActivity with the entered email, and 3, -1 and -2 only show a toast. Other
	 * values do nothing.
	 */
	private void initUI(int type) {
		if (type == 1) {
			// 绑定成功
			setting_scrollview.setVisibility(View.VISIBLE);
			bindloginUser_layout.setVisibility(View.GONE);
			back_img.setVisibility(View.GONE);
			// Tag "0" marks the flow as closed, so back taps do nothing until bindUser_layout sets
			// "1" again.
			bindloginUser_layout.setTag("0");
			if (gender.equals("1")) {
				setting_head_iv.setBackgroundResource(R.drawable.xq_v12_setting_user_img_boy);
			} else {
				setting_head_iv.setBackgroundResource(R.drawable.xq_v12_setting_user_img);
			}
			refrashUI();
		} else if (type == 2) {
			// 跳转到兑换信息页面
			Intent exchangIntent = new Intent(mActivity, ExChangeInfoActivity.class);
			// square_email carries the email typed into the form, not one from the reply.
			exchangIntent.putExtra("square_email", bind_email_str);
			startActivity(exchangIntent);
		} else if (type == 3) {
			// 当前邮箱被占用
			Toast.makeText(mActivity, "当前邮箱被占用", Toast.LENGTH_SHORT).show();
		} else if (type == -1) {
			// 绑定失败
			Toast.makeText(mActivity, "绑定失败,请稍后再试", Toast.LENGTH_SHORT).show();
		} else if (type == -2) {
			// 登录失败
			Toast.makeText(mActivity, "登录失败,请确认登录信息", Toast.LENGTH_SHORT).show();
		}
	}

	// /提示当前信息
	private void showCurrentToast(String str) {
		Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
	}

	// /验证登录信息格式
	private String verifyEmail_psw(String email, String psw) {
		// Returns "ok" or the first failure: network first, then a message chosen by which of
		// email format and the 6-character minimum failed. The four branches cover every
		// combination, so with a network the result is never empty. Example: a valid email with
		// "abc" fails only the length test and returns the at-least-6 message.
		String returnStr = "";
		if (!yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			returnStr = "请检查当前网络";
		} else {
			Log.e(TAG, email);
			if (yUtils.isEmailFormat(email) && psw.length() >= 6) {
				returnStr = "ok";
			} else if (!yUtils.isEmailFormat(email) && psw.length() >= 6) {
				returnStr = "请输入正确格式的邮箱";
			} else if (yUtils.isEmailFormat(email) && psw.length() < 6) {
				returnStr = "请确保密码至少6位";
			} else if (!yUtils.isEmailFormat(email) && psw.length() < 6) {
				returnStr = "请检查您的输入";
			}
		}
		return returnStr;
	}

	// /验证邮箱格式
	private String verifyEmail(String email) {
		// Works like verifyEmail_psw without the password test: network first, then email format.
		String returnStr = "";
		if (!yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			returnStr = "请检查当前网络";
		} else {
			if (yUtils.isEmailFormat(email)) {
				returnStr = "ok";
			} else {
				returnStr = "请输入正确格式的邮箱";
			}
		}
		return returnStr;
	}

	/***
	 * 验证绑定的邮箱和两次输入的密码
	 */

	private String verifyRegisteUser(String userName_user, String psw_user, String second_psw_user) {
		// Checks in order network, email format, password length of at least 6, then equality with
		// the confirmation, and returns the first failure or "ok". Example: a valid email with
		// "123456" and "123465" passes the length test and returns the mismatch message.
		String returnStr = "";

		if (!yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			returnStr = "请检查当前网络";
		} else {

			if (!yUtils.isEmailFormat(userName_user)) {
				returnStr = "请输入正确格式的邮箱";
			} else {

				if (psw_user.length() < 6) {
					returnStr = "请确保密码至少6位";
				} else {

					if (!psw_user.equals(second_psw_user)) {
						returnStr = "两次密码不一致";
					} else {
						returnStr = "ok";
					}
				}
			}
		}
		return returnStr;
	}

	// ///////分享SDK
	private void shareMsg() {
		// The two HomeFragment statics and 3 are passed straight to ShareUtlis, and the new
		// instance is not kept.
		new ShareUtlis(mActivity, null, HomeFragment.myMood, HomeFragment.myMY, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the SSO handler that mController's config holds for requestCode,
		// if there is one; other codes get only the superclass call.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);

		if (ssoHandler != null) {

			ssoHandler.authorizeCallBack(requestCode, resultCode, data);

			Log.d("", "#### ssoHandler.authorizeCallBack");
		}
	}

	private void checkVersion() {
		// An empty newest version, one equal to currentVersion, or an empty download URL all give
		// the up-to-date dialog; anything else gives the type 1 update dialog. Example:
		// currentVersion "1.2", newestVersion "1.3" and a non-empty URL give the "v1.3" update
		// dialog with the stored release notes.
		if (newestVersion == null || newestVersion.equals("")) {
			showMessageDialog(0, "v" + currentVersion + "版本", "当前为最新版本");
		} else if (newestVersion.equals(currentVersion) || newestVersionUrl.equals("")) {
			showMessageDialog(0, "v" + currentVersion + "版本", "当前为最新版本");
		} else {
			showMessageDialog(1, "v" + newestVersion + "更新", newestVersionContent);
		}
	}

	
	@Override
	protected void findViewById(View view) {
		// Views for the bind, login and forgot-password pages are looked up inside
		// bindloginUser_layout; the rest come from the whole fragment view.
		setting_scrollview = (ScrollView) view.findViewById(R.id.setting_scrollview);
		bindUser_layout = (RelativeLayout) view.findViewById(R.id.bindUser_layout);
		account_layout = (LinearLayout) view.findViewById(R.id.account_layout);
		copyright = (LayoutRipple) view.findViewById(R.id.copyright);// 版权
		theory = (LayoutRipple) view.findViewById(R.id.theory);// 理论
		checkVersion_R = (LayoutRipple) view.findViewById(R.id.checkVersion_R);// 检查更新
		suggest = (LayoutRipple) view.findViewById(R.id.suggest);// 建议
		share = (LayoutRipple) view.findViewById(R.id.share);// 分享
		mzsm_tv = (LayoutRipple) view.findViewById(R.id.mzsm_tv);// 免责声明
		contact = (LayoutRipple) view.findViewById(R.id.contact);
		vipVdata_tv = (TextView) view.findViewById(R.id.vipVdata_tv);// VIP有效期
		userType_tv = (TextView) view.findViewById(R.id.userType_tv);// 用户类型
		push_CTV = (CheckedTextView) view.findViewById(R.id.push_CTV);
		vip_repay_tv = (ButtonFlat) view.findViewById(R.id.vip_repay_tv);
		vip_lin = (RelativeLayout) view.findViewById(R.id.vip_lin);
		versionnumber = (TextView) view.findViewById(R.id.versionnumber);// 当前版本号
		newversionW_iv = (ImageView) view.findViewById(R.id.newversionW_iv);// 版本号后面的小红点
		progressBarCircularIndetermininate = (ProgressBarCircularIndeterminate) view
				.findViewById(R.id.progressBarCircularIndetermininate);// 加载中
		back_img = (ImageView) view.findViewById(R.id.back_img);// 返回按钮，在绑定和登录页面显示
		title_tv = (TextView) view.findViewById(R.id.title_tv);// 标题
		title_tv.setText(mActivity.getResources().getString(R.string.main_settingfragmenttitle));
		bindloginUser_layout = (LinearLayout) view.findViewById(R.id.bindloginUser_layout);
		bind_email_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.bind_email_et);
		bind_password_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.bind_password_et);
		bind_password_again_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.bind_password_again_et);
		login_email_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.login_email_et);
		login_password_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.login_password_et);

		login_layout=(LinearLayout)bindloginUser_layout.findViewById(R.id.login_layout);
		setting_getpsw_lin=(LinearLayout)bindloginUser_layout.findViewById(R.id.setting_getpsw_lin);
		bind_layout=(LinearLayout)bindloginUser_layout.findViewById(R.id.bind_layout);
		
		bindlogin_br = (ButtonRectangle) bindloginUser_layout.findViewById(R.id.bindlogin_br);
		login_br = (ButtonRectangle) bindloginUser_layout.findViewById(R.id.login_br);
		binded_bf = (TextView) bindloginUser_layout.findViewById(R.id.binded_bf);
		// Both links are underlined with an HTML u tag, and binded_bf also gets the paint
		// underline flag at the end.
		binded_bf.setText(Html.fromHtml("<u>已绑定邮箱?</u>"));
		login_forgetpw_tv = (TextView) bindloginUser_layout.findViewById(R.id.login_forgetpw_tv);
		login_forgetpw_tv.setText(Html.fromHtml("<u>忘记密码?</u>"));
		setting_findemail_et = (BouncyEditText) bindloginUser_layout.findViewById(R.id.setting_findemail_et);
		setting_findemail_br = (ButtonRectangle) bindloginUser_layout.findViewById(R.id.setting_findemail_br);

		setting_userinfo_layout = (LinearLayout) view.findViewById(R.id.setting_userinfo_layout);
		setting_nickname = (TextView) view.findViewById(R.id.setting_nickname);
		setting_email = (TextView) view.findViewById(R.id.setting_email);
		bind_tv = (TextView) view.findViewById(R.id.bind_tv);
		setting_head_iv = (ImageView) view.findViewById(R.id.setting_head_iv);

		binded_bf.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
	}

	
	@Override
	protected void setListener() {
		// Every view here routes to onClick, so a new clickable view needs a line here and a case
		// there.
		theory.setOnClickListener(this);
		copyright.setOnClickListener(this);
		contact.setOnClickListener(this);
		checkVersion_R.setOnClickListener(this);
		share.setOnClickListener(this);
		suggest.setOnClickListener(this);
		vip_repay_tv.setOnClickListener(this);
		mzsm_tv.setOnClickListener(this);
		push_CTV.setOnClickListener(this);// 推送开关
		bindUser_layout.setOnClickListener(this);// 绑定
		bindlogin_br.setOnClickListener(this);
		login_br.setOnClickListener(this);
		binded_bf.setOnClickListener(this);
		back_img.setOnClickListener(this);
		login_forgetpw_tv.setOnClickListener(this);// 忘记密码
		setting_findemail_br.setOnClickListener(this);
	}

	public void showMessageDialog(final int versiontype, String version_title, String versionContent) {

		// Type 1 is the update dialog: it gets a cancel button, and accept opens newestVersionUrl.
		// For any other type the accept listener does nothing, and the cancel listener is always
		// empty.
		MyDialog dialog = new MyDialog(mActivity, version_title, versionContent);
		if (versiontype == 1) {
			dialog.addCancelButton("取消");
		}
		dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (versiontype == 1) {
					// checkVersion picks type 1 only when this URL is non-empty.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newestVersionUrl)));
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

	@Override
	protected void processBiz() {
		// currentVersion is read first so the red-dot test below compares against it; if the
		// lookup throws, it keeps its empty default.
		try {
			currentVersion = yUtils.getVersionName(mActivity);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Restore saved state from sp: install id, cached newest-version data, push switch and
		// bound account, with gender defaulting to "1".
		uniqueId = sp.getString("qx_uniqueId", "");
		newestVersion = sp.getString("newestversion", "");
		newestVersionContent = sp.getString("newestversioncontent", "");
		newestVersionUrl = sp.getString("newestversion_url", "");
		pushState = sp.getBoolean("push_state", true);
		binded_email = sp.getString("bound_email", "");
		binded_nickname = sp.getString("bound_nickname", "");
		gender = sp.getString("gender", "1");
		// The header is drawn from saved values at once; requestData_getUserInfo below may redraw
		// it when the server answers.
		refrashUI();

		// Same condition as the update branch of checkVersion, so the red dot appears exactly when
		// tapping the row would offer an update.
		if (newestVersion != null && !newestVersion.equals("") && !newestVersion.equals(currentVersion)
				&& !newestVersionUrl.equals("")) {
			newversionW_iv.setVisibility(ImageView.VISIBLE);
		}
		try {
			currentVersion = yUtils.getVersionName(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		versionnumber.setText(currentVersion);// 当前版本号
		requestData_getUserInfo();
		Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>pushState:" + pushState);
		if (pushState) {
			push_CTV.setChecked(true);
		} else {
			push_CTV.setChecked(false);
		}

	}

	private void refrashUI() {
		// A null or empty bound email means unbound: the row stays tappable with the default
		// avatar. Otherwise the row is made unclickable, the bind prompt hidden, and the nickname,
		// email and gender avatar shown.
		if (binded_email == null || binded_email.equals("")) {
			bindUser_layout.setClickable(true);
			setting_head_iv.setBackgroundResource(R.drawable.xq_v12_setting_userimg);

		} else {
			bindUser_layout.setClickable(false);
			bind_tv.setVisibility(View.GONE);
			setting_nickname.setText(binded_nickname);
			setting_userinfo_layout.setVisibility(View.VISIBLE);
			setting_email.setText(binded_email);
			if (gender.equals("1")) {
				setting_head_iv.setBackgroundResource(R.drawable.xq_v12_setting_user_img_boy);
			} else {
				setting_head_iv.setBackgroundResource(R.drawable.xq_v12_setting_user_img);
			}
		}
	}

	private void requestData_getUserInfo() {
		AjaxParams parameter = new AjaxParams();

		// Only the device serial from yUtils is posted.
		parameter.put("imei", yUtils.readTelephoneSerialNum(mActivity));

		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersRegist/aboutUser.json", parameter,

		new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {

				if (t != null) {
					try {
						String result = t.toString();
						JSONObject jsonObject = new JSONObject(result);
						Log.e("msgType", jsonObject.getString("msgType"));
						// Only msgType "1" is applied; any other value, a parse error or a failed
						// request leaves the screen as it was.
						if (jsonObject.getString("msgType").equals("1")) {
							Log.e(TAG, "result:" + result);
							// PayReturnJson parses the whole body again into the bean that initUI
							// renders.
							PayRetrunBean prb = new PayReturnJson().parseJson(result);
							initUI(prb);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {

			}
		});
	}

	public void initUI(PayRetrunBean prb) {
		// The server's loginname and nickname replace the stored bound account, then drive
		// refrashUI below.
		sp.edit().putString("bound_email", prb.loginname).putString("bound_nickname", prb.nickname).commit();
		// status "2" is an advanced account showing its end date and "3" an advanced account shown
		// as expired, both with the repay button; any other status is a regular user and leaves
		// the VIP views untouched.
		if (prb.status.equals("2")) {// 2是高级账户
			account_layout.setVisibility(View.VISIBLE);
			userType_tv.setText("高级用户");
			vip_repay_tv.setVisibility(View.VISIBLE);
			vip_lin.setVisibility(View.VISIBLE);
			vipVdata_tv.setText(prb.endtimestr);
		} else if (prb.status.equals("3")) {
			account_layout.setVisibility(View.VISIBLE);
			userType_tv.setText("高级用户");
			vip_repay_tv.setVisibility(View.VISIBLE);
			vip_lin.setVisibility(View.VISIBLE);
			vipVdata_tv.setText("已过期");
		} else {
			account_layout.setVisibility(View.VISIBLE);
			userType_tv.setText("普通用户");
		}
		// loginName feeds the username extra of the repay button.
		loginName = prb.loginname;
		binded_email = prb.loginname;
		binded_nickname = prb.nickname;
		refrashUI();
	}

	// /显示底部的网络设置提示
	public void showSnackBar(String content, String buttonstr) {

		// The snackbar button opens the general settings screen above API 10, otherwise the
		// wireless settings screen.
		new SnackBar(mActivity, content, buttonstr, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转至“系统设置 < 无线和网络”界面
				if (Build.VERSION.SDK_INT > 10) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));

				}

			}
		}).show();

	}
}
