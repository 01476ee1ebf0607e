package com.ly.xqapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 付费页面: pay_r_l_type "1" 开通, "2" 续费
 */
public class PayOffActivity extends BaseActivity {

	public static PayOffActivity instance;
	/** 本次支付的订单号, 微信支付结果页按它查询 */
	public static String out_trade_no;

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
	}

	@Override
	protected void processBiz() {
		String type = getIntent().getStringExtra("pay_r_l_type");
		String username = getIntent().getStringExtra("username");
		title_tv.setText("2".equals(type) ? "续费高级用户" : "开通高级用户");
		product_subject.setText(title_tv.getText() + ": " + (username == null ? "" : username));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_img) {
			finish();
			overridePendingTransition(0, R.anim.roll_down);
		}
	}

	public void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
}
