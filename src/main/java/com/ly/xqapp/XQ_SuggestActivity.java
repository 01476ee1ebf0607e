/*
 * Collects user feedback and posts it to the server. A post tap checks that the content is neither
 * empty nor equal to the placeholder text, then snapshots both fields and clears ifPost so further
 * taps are ignored. requestData sends the stored unique id, OS release, device model, app version
 * and the combined text. A reply with msgType "1" closes the screen. A server rejection or a
 * network failure sets ifPost back to true so the user can resubmit.
 */
package com.ly.xqapp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class XQ_SuggestActivity extends BaseActivity{
	private ButtonRectangle post_B;
	private EditText content_ET,contact_ET;
	private ImageView xq_back_left_IV;
	private TextView title_tv;
	private ProgressBarCircularIndeterminate progressBarCircularIndetermininate;

	private Animation mRotate;

	private String uniqueId;

	/**
	 * Acts as the submit lock: it is true while no post is in flight, false from the tap until a
	 * rejection or a failure resets it.
	 */
	public boolean ifPost = true;
	private String content_str,contact_str;

	AjaxParams parameter;
	FinalHttp fh ;
	/**
	 * Stays "" if getVersionName throws in processBiz, and then goes out as an empty app version.
	 */
	private String currentV = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		setContentView(R.layout.suggest);
	}

	@Override
	protected void findViewById() {
		content_ET = (EditText)findViewById(R.id.content_ET);
		contact_ET = (EditText)findViewById(R.id.contact_ET);
		xq_back_left_IV= (ImageView) findViewById(R.id.back_img);
		post_B = (ButtonRectangle)findViewById(R.id.post_B);
		progressBarCircularIndetermininate = (ProgressBarCircularIndeterminate)findViewById(R.id.progressBarCircularIndetermininate);
		title_tv = (TextView)findViewById(R.id.title_tv);
		title_tv.setVisibility(View.VISIBLE);
		xq_back_left_IV.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setListener() {
		xq_back_left_IV.setOnClickListener(this);
		post_B.setOnClickListener(this);
	}

	@Override
	protected void processBiz() {
		try {
			currentV = yUtils.getVersionName(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to "" when the "qx_uniqueId" key was never stored, and that empty id is then
		// sent with the feedback.
		uniqueId = sp.getString("qx_uniqueId", "");
		title_tv.setText("意见反馈");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId()==R.id.back_img) {
			finish();
			// Called after finish, so it replaces the closing transition: no enter animation (0)
			// and roll_down as the exit.
			overridePendingTransition(0, R.anim.roll_down);
		}else if (v.getId()==R.id.post_B) {
			// ignore taps while a submission is in progress
			if (ifPost) {
				// The placeholder string is compared literally, so text that only starts with it
				// counts as real feedback.
				if (content_ET.getText().toString().equals("请输入您宝贵的意见")||content_ET.getText().toString().equals("")) {
					Toast.makeText(XQ_SuggestActivity.this, "请填写意见", Toast.LENGTH_SHORT).show();
				}else {
					// The field values are captured before the lock is set, so later edits do not
					// change a request that is already in flight.
					content_str = content_ET.getText().toString();
					contact_str = contact_ET.getText().toString();
					ifPost = false;
					requestData();
				}

			}

		}
	}

	private void requestData() {
		progressBarCircularIndetermininate.setVisibility(View.VISIBLE);
		//构造请求参数
		AjaxParams parameter = new AjaxParams();
		parameter.put("uniqueId",uniqueId);
		parameter.put("deviceSystemVersion",yUtils.getSysRelease());
		parameter.put("deviceModel", yUtils.getModel());
		parameter.put("moodAppVersion", currentV);
		parameter.put("content", content_str+contact_str);

		fh = new FinalHttp();
		fh.post("http://www.app-server.example/feedbacks/addFeedBack.jhtml",parameter, 
				new AjaxCallBack<Object>() {

			// A null body does nothing, so the spinner stays visible and ifPost stays false.
			public void onSuccess(Object t) {
				if (t != null) {
					try {
						String result = t.toString();
						org.json.JSONObject jsonObject = new org.json.JSONObject(result);
						Log.e("msgType", jsonObject.getString("msgType"));

						if (jsonObject.getString("msgType").equals("1")) {
							progressBarCircularIndetermininate.setVisibility(View.GONE);
							Toast.makeText(XQ_SuggestActivity.this, "提交成功，谢谢您的反馈", Toast.LENGTH_SHORT).show();
							finish();
						}else {
							ifPost = true;
							Toast.makeText(XQ_SuggestActivity.this, jsonObject.getString("msgInfo"), Toast.LENGTH_SHORT).show();
							progressBarCircularIndetermininate.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
						progressBarCircularIndetermininate.setVisibility(View.GONE);
					}

				}
			}

			// Resets the lock before hiding the spinner, so the same text can be resubmitted right
			// away.
			public void onFailure(Throwable t, String strMsg) {
				ifPost = true;
				Toast.makeText(XQ_SuggestActivity.this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
				progressBarCircularIndetermininate.setVisibility(View.GONE);
			}
		});

	}


}
