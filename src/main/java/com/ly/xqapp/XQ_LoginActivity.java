/*
 * Runs a sign-in screen with four panels (intro, login, register, password recovery) that onClick
 * shows or hides in turn. Each submit button first goes through a validator that returns "ok" or a
 * message to toast, and only on "ok" starts an async FinalHttp POST. The POST callbacks read
 * msgType from the JSON reply, where "1" means accepted. On an accepted login the status field
 * picks the next step: mark the home page as paid, or open PayOffActivity for payment or renewal.
 * Each request creates the shared pDialog, and its callbacks dismiss it.
 */
package com.ly.xqapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.xqapp.bean.PayRetrunBean;
import com.ly.xqapp.json.PayReturnJson;
import com.ly.xqapp.tools.yUtils;
import com.ly.xqapp.utils.ConstantValues;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class XQ_LoginActivity extends BaseActivity {
	private String TAG="XQ_LoginActivity";
	private Button login_btn ,registe_btn;
	private Button complete_btn ;
	private Button getpsw_btn ;

	private LinearLayout  login_lin , intro_lin, register_lin,getpsw_lin;
	private EditText email_number_et, pwd_et, pwd_again_et,getpsw_et,userCount_et,password_et;
	private TextView payedUserWel_tv,forget_tv;
	private Button payUserWel_btn;
	/**
	 * Replaced by showProgressDialog on every request, so the callbacks always dismiss the dialog
	 * of the most recent request.
	 */
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before loadLayout inflates the content view, because a theme set after
		// inflation does not restyle views that already exist.
		setTheme(R.style.Transparent);
		loadLayout();
		// This order matters: the fields are only non-null once findViewById has run after the
		// layout is set, and setListener dereferences them.
		findViewById();
		setListener();
		processBiz();
	}
	
	@Override
	public void onClick(View v){
		if (v.getId()==R.id.registe_btn) {
			//注册界面
			login_lin.setVisibility(View.GONE);
			register_lin.setVisibility(View.VISIBLE);
		}else if ((v.getId()==R.id.complete_btn)) {
			// The validator returns the literal "ok" on success; any other string is a user-facing
			// error shown as a toast.
			String getVerifyReturn = verifyRegisteUser(email_number_et.getText().toString(), pwd_et.getText().toString(), pwd_again_et.getText().toString());
			if (getVerifyReturn.equals("ok")) {
				requestData_registe(email_number_et.getText().toString(), pwd_et.getText().toString());
			}else {
				showCurrentToast(getVerifyReturn);
			}
		}else if ((v.getId()==R.id.login_btn)) {
			String getVerifyReturn = verifyEmail_psw(userCount_et.getText().toString(), password_et.getText().toString());
			if (getVerifyReturn.equals("ok")) {
				requestData_login(userCount_et.getText().toString(), password_et.getText().toString());
			}else {
				showCurrentToast(getVerifyReturn);
			}
		}else if ((v.getId()==R.id.payUserWel_btn)) {
			//已付费用户
			intro_lin.setVisibility(View.GONE);
			login_lin.setVisibility(View.VISIBLE);
		}else if ((v.getId()==R.id.payedUserWel_tv)) {
			//已付费用户
			intro_lin.setVisibility(View.GONE);
			login_lin.setVisibility(View.VISIBLE);
		}else if ((v.getId()==R.id.forget_tv)) {
			//忘记密码
			intro_lin.setVisibility(View.GONE);
			login_lin.setVisibility(View.GONE);
			getpsw_lin.setVisibility(View.VISIBLE);
		}else if ((v.getId()==R.id.getpsw_btn)) {
			//忘记密码
			String getVerifyReturn = verifyEmail(getpsw_et.getText().toString());
			if (getVerifyReturn.equals("ok")) {
				requestData_getpsw(getpsw_et.getText().toString());
			}else {
				showCurrentToast(getVerifyReturn);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Posts loginname, password and the device serial from yUtils to the login endpoint; the reply
	 * is handled on the callback below.
	 */
	public void requestData_login(final String userName,final String psw){
		showProgressDialog();
		//构造请求参数
		AjaxParams parameter = new AjaxParams();
		parameter.put("loginname", userName);
		parameter.put("password", psw);
		parameter.put("imei", yUtils.readTelephoneSerialNum(this));
		Log.e(TAG,userName);

		FinalHttp fh = new FinalHttp();
		fh.post("https://www.app-server.example/usersRegist/login.jhtml",parameter, 
				new AjaxCallBack<Object>() {

			public void onSuccess(Object t) {

				if (t != null) {
					try {
						String result = t.toString();
						org.json.JSONObject jsonObject = new org.json.JSONObject(result);
						Log.e(TAG, result);
						Log.e("msgType", jsonObject.getString("msgType"));
						Log.e(TAG, "result:"+result);

						// An accepted reply is parsed again into a PayRetrunBean. A status outside
						// "1"/"2"/"3" leaves the activity open, and only the dialog is dismissed.
						if (jsonObject.getString("msgType").equals("1")) {
							PayRetrunBean prb = new PayReturnJson().parseJson(result);
							if (prb.status.equals("2")) {
								//以付费，去刷新首页
								ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT = 1;
								finish();
								Toast.makeText(XQ_LoginActivity.this, "刷新当前页面", Toast.LENGTH_SHORT).show();
								finish();
							}else if (prb.status.equals("3")) {
								//已过期
								Toast.makeText(XQ_LoginActivity.this, "当前用户套餐已过期，请续费", Toast.LENGTH_SHORT).show();
								Intent PayoffIntent = new Intent(XQ_LoginActivity.this, PayOffActivity.class);
								// pay_r_l_type "2" tells PayOffActivity this is a renewal of an
								// expired plan; "1" below marks a user who has never paid.
								PayoffIntent.putExtra("pay_r_l_type", "2");
								PayoffIntent.putExtra("username", userName);
								startActivity(PayoffIntent);
								finish();
							}else if (prb.status.equals("1")) {
								Toast.makeText(XQ_LoginActivity.this, "没有付费用户，请付费", Toast.LENGTH_SHORT).show();
								Intent PayoffIntent = new Intent(XQ_LoginActivity.this, PayOffActivity.class);
								PayoffIntent.putExtra("pay_r_l_type", "1");
								PayoffIntent.putExtra("username", userName);
								startActivity(PayoffIntent);
								finish();
							}
						}else {
							Toast.makeText(XQ_LoginActivity.this, jsonObject.getString("msgInfo"), Toast.LENGTH_SHORT).show();
							finish();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// This sits outside the null check and the try, so the dialog closes even when the
				// body is null or parsing fails.
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			public void onFailure(Throwable t, String strMsg) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				Toast.makeText(XQ_LoginActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Registers with loginname and password only, with no device serial. An accepted registration
	 * goes straight to payment as an unpaid user (pay_r_l_type "1").
	 */
	public void requestData_registe(final String userName,final String psw){
		showProgressDialog();
		//构造请求参数
		AjaxParams parameter = new AjaxParams();
		parameter.put("loginname", userName);
		parameter.put("password", psw);
		Log.e(TAG,userName);

		FinalHttp fh = new FinalHttp();
		fh.post("https://www.app-server.example/usersRegist/regist.jhtml",parameter, 
				new AjaxCallBack<Object>() {

			public void onSuccess(Object t) {
				if (t != null) {
					try {
						String result = t.toString();
						org.json.JSONObject jsonObject = new org.json.JSONObject(result);
						Log.e(TAG, result);
						Log.e("msgType", jsonObject.getString("msgType"));

						if (jsonObject.getString("msgType").equals("1")) {
							Intent PayoffIntent = new Intent(XQ_LoginActivity.this, PayOffActivity.class);
							PayoffIntent.putExtra("pay_r_l_type", "1");
							PayoffIntent.putExtra("username", userName);
							startActivity(PayoffIntent);

							finish();
						}else {
							Toast.makeText(XQ_LoginActivity.this, jsonObject.getString("msgInfo"), Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			public void onFailure(Throwable t, String strMsg) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				Toast.makeText(XQ_LoginActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	//获取密码
	public void requestData_getpsw(final String userName){
		showProgressDialog();
		//构造请求参数
		AjaxParams parameter = new AjaxParams();
		parameter.put("loginname", userName);
		Log.e(TAG,userName);

		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersRegist/findPass.jhtml",parameter, 
				new AjaxCallBack<Object>() {

			public void onSuccess(Object t) {
				if (t != null) {
					try {
						String result = t.toString();
						org.json.JSONObject jsonObject = new org.json.JSONObject(result);
						Log.e(TAG, result);
						Log.e("msgType", jsonObject.getString("msgType"));
						Log.e(TAG, "result:"+result);

						if (jsonObject.getString("msgType").equals("1")) {
							Toast.makeText(XQ_LoginActivity.this, "密码已经发到您的邮箱", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(XQ_LoginActivity.this, jsonObject.getString("msgInfo"), Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				finish();
			}

			public void onFailure(Throwable t, String strMsg) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				Toast.makeText(XQ_LoginActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void showCurrentToast(String getVerifyReturn) {
		Toast.makeText(XQ_LoginActivity.this, getVerifyReturn, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in a fixed order and the first failure wins: network, email format, length of at
	 * least 6, then match. For example, a valid email with "abc12" and "xyz" returns the length
	 * message, not the mismatch one.
	 */
	private String verifyRegisteUser(String userName_user, String psw_user, String second_psw_user) {
		String returnStr;
		if (yUtils.isAccessNetwork(getApplicationContext())) {
			if (yUtils.isEmailFormat(userName_user)) {
				if (psw_user.length()>=6) {
					if (!psw_user.equals(second_psw_user)) {
						returnStr = "两次密码不一致";
					}else {
						returnStr = "ok";
					}
				}else {
					returnStr = "请确保密码至少6位";
				}

			}else {
				returnStr = "请输入正确格式的邮箱";
			}
		}else {
			returnStr = "请检查当前网络";
		}

		return returnStr;
	}

	/**
	 * The four branches cover every combination of email validity and password length, so when the
	 * network is up the initial "" is always overwritten. For example, "foo" with "1234" fails
	 * both checks and gets the generic "check your input" message.
	 */
	private String verifyEmail_psw(String email,String psw){
		String returnStr = "";
		if (yUtils.isAccessNetwork(getApplicationContext())) {
			Log.e(TAG,email);
			if (yUtils.isEmailFormat(email)&&psw.length()>=6) {
				returnStr = "ok";
			}else if (!yUtils.isEmailFormat(email)&&psw.length()>=6) {
				returnStr = "请输入正确格式的邮箱";
			}else if (yUtils.isEmailFormat(email)&&psw.length()<6) {
				returnStr = "请确保密码至少6位";
			}else if (!yUtils.isEmailFormat(email)&&psw.length()<6) {
				returnStr = "请检查您的输入";

			}
		}else {
			returnStr = "请检查当前网络";

		}


		return returnStr;
	}

	/**
	 * Used by the recovery panel: it requires network access and an email-shaped address, and
	 * nothing else.
	 */
	private String verifyEmail(String email){
		String returnStr;
		if (yUtils.isAccessNetwork(getApplicationContext())) {
			if (yUtils.isEmailFormat(email)) {
				returnStr = "ok";
			}else {
				returnStr = "请输入正确格式的邮箱";
			}
		}else {
			returnStr = "请检查当前网络";

		}

		return returnStr;
	}

	protected void loadLayout() {
		setContentView(R.layout.login);
	}
	protected void findViewById() {
		registe_btn = (Button)findViewById(R.id.registe_btn);
		login_btn = (Button)findViewById(R.id.login_btn);
		login_lin = (LinearLayout)findViewById(R.id.login_lin);
		register_lin = (LinearLayout)findViewById(R.id.register_lin);
		complete_btn = (Button)findViewById(R.id.complete_btn);
		intro_lin = (LinearLayout)findViewById(R.id.intro_lin);
		getpsw_lin = (LinearLayout)findViewById(R.id.getpsw_lin);
		userCount_et = (EditText)findViewById(R.id.userCount_et);
		password_et = (EditText)findViewById(R.id.password_et);
		getpsw_btn = (Button)findViewById(R.id.getpsw_btn);
		getpsw_et = (EditText)findViewById(R.id.getpsw_et);
		email_number_et = (EditText)findViewById(R.id.email_number_et);
		pwd_et = (EditText)findViewById(R.id.pwd_et);
		pwd_again_et = (EditText)findViewById(R.id.pwd_again_et);
		payedUserWel_tv = (TextView)findViewById(R.id.payedUserWel_tv);
		forget_tv = (TextView)findViewById(R.id.forget_tv);
		payUserWel_btn = (Button)findViewById(R.id.payUserWel_btn);
	}

	protected void setListener() {
		login_btn.setOnClickListener(this);
		registe_btn.setOnClickListener(this);
		complete_btn.setOnClickListener(this);
		registe_btn.setOnClickListener(this);
		payUserWel_btn.setOnClickListener(this);
		forget_tv.setOnClickListener(this);
		payedUserWel_tv.setOnClickListener(this);
		getpsw_btn.setOnClickListener(this);
	}

	/**
	 * Only logs the device serial; nothing else is set up here.
	 */
	protected void processBiz() {
		Log.e(TAG, "IMEI"+ yUtils.readTelephoneSerialNum(this));
	}

	/**
	 * Builds a new dialog on every call. The back key can cancel it, but touching outside cannot.
	 * Cancelling only hides it: the HTTP request keeps running and its callback still acts.
	 */
	private void showProgressDialog(){
		pDialog = new ProgressDialog(this);
		// Showing progress dialog before making http 
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage("正在加载");
		pDialog.show();
	}
}
