/*
 * Shows the result of a WeChat payment. The SDK hands the payment response to this activity
 * through the launching intent (in processBiz) or a later intent (in onNewIntent), and onResp
 * receives it. A non-zero code simply closes the screen. Code 0 starts a server query for the
 * order number stored in PayOffActivity, with a progress dialog shown while it runs. The server's
 * reply decides the toast and whether the static pay-type flags in ConstantValues are set before
 * the screen finishes.
 */
package com.ly.xqapp.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ly.xqapp.BaseActivity;
import com.ly.xqapp.PayOffActivity;
import com.ly.xqapp.R;
import com.ly.xqapp.utils.ConstantValues;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

//支付结果页面
public class WXPayEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * Created in processBiz during onCreate, before the first and any later intent is handled.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLayout();
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent current; handleIntent then calls back onResp
		// or onReq on this handler.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, ">>>>>>>>>>>>>errCode = " + resp.errCode);
		Log.e(TAG, ">>>>>>>>>>>>> resp.errStr= " + resp.errStr);
		Log.e(TAG, ">>>>>>>>>>>>> getType= " + resp.getType());
		// Only code 0 leads to the server query; -4, -2 and every other code finish at once
		// without a toast.
		switch (resp.errCode) {
		case -4:
			finish(); // 认证被否决
			break;
		case -2:
			finish(); // 用户取消
			break;
		case 0:
			// The order number is read from a static field, so PayOffActivity must have set it
			// before payment started.
			requestData_Insure(PayOffActivity.out_trade_no);
			break;

		default:
			finish();
			break;
		}
	}

	/** 根据订单号查询支付结果 */
	private void requestData_Insure(String out_trade_no) {
		Log.e(TAG, "out_trade_no:" + out_trade_no);
		showProgressDialog("");
		AjaxParams parameter = new AjaxParams();
		parameter.put("out_trade_no", out_trade_no);

		FinalHttp fh = new FinalHttp();
		fh.post("https://www.xq-server.example/weixin/wxQueryOrder.jhtml", parameter,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							dismissProgressDialog();
							try {
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("jsonObject", jsonObject.toString());
								Log.e("msgType", jsonObject.getString("msgType"));
								// Only the string "1" counts as paid; a reply without msgType
								// throws a JSONException, which the catch reports as a request
								// failure.
								if (jsonObject.getString("msgType").equals("1")) {
									Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
									// These flags are set only after the server confirms payment,
									// not on the client's code 0 alone.
									ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT = 1;
									ConstantValues.CURRENT_PAYTYPE_SETTINGFRAGMENT = 1;
									ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT = 1;
									finish();
								} else {
									Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
									finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(WXPayEntryActivity.this, "服务器请求失败", Toast.LENGTH_SHORT).show();
								finish();
							}
						} else {
							Toast.makeText(WXPayEntryActivity.this, "服务器请求失败", Toast.LENGTH_SHORT).show();
							finish();
						}

					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						dismissProgressDialog();
						Toast.makeText(WXPayEntryActivity.this, "服务器请求失败", Toast.LENGTH_SHORT).show();
						finish();
					}
				});

	}

	private ProgressDialog pDialog;

	private void showProgressDialog(String messageStr) {
		// The dialog is built once and reused, so the message passed on later calls is ignored;
		// back can cancel it, touches outside cannot.
		if (pDialog == null) {
			pDialog = new ProgressDialog(WXPayEntryActivity.this);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setMessage(messageStr);
		}

		if (!pDialog.isShowing()) {
			pDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override
	protected void loadLayout() {
		setContentView(R.layout.pay_result);
	}

	@Override
	protected void findViewById() {
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void processBiz() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

}
