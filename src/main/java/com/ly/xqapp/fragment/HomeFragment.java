/*
 * Home tab that shows the user's mood web page, with a JavaScript bridge through which the page
 * reports back. onViewCreated sets the title and web view, enables JavaScript and registers the
 * bridge as "demo". It then reads qx_uniqueId from the shared preferences and loads the page with
 * it. On resume the page reloads only when ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT is 1, and
 * the flag is reset to 0 so the reload happens once. get_Js_info either opens the login screen or
 * stores the reported mood strings in static fields for sharing.
 */
package com.ly.xqapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ly.xqapp.R;
import com.ly.xqapp.XQ_LoginActivity;
import com.ly.xqapp.tools.DemoJavaScriptInterface;
import com.ly.xqapp.tools.XQ_js_Callback;
import com.ly.xqapp.utils.ConstantValues;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页: 用户的心情页面
 */
public class HomeFragment extends BaseFragment implements XQ_js_Callback {

	/**
	 * Static so other classes can reach the web view; each view creation overwrites it.
	 */
	public static WebView webview;
	/** 页面脚本交给应用的心情数据，分享时使用 */
	public static String myMood = "";
	/**
	 * The second value the page reports alongside myMood, taken from Js_info_Name.
	 */
	public static String myMY = "";

	private Activity mActivity;
	private String uniqueId;
	private Handler handler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the bridge, which setListener builds after the fragment is attached.
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.xq_v12_homefragment, container, false);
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
		if (ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT == 1) {
			loadPage();
			ConstantValues.CURRENT_PAYTYPE_HOMEFRAGMENT = 0;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getFragmentName());
	}

	@Override
	protected void findViewById(View view) {
		((TextView) view.findViewById(R.id.title_tv)).setText(R.string.main_homefragmenttitle);
		webview = (WebView) view.findViewById(R.id.webview);
	}

	@Override
	protected void setListener() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		// The bridge object comes from JS_postInfo with this fragment as callback, so page
		// messages arrive at get_Js_info.
		webview.addJavascriptInterface(new DemoJavaScriptInterface(mActivity, handler).JS_postInfo(mActivity, this), "demo");
	}

	@Override
	protected void processBiz() {
		// An absent id is sent as an empty query value.
		uniqueId = sp.getString("qx_uniqueId", "");
		loadPage();
	}

	private void loadPage() {
		webview.loadUrl("http://www.app-host.example/web/xq_mood.html?uniqueId=" + uniqueId);
	}

	@Override
	public void get_Js_info(Activity activity, String type, String Js_info_str, String Js_info_Name) {
		if ("login".equals(type)) { // 付费用户登录, 成功后首页重新加载
			activity.startActivity(new Intent(activity, XQ_LoginActivity.class));
			return;
		}
		// Every type other than "login" overwrites both shared strings, with null if the page sent
		// null.
		myMood = Js_info_str;
		myMY = Js_info_Name;
	}

	@Override
	public String getFragmentName() {
		return "HomeFragment";
	}
}
