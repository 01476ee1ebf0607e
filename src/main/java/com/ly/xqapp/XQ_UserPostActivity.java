/*
 * Shows a profile form (nickname, height, weight, birthday, sex) filled from shared preferences,
 * checks it, and posts it to a server, writing the values back to preferences when the reply
 * reports success. Once that request returns, it opens CameraActivity for a measurement. The
 * double array it returns is joined into a comma string and posted as a record before moving on to
 * MainActivity. The click handlers, validators and network callbacks share the parsed strings,
 * mysex, birthdaystring and year/month/day fields, so the validators must run before the request
 * parameters are built.
 */
package com.ly.xqapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class XQ_UserPostActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnFocusChangeListener {

	private String TAG = "XQ_UserPostActivity";
	private ImageView commit;
	private LinearLayout xq_usercontent_lin;
	private LinearLayout progress_layout;
	private EditText nickname_edt;
	private PopupWindow mPopupWindow;
	private EditText height;
	private EditText weight;

	private int heightint;
	private int weightint;
	private String heightString;
	private String weightstring;
	private TextView birthday;
	/**
	 * Sent as is when no birthday is stored and the user never picks a date.
	 */
	private String birthdaystring = "1990-10-11";
	private TextView sexchoose;

	private String nicknameString;

	/**
	 * Seed the date picker; month is zero-based as Calendar returns it, which is why updateDate
	 * adds one.
	 */
	private int year;
	private int month;
	private int day;
	private String month_str;
	private String day_str;
	FinalHttp fh;
	AjaxParams parameter;
	/**
	 * "1" is set by the man option and "0" by the woman option; the default "1" is sent when
	 * nothing is stored or chosen.
	 */
	private String mysex = "1";
	private String uniqueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: views must be bound before listeners are attached and before processBiz
		// fills them from preferences.
		loadLayout();
		findViewById();
		setListener();
		processBiz();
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

	@Override
	protected void loadLayout() {
		setContentView(R.layout.xq_useredit);
	}

	@Override
	protected void findViewById() {
		xq_usercontent_lin = (LinearLayout) this.findViewById(R.id.xq_usercontent_lin);
		progress_layout = (LinearLayout) this.findViewById(R.id.progress_layout);
		sexchoose = (TextView) this.findViewById(R.id.sexchoose);

		nickname_edt = (EditText) this.findViewById(R.id.nickname_edt);
		height = (EditText) this.findViewById(R.id.height);
		weight = (EditText) this.findViewById(R.id.weight);
		commit = (ImageView) this.findViewById(R.id.commit);
		birthday = (TextView) this.findViewById(R.id.birthday);
		// The picker starts on today's date until a stored or picked date replaces year, month and
		// day.
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		year = mycalendar.get(Calendar.YEAR);
		month = mycalendar.get(Calendar.MONTH);
		day = mycalendar.get(Calendar.DATE);
		// Built once here, so the popup exists before any click on sexchoose tries to show it.
		initPopupWindow(R.layout.popupwindow_sex);

	}

	public void initPopupWindow(int resId) {
		// Both options in the inflated view send their clicks back to this activity's onClick.
		View view_new = getLayoutInflater().inflate(R.layout.popupwindow_sex,
				null, false);
		TextView textView = (TextView) view_new.findViewById(R.id.man);
		textView.setOnClickListener(this);
		TextView wm_TextView = (TextView) view_new.findViewById(R.id.woman);
		wm_TextView.setOnClickListener(this);
		mPopupWindow = new PopupWindow(view_new,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.update();
		mPopupWindow.setTouchable(true);
		// Not focusable, with outside touches enabled; onTouchEvent below also dismisses it when
		// the activity gets a touch.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(true);
	}

	@Override
	protected void setListener() {
		// Height and weight are checked again whenever their focus changes, so an out-of-range
		// value shows a toast early.
		height.setOnFocusChangeListener(this);
		weight.setOnFocusChangeListener(this);
		commit.setOnClickListener(this);
		birthday.setOnClickListener(this);
		sexchoose.setOnClickListener(this);
	}

	@Override
	protected void processBiz() {
		// Empty string when no id is stored; it is still sent with both requests.
		uniqueId = sp.getString("qx_uniqueId", "");
		Log.e(">>>>>>>>>>>>>>>>>>>>>>>>>", uniqueId);

		height.setText(sp.getString("user_height", ""));
		weight.setText(sp.getString("user_weight", ""));
		birthday.setText(sp.getString("user_birthday", ""));
		// Only a non-empty stored birthday replaces the default date string.
		if (!birthday.getText().toString().equals("")) {
			birthdaystring = birthday.getText().toString();
		}

		String nickname = sp.getString("bound_nickname", "");
		if (nickname.equals("")) {
			nickname_edt.setText("");
		} else {
			nickname_edt.setText(nickname);
		}
		String my_sex_new = sp.getString("user_sex", "");
		// Any stored value other than "1" or "0" leaves the label unchanged and mysex at its
		// default "1".
		if (my_sex_new.equals("1")) {
			sexchoose.setText("男");
		} else if (my_sex_new.equals("0")) {
			sexchoose.setText("女");
			mysex = "0";
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.birthday) {
			DatePickerDialog dpd = new DatePickerDialog(this, Datelistener,
					year, month, day);
			dpd.show();
		} else if (v.getId() == R.id.sexchoose) {
			// Guard keeps a visible popup from being shown a second time.
			if (!mPopupWindow.isShowing()) {
				mPopupWindow.showAsDropDown(sexchoose);
			}
		} else if (v.getId() == R.id.man) {
			sexchoose.setText("男");
			mysex = "1";
			mPopupWindow.dismiss();
		} else if (v.getId() == R.id.woman) {
			sexchoose.setText("女");
			mysex = "0";
			mPopupWindow.dismiss();
		} else if (v.getId() == R.id.commit) {
			// With no network, a snack bar offers to open settings instead of sending.
			if (yUtils.isAccessNetwork(this)) {
				
				userRequestData();
			}else {
				showSnackBar("没有可用的移动或无线网络，是否对网络进行设置", "是");
			}
		}
	}

	private void userRequestData() {
		// All three validators run, not short-circuited, so each fills its string field and can
		// show its own toast before the combined check.
		userboolean = checkuser();
		heightboolean = checkheight();
		weightboolean = checkweight();
		
		Log.e(TAG, uniqueId);
		// An empty height or weight counts as valid, so empty strings can be sent for them.
		if (userboolean == true && heightboolean == true
				&& weightboolean == true) {
			parameter = new AjaxParams();
			parameter.put("uniqueId", uniqueId);
			parameter.put("nickname", nicknameString);
			parameter.put("height", heightString);
			parameter.put("weight", weightstring);
			parameter.put("birthday", birthdaystring);
			parameter.put("gender", mysex);
			fh = new FinalHttp();
			fh.post("http://www.app-server.example/users/updateUserInfo.jhtml",
					parameter, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null) {
								try {
									String result = t.toString();
									Log.e(TAG, result);
									JSONObject obj = new JSONObject(result);
									// Only a msgInfo of "success" saves the values locally; any
									// other reply or a parse error skips saving.
									if (obj != null
											&& obj.getString("msgInfo").equals(
													"success")) {
										Toast.makeText(XQ_UserPostActivity.this,
												"信息保存成功，赶紧去测试一下吧", Toast.LENGTH_SHORT).show();
										// commit writes to disk synchronously, so the values are
										// stored before the camera screen opens.
										sp.edit()
												.putString("user_height",
														heightString)
												.putString("user_weight",
														weightstring)
												.putString("bound_nickname",
														nicknameString)
												.putString("user_sex", mysex)
												.commit();
										sp.edit().putString("user_birthday",
												birthdaystring).commit();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							// Request code 291 marks the camera measurement result
							Intent intent = new Intent(
									XQ_UserPostActivity.this,
									CameraActivity.class);
							// Reached on every onSuccess call, including null or non-success
							// replies, so the measurement step follows whether or not the profile
							// was saved.
							intent.putExtra("camera index", 0);
							intent.putExtra("flash on", true);
							startActivityForResult(intent, 291);
							overridePendingTransition(R.anim.roll_up,
									R.anim.roll);
						}
					});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or no result data such as after a cancelled camera, goes
		// straight to MainActivity.
		if (requestCode == 291 && data != null) {
			double[] d = data.getDoubleArrayExtra("request data");
			StringBuilder sb = new StringBuilder();
			System.out.println(d.length);
			// Each value gets a trailing comma, so {1.5, 2.0} becomes "1.5,2.0,".
			for (double dd : d) {
				sb.append(dd + ",");
			}
			Log.e("d数组的长度",sb.toString());
			Toast.makeText(this, "拼命加载中", Toast.LENGTH_SHORT).show();
			requestData(sb.toString());
		} else {
			Intent main_xq_mood = new Intent(XQ_UserPostActivity.this,MainActivity.class);
			startActivity(main_xq_mood);
			finish();
			overridePendingTransition(R.anim.roll_up,R.anim.roll);
		}
	}

	private void requestData(String mydata) {
			
		// Hides the form and shows the progress view while the record is posted.
		xq_usercontent_lin.setVisibility(View.GONE);
		progress_layout.setVisibility(View.VISIBLE);
		parameter = new AjaxParams();
		parameter.put("uniqueId", uniqueId);
		parameter.put("data", mydata);
		fh = new FinalHttp();
		fh.post("http://www.app-server.example/moodRecords/addMoodRecord.jhtml", parameter , new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				if (t != null) {
					// Marks the first run as done; a success with null t does nothing and leaves
					// the progress view up.
					sp.edit().putString("qx_firstTime", "yes").commit();
					Intent main_xq_intent = new Intent(XQ_UserPostActivity.this, MainActivity.class);
					startActivity(main_xq_intent);
					finish();
					overridePendingTransition(R.anim.roll_up, R.anim.roll);
				}
			};
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				// Failure takes the same path as success, so the user reaches MainActivity even if
				// the record was not stored.
				sp.edit().putString("qx_firstTime", "yes").commit();
				Intent main_xq_mood =  new Intent(XQ_UserPostActivity.this, MainActivity.class);
				startActivity(main_xq_mood);
				finish();
				overridePendingTransition(R.anim.roll_up, R.anim.roll);
			}
		});
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Null check covers touches that arrive before the popup is built.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Hold the latest validator results, set only in userRequestData.
	 */
	boolean userboolean = false;
	boolean heightboolean = false;
	boolean weightboolean = false;

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hasFocus is ignored, so each check runs both on gaining and on losing focus.
		switch (v.getId()) {
		case R.id.nickname_edt:
			checkuser();
			break;
		case R.id.height:
			checkheight();
			break;
		case R.id.weight:
			checkweight();
			break;
		}

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Trimmed length must be 1 to 9; the untrimmed text is what is stored and sent, so "  abc "
	 * passes and keeps its spaces.
	 */
	private boolean checkuser() {
		boolean nicknameValid;
		nicknameString = nickname_edt.getText().toString();
		if (nicknameString.trim().length() == 0) {
			Toast.makeText(this, "请输入昵称", 500).show();
			nicknameValid = false;
		} else if (nicknameString.trim().length() > 9) {
			Toast.makeText(this, "昵称长度不能大于8", 500).show();
			nicknameValid = false;
		} else {
			nicknameValid = true;
		}
		return nicknameValid;
	}

	/**
	 * Empty input passes; otherwise the text is parsed as an int that must lie in 30 to 250, so
	 * "175" passes and "20" shows a toast and fails.
	 */
	private boolean checkheight() {
		boolean heightValid;
		heightString = height.getText().toString();
		if (heightString.trim().length() > 0) {
			heightint = Integer.valueOf(heightString);
			if (heightint >= 30 && heightint <= 250) {
				heightValid = true;
			} else {
				Toast.makeText(this, "请输入合法的身高", 500).show();
				heightValid = false;
			}
		} else {
			heightValid = true;
		}
		return heightValid;
	}

	/**
	 * Same pattern as checkheight, with an inclusive range of 0 to 500, so "0" passes and "501"
	 * fails.
	 */
	private boolean checkweight() {
		boolean weightValid;
		weightstring = weight.getText().toString();
		if (weightstring.trim().length() > 0) {
			weightint = Integer.valueOf(weightstring);
			if (weightint >= 0 && weightint <= 500) {
				weightValid = true;
			} else {
				Toast.makeText(this, "请输入合法的体重", 500).show();
				weightValid = false;
			}
		} else {
			weightValid = true;
		}
		return weightValid;
	}
	/**
	 * Saves the picked date into the shared fields, so reopening the picker starts on the last
	 * chosen date.
	 */
	public DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth) {
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDate();
		}

		private void updateDate() {
			// No zero padding: year 1990, month 2, day 5 gives "1990-3-5".
			birthdaystring = year + "-" + (month + 1) + "-" + day;
			birthday.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
	/**
	 * The snack bar button opens the general settings screen on API levels above 10 and the
	 * wireless settings screen on older ones.
	 */
	public void showSnackBar(String content, String buttonstr) {

		new SnackBar(this, content, buttonstr, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > 10) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		}).show();
	}
	
}
