/*
 * Screen for opening or renewing a premium account, paid either through a server-created WeChat
 * order or through MM in-app billing. onCreate runs layout, view lookup, listeners and processBiz
 * in that order. processBiz reads pay_r_l_type and username from the intent, sets the title from
 * the type and initializes MM billing, which must happen before the billing button calls
 * purchase.order. The pay button posts the user, type and device serial to the server; on a
 * successful reply it stores out_trade_no statically and sends the signed PayReq to WeChat.
 */
package com.ly.xqapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.xqapp.demo.IAPHandler;
import com.ly.xqapp.demo.IAPListener;
import com.ly.xqapp.tools.yUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import mm.purchasesdk.Purchase;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 付费页面: pay_r_l_type "1" 开通, "2" 续费
 */
public class PayOffActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this screen, so an
	 * older screen finishing does not clear a newer one.
	 */
	public static PayOffActivity instance;
	/** 本次支付的订单号, 微信支付结果页按它查询 */
	public static String out_trade_no;
	/** MM计费的应用信息和计费点 */
	private static final String MM_APPID = "YOUR_MM_APPID", MM_APPKEY = "YOUR_MM_APPKEY", MM_PAYCODE = "YOUR_MM_PAYCODE";

	private String type, username;
	private Purchase purchase;
	private IAPListener mListener;

	private ImageView back_img;
	private TextView title_tv, product_subject;
	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		loadLayout();
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void loadLayout() {
		setContentView(R.layout.payoff_order);
	}

	@Override
	protected void findViewById() {
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setVisibility(View.VISIBLE);
		title_tv = (TextView) findViewById(R.id.title_tv);
		product_subject = (TextView) findViewById(R.id.product_subject);
	}

	@Override
	protected void setListener() {
		back_img.setOnClickListener(this);
		findViewById(R.id.pay).setOnClickListener(this);
		findViewById(R.id.billing).setOnClickListener(this);
	}

	@Override
	protected void processBiz() {
		type = getIntent().getStringExtra("pay_r_l_type");
		username = getIntent().getStringExtra("username");
		// Any type other than "2", including a missing one, titles the screen as opening.
		title_tv.setText("2".equals(type) ? "续费高级用户" : "开通高级用户");
		product_subject.setText(title_tv.getText() + ": " + (username == null ? "" : username));
		// MM计费: 初始化结果由IAPHandler显示
		mListener = new IAPListener(this, new IAPHandler(this));
		purchase = Purchase.getInstance();
		purchase.setAppInfo(MM_APPID, MM_APPKEY);
		purchase.init(this, mListener);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_img) {
			finish();
			overridePendingTransition(0, R.anim.roll_down);
		} else if (v.getId() == R.id.pay) {
			requestData_order();
		} else if (v.getId() == R.id.billing) {
			showProgressDialog();
			// Orders the single configured pay code with the listener created in processBiz.
			purchase.order(this, MM_PAYCODE, mListener);
		}
	}

	/** 微信支付: 向服务器下单, 再由微信支付这笔订单 */
	private void requestData_order() {
		showProgressDialog();
		AjaxParams parameter = new AjaxParams();
		parameter.put("loginname", username == null ? "" : username);
		// A missing type is sent as "1", opening.
		parameter.put("pay_r_l_type", type == null ? "1" : type);
		parameter.put("imei", yUtils.readTelephoneSerialNum(this));
		new FinalHttp().post("https://www.xq-server.example/weixin/wxPrepay.jhtml", parameter,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						dismissProgressDialog();
						try {
							JSONObject json = new JSONObject(t.toString());
							// Any msgType other than "1" is a refusal: its msgInfo is shown and no
							// payment starts.
							if (!json.getString("msgType").equals("1")) {
								Toast.makeText(PayOffActivity.this, json.getString("msgInfo"), Toast.LENGTH_SHORT).show();
								return;
							}
							// Stored before the request is built, so the order number is already
							// set even if a later field is missing and parsing fails.
							out_trade_no = json.getString("out_trade_no");
							PayReq req = new PayReq();
							req.appId = json.getString("appid");
							req.partnerId = json.getString("partnerid");
							req.prepayId = json.getString("prepayid");
							req.nonceStr = json.getString("noncestr");
							req.timeStamp = json.getString("timestamp");
							req.packageValue = json.getString("package");
							req.sign = json.getString("sign");
							// The API is created and registered with the app id from the server
							// reply, not from a constant.
							IWXAPI api = WXAPIFactory.createWXAPI(PayOffActivity.this, req.appId);
							api.registerApp(req.appId);
							api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PayOffActivity.this, "服务器请求失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						dismissProgressDialog();
						Toast.makeText(PayOffActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showProgressDialog() {
		pDialog = new ProgressDialog(this);
		// The back key can cancel the dialog, but touches outside it cannot.
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage("正在加载");
		pDialog.show();
	}

	public void dismissProgressDialog() {
		// Does nothing when no dialog was created or it is already closed.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
}
