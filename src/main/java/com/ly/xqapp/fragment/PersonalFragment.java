/*
 * Personal tab: a JavaScript-enabled web view that shows the user's personal page for the stored
 * qx_uniqueId. It follows the same start order as the home tab, view lookup then listeners then
 * load, but registers no JavaScript bridge. On resume it reloads only when
 * ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT is 1, then resets that flag so each request
 * causes one reload.
 */
package com.ly.xqapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ly.xqapp.R;
import com.ly.xqapp.utils.ConstantValues;
import com.umeng.analytics.MobclickAgent;

/**
 * 个人: 用户的个人页面
 */
public class PersonalFragment extends BaseFragment {

	/**
	 * Static, and replaced each time the view is created.
	 */
	public static WebView webview;

	private String uniqueId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.xq_v12_personalfragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViewById(view);
		setListener();
		processBiz();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getFragmentName());
		if (ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT == 1) {
			loadPage();
			ConstantValues.CURRENT_PAYTYPE_PERSONALFRAGMENT = 0;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getFragmentName());
	}

	@Override
	protected void findViewById(View view) {
		((TextView) view.findViewById(R.id.title_tv)).setText(R.string.main_personalfragmenttitle);
		webview = (WebView) view.findViewById(R.id.webview);
	}

	@Override
	protected void setListener() {
		webview.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		webview.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void processBiz() {
		uniqueId = sp.getString("qx_uniqueId", "");
		loadPage();
	}

	private void loadPage() {
		webview.loadUrl("http://www.app-host.example/web/xq_personal.html?uniqueId=" + uniqueId);
	}

	@Override
	public String getFragmentName() {
		return "PersonalFragment";
	}
}
