/*
 * Lets the user write a post of up to 140 characters and either publish it directly or first run a
 * camera measurement and publish only if the measurement upload is accepted. onCreate runs
 * loadLayout, findViewById, setListener and processBiz in that order, so views exist before
 * listeners attach and uniqueId is loaded before any request can be sent. Both network methods
 * send message 0 to handler to show the spinner and message 1 to hide it. publish_content_str
 * carries the trimmed text across the camera round trip to the publish request. The back icon and
 * the back key share the same confirm-if-not-empty logic.
 */
package com.ly.xqapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.gc.materialdesign.widgets.MyDialog;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class PublishActivity extends BaseActivity {
	private String TAG = "PublishActivity";

	private ButtonRectangle publish_testandpublish;
	private ButtonRectangle publish_publish;
	private EditText publish_content_ET;
	/**
	 * Trimmed post text, set by both publish buttons; the measurement path needs it later because
	 * publishing happens only after onActivityResult and the upload reply.
	 */
	String publish_content_str;
	private ImageView back_img;
	private TextView title_tv;

	private TextView contentcount_tv;
	private ProgressBarCircularIndeterminate progressBarCircularIndetermininate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: findViewById needs the layout set first, and setListener needs the
		// views found.
		super.onCreate(savedInstanceState);
		loadLayout();
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void loadLayout() {
		setContentView(R.layout.xq_v12_publish);
	}

	@Override
	protected void findViewById() {
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setVisibility(View.VISIBLE);
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(getResources().getString(R.string.square_publish));
		publish_testandpublish = (ButtonRectangle) findViewById(R.id.publish_testandpublish);
		publish_publish = (ButtonRectangle) findViewById(R.id.publish_publish);
		publish_content_ET = (EditText) findViewById(R.id.publish_content_ET);
		contentcount_tv = (TextView) findViewById(R.id.contentcount_tv);
		progressBarCircularIndetermininate = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBarCircularIndetermininate);
	}

	@Override
	protected void setListener() {
		back_img.setOnClickListener(this);
		publish_testandpublish.setOnClickListener(this);
		publish_publish.setOnClickListener(this);
		publish_content_ET.addTextChangedListener(new TextWatcher() {
			// temp is the text seen in onTextChanged and is read again in afterTextChanged to test
			// the limit.
			private CharSequence temp;
			private int selectionStart, selectionEnd, number;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				number = s.length();
				// The counter counts raw length, spaces included, even though the text is trimmed
				// before sending.
				contentcount_tv.setText(number + "/140");
				selectionStart = publish_content_ET.getSelectionStart();
				selectionEnd = publish_content_ET.getSelectionEnd();
				// 超过140字时删除刚输入的字符
				if (temp.length() > 140) {
					// Removes only the excess just before the cursor. Example: 138 characters,
					// paste 5 at the end gives length 143 and cursor 143, so over is 3 and [140,
					// 143) is deleted, keeping 2 pasted characters. Typing 1 character at position
					// 50 of a full text gives cursor 51 and over 1, so [50, 51) is removed and the
					// cursor returns to 50.
					int over = temp.length() - 140;
					s.delete(selectionStart - over, selectionEnd);
					int tempSelection = selectionStart - over;
					// setText runs this watcher again; the length is then 140, so the branch is
					// skipped and the counter shows 140/140.
					publish_content_ET.setText(s);
					publish_content_ET.setSelection(tempSelection);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class gets every click before the cases below.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_img:
			// Trimming means text of only spaces leaves at once without the confirm dialog.
			if (publish_content_ET.getText().toString().trim().length() > 0) {
				backDialog("提示", "是否取消发布？");
			} else {
				finish();
				overridePendingTransition(0, R.anim.roll_down);
			}
			break;
		case R.id.publish_testandpublish:
			if (publish_content_ET.getText().toString().trim().length() == 0) {
				yUtils.showCurrentToast(this, "您还未输入内容,请输入后重试");
			} else {
				publish_content_str = publish_content_ET.getText().toString()
						.trim();
				// Nothing is published here; the flow continues in onActivityResult and then
				// requestData.
				startCameraTest();
			}
			break;
		case R.id.publish_publish:
			if (publish_content_ET.getText().toString().trim().length() == 0) {
				yUtils.showCurrentToast(this, "您还未输入内容,请输入后重试");
			} else {
				publish_content_str = publish_content_ET.getText().toString()
						.trim();
				// Same trimmed text as publish_content_str, sent without any camera step.
				requestData_publish(publish_content_ET.getText().toString()
						.trim());
			}
			break;

		default:
			break;
		}
	}

	// 返回dialog
	private void backDialog(String mtitle, String mContent) {
		// Accepting leaves with the same roll-down exit as an empty back press; the cancel
		// listener adds no action.
		MyDialog dialog = new MyDialog(this, mtitle, mContent);
		dialog.addCancelButton("取消");
		dialog.setOnAcceptButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.roll_down);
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
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		// Empty string when no id was ever stored; that value is then sent unchanged by both
		// requests.
		uniqueId = sp.getString("qx_uniqueId", "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling never runs; leaving
		// happens only through finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (publish_content_ET.getText().toString().trim().length() > 0) {
				backDialog("提示", "是否取消发布？");
			} else {
				finish();
				overridePendingTransition(0, R.anim.roll_down);
			}

			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	Intent intent_camera;

	private void startCameraTest() {
		// Asks the camera screen for camera index 0 with the flash on; its readings come back to
		// onActivityResult under request code 291.
		intent_camera = new Intent(this, CameraActivity.class);
		intent_camera.putExtra("camera index", 0);
		intent_camera.putExtra("flash on", true);
		this.startActivityForResult(intent_camera, 291);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not checked; any returned intent with code 291 is handled. The readings
		// are joined with a trailing comma, e.g. {72.0, 0.5} becomes "72.0,0.5,".
		if (requestCode == 291 && intent != null) {
			double[] d = intent.getDoubleArrayExtra("request data");
			StringBuilder sb = new StringBuilder();
			System.out.println(d.length);
			for (double dd : d) {
				sb.append(dd + ",");
			}
			requestData(sb.toString());
		}
	}

	String uniqueId;

	private void requestData(String mydata) {
		// Shows the spinner before the upload starts.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);

		AjaxParams parameter = new AjaxParams();
		parameter.put("uniqueId", uniqueId);
		parameter.put("data", mydata);
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.heartapp.example/moodRecords/addMoodRecord.jhtml",
				parameter, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("msgType", jsonObject.getString("msgType"));
								// Only msgType "1" accepts the measurement and chains to the
								// publish request with the stored text; any other value shows the
								// server's msgInfo.
								if (jsonObject.getString("msgType").equals("1")) {
									requestData_publish(publish_content_str);
								} else {
									yUtils.showCurrentToast(PublishActivity.this, jsonObject
											.getString("msgInfo"));
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Sent after the reply is handled, even if it was null or failed to parse,
						// so the spinner is hidden after every success callback.
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						yUtils.showCurrentToast(PublishActivity.this, "测试失败，请稍后再试");
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				});
	}

	private void requestData_publish(String content) {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
		AjaxParams parameter = new AjaxParams();
		// The same id is sent here under the key userid, not uniqueId.
		parameter.put("userid", uniqueId);
		parameter.put("content", content);
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.heartapp.example/usersXinyu/save.jhtml", parameter,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							// The spinner is hidden on success only when a reply body arrived.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
							try {
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								// On msgType "1" the activity closes after the toast; otherwise it
								// stays open with the server message shown, so the user can retry.
								if (jsonObject.getString("msgType").equals("1")) {
									yUtils.showCurrentToast(PublishActivity.this, "发布成功");
									finish();
									overridePendingTransition(0, R.anim.roll_down);
								} else {
									Toast.makeText(PublishActivity.this, jsonObject.getString("msgInfo"), Toast.LENGTH_SHORT).show();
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
						yUtils.showCurrentToast(PublishActivity.this, "请求失败，请稍后再试");
					}
				});
	}

	/**
	 * Created with the activity, so it runs on the main thread and network callbacks can change
	 * the spinner through it; 0 shows it, 1 hides it, other values are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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

}
