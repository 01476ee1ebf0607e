/*
 * Starts a camera measurement as soon as it opens, uploads the readings and then moves on to
 * MainActivity. processBiz reads uniqueId and starts CameraActivity with REQ_CODE;
 * onActivityResult either uploads the joined readings or, with no result, goes straight to
 * MainActivity. The upload's failure callback and any non-null reply both start MainActivity and
 * finish this screen. The push-message helpers at the end read a stored message by task id, load
 * its link into the web view and delete it.
 */
package com.ly.xqapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.dk.bpmonitor.CameraActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class ShowNewMassageAct extends BaseActivity {
	private String TAG = "ShowNewMassageAct";
	private WebView pushMessage_W;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here because loadLayout is empty in this class.
		setContentView(R.layout.show_massage);
		loadLayout();
		findViewById();
		setListener();
		processBiz();
		Log.e(TAG, "ShowNewMassageAct");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "ShowNewMassageAct................................."
				+ this);
	}

	private static final int REQ_CODE = 291;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE && data != null) {
			// Readings are joined with a trailing comma, e.g. {72.0, 0.5} becomes "72.0,0.5,".
			double[] d = data.getDoubleArrayExtra("request data");
			StringBuilder sb = new StringBuilder();
			System.out.println(d.length);
			for (double dd : d) {
				sb.append(dd + ",");
			}
			Log.e("d数组的长度", sb.toString());
			Toast.makeText(this, "拼命加载中", Toast.LENGTH_SHORT).show();
			requestData(sb.toString());
		} else {
			// With no returned data, for example when the camera screen is closed without a
			// result, the upload is skipped.
			Intent main_xq_mood = new Intent(this, MainActivity.class);
			startActivity(main_xq_mood);
			finish();
		}
	}

	FinalHttp fh;
	AjaxParams parameter;

	private void requestData(String mydata) {
		parameter = new AjaxParams();
		parameter.put("uniqueId", uniqueId);
		parameter.put("data", mydata);
		fh = new FinalHttp();
		fh.post("http://www.heartapp.example/moodRecords/addMoodRecord.jhtml",
				parameter, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								// Open MainActivity and PayOffActivity instances are finished
								// through their static instance fields before a new MainActivity
								// is started.
								if (MainActivity.instance != null) {
									MainActivity.instance.finish();
								}
								if (PayOffActivity.instance != null) {
									PayOffActivity.instance.finish();
								}
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("msgType", jsonObject.getString("msgType"));
								Intent main_xq_intent = new Intent(
										ShowNewMassageAct.this,
										MainActivity.class);
								startActivity(main_xq_intent);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
								startActivity(new Intent(ShowNewMassageAct.this, MainActivity.class));
								finish();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Intent main_xq_mood = new Intent(
								ShowNewMassageAct.this, MainActivity.class);
						startActivity(main_xq_mood);
						finish();
					}
				});
	}

	@Override
	protected void loadLayout() {

	}

	@Override
	protected void findViewById() {
	}

	@Override
	protected void setListener() {
	}

	private String uniqueId;

	@Override
	protected void processBiz() {
		// Empty string when no id was ever stored; the upload sends it unchanged.
		uniqueId = sp.getString("qx_uniqueId", "");
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("camera index", 0);
		intent.putExtra("flash on", true);
		this.startActivityForResult(intent, REQ_CODE);
	}

	/**
	 * Looks the message up by an int id, while deletion takes the id as a String.
	 */
	private PushNewsBean getNewPushMessage(int taskID_) {
		PushNewsMessageImpl pnmi = new PushNewsMessageImpl(this);
		PushNewsBean pnb = pnmi.getCurrentByID(taskID_);

		return pnb;
	}

	private void deleteNewPushMessage(String taskID_) {
		PushNewsMessageImpl pnmi = new PushNewsMessageImpl(this);
		pnmi.deletMessageById(taskID_);
	}

	private void refreshUI(PushNewsBean pnb) {
		Log.e(TAG, pnb.content.href);
		pushMessage_W.loadUrl("http://" + pnb.content.href);
		deleteNewPushMessage(pnb.taskid);
	}
}
