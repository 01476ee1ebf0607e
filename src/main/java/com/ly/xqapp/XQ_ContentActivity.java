/*
 * Serves four info screens from one layout: common questions, about us, licence and legal notice.
 * The screen is chosen by the int extra "which", which holds a view id from the calling menu. As
 * in other screens, onCreate runs loadLayout, findViewById, setListener and processBiz in order.
 * The about section shows the version and two contact images. One saves a bundled QR image to the
 * gallery and explains it in a snackbar; the other opens an external profile page. The legal
 * notice is a remote page shown in a WebView whose cache mode depends on network access.
 */
package com.ly.xqapp;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.OutputStream;

/**
 * 关于菜单
 * 
 */
public class XQ_ContentActivity extends BaseActivity
{
	private String TAG = "XQ_ContentActivity";

	private RelativeLayout contact;
	private TextView version;
	private ImageView contact_wx, contact_sina;// 联系我们以及微信、微博

	private LinearLayout authorizepage;// 授权声明布局

	private RelativeLayout content_RL;// 帮助主界面Layout
	private LinearLayout principle_include;

	private TextView title_tv;
	private ImageView theory;

	/**
	 * Configured in findViewById but only made visible and loaded in the mzsm_tv case of
	 * processBiz.
	 */
	private WebView mzsm_WV;
	private TextView mzsm_tv;

	private ImageView xq_back_left_IV;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadLayout();
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void loadLayout()
	{
		setContentView(R.layout.content);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void findViewById()
	{
		title_tv = (TextView) findViewById(R.id.title_tv);

		authorizepage = (LinearLayout) findViewById(R.id.authorizepage);
		principle_include = (LinearLayout) findViewById(R.id.principle_include);
		xq_back_left_IV = (ImageView) findViewById(R.id.back_img);
		xq_back_left_IV.setVisibility(View.VISIBLE);

		contact = (RelativeLayout) findViewById(R.id.contact);
		content_RL = (RelativeLayout) findViewById(R.id.content_RL);

		version = (TextView) contact.findViewById(R.id.version);
		contact_sina = (ImageView) contact.findViewById(R.id.contact_sina);
		contact_wx = (ImageView) contact.findViewById(R.id.contact_wx);

		title_tv = (TextView) findViewById(R.id.title_tv);
		mzsm_tv = (TextView) findViewById(R.id.mzsm_tv);
		mzsm_WV = (WebView) findViewById(R.id.mzsm_WV);
		mzsm_WV.getSettings().setJavaScriptEnabled(true);
		// Wide viewport plus overview mode scale the page to fit the screen width.
		mzsm_WV.getSettings().setUseWideViewPort(true);
		mzsm_WV.getSettings().setLoadWithOverviewMode(true);

		mzsm_WV.getSettings().setDomStorageEnabled(true);
		// The cap is 1024 * 1024 * 8 = 8,388,608 bytes; the database and the app cache both live
		// in the app's cache directory.
		mzsm_WV.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		mzsm_WV.getSettings().setDatabasePath(appCachePath);
		mzsm_WV.getSettings().setAppCachePath(appCachePath);
		mzsm_WV.getSettings().setAllowFileAccess(true);
		mzsm_WV.getSettings().setAppCacheEnabled(true);
		// 判断用网络或者本地加载wv
		if (!yUtils.isAccessNetwork(this))
		{
			mzsm_WV.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else
		{
			mzsm_WV.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		mzsm_WV.getSettings().setSupportZoom(false);
		mzsm_WV.getSettings().setBuiltInZoomControls(false);
	}

	@Override
	protected void setListener()
	{
		xq_back_left_IV.setOnClickListener(this);
		contact_wx.setOnClickListener(this);
		contact_sina.setOnClickListener(this);
	}

	@Override
	protected void processBiz()
	{
		MobclickAgent.setDebugMode(true);
		// SDK在统计Fragment时，需要关闭Activity自带的页面统计，
		// 然后在每个页面中重新集成页面统计的代码(包括调用了 onResume 和 onPause 的Activity)。
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);

		// Each case shows one section, hides the other three and sets the title. An unknown id
		// falls to default and leaves the layout's own visibility.
		switch (getIntent().getExtras().getInt("which"))
		{
		case R.id.theory:
			principle_include.setVisibility(View.VISIBLE);
			contact.setVisibility(View.GONE);
			authorizepage.setVisibility(View.GONE);
			mzsm_WV.setVisibility(View.GONE);
			title_tv.setText("常见问题");

			break;
		case R.id.contact:
			contact.setVisibility(View.VISIBLE);
			principle_include.setVisibility(View.GONE);
			title_tv.setText("关于我们");
			authorizepage.setVisibility(View.GONE);
			mzsm_WV.setVisibility(View.GONE);
			break;
		case R.id.copyright:
			authorizepage.setVisibility(View.VISIBLE);
			contact.setVisibility(View.GONE);
			principle_include.setVisibility(View.GONE);
			mzsm_WV.setVisibility(View.GONE);
			title_tv.setText("专利授权");
			break;
		case R.id.mzsm_tv:
			mzsm_WV.setVisibility(View.VISIBLE);
			authorizepage.setVisibility(View.GONE);
			contact.setVisibility(View.GONE);
			principle_include.setVisibility(View.GONE);
			title_tv.setText("法律声明");
			// The page is fetched only when the legal notice is the chosen section.
			mzsm_WV.loadUrl("http://www.moodapp.example/web/xq_mzsm.html");
			break;

		default:
			break;
		}
		// 联系我们
		try
		{

			// If the version lookup throws, the trace is printed and the label keeps its layout
			// text.
			version.setText("V " + yUtils.getVersionName(this));

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);// 监听BaseActivity点击事件
		if (v.getId() == R.id.back_img)
		{
			finish();
			// No enter animation; the closing screen rolls down.
			overridePendingTransition(0, R.anim.roll_down);
		} else if (v.getId() == R.id.contact_wx)
		{
			Bitmap wx_codeBitmap = yUtils.drawableToBitmap(getResources()
					.getDrawable(R.drawable.xqapp_wxcode));
			try
			{
				ContentValues values = new ContentValues();
				// ImageColumns.TITLE属性赋值
				values.put(Images.ImageColumns.TITLE, "ecode");
				// ImageColumns.DESCRIPTION属性赋值
				values.put(Images.ImageColumns.DESCRIPTION, "");
				// ImageColumns.TITLE属性赋值
				values.put(Images.ImageColumns.TITLE, "wx_ecode");
				values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
				// ImageColumns.DATE_TAKEN属性赋值
				values.put(Images.ImageColumns.DATE_TAKEN,
						System.currentTimeMillis());
				// 通过ContentResolver来保存图片
				Uri uri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream outStream = getContentResolver().openOutputStream(
						uri);
				wx_codeBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						outStream);

				outStream.close();
				// The bitmap is built afresh from the drawable on every tap, so it is recycled
				// once written.
				wx_codeBitmap.recycle();
				showSnackBar("二维码已保存在相册中，进入微信“扫一扫”，点击“相册”找到保存的二维码图片进行关注。",
						"知道了");

			} catch (Exception e)
			{
				e.printStackTrace();
				yUtils.showCurrentToast(this, "二维码保存失败");
			}

		} else if (v.getId() == R.id.contact_sina)
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			// Handed to whatever app handles VIEW for an http link, usually a browser.
			Uri content_url = Uri.parse("http://weibo.com/u/1000000000");
			intent.setData(content_url);
			startActivity(intent);

		}

	}

	/**
	 * Shows content with a buttonstr action whose click listener does nothing. The bar uses
	 * 14-size message text and a dismiss timer of 5000.
	 */
	public void showSnackBar(String content, String buttonstr)
	{
		SnackBar snackBar = new SnackBar(this, content, buttonstr,
				new OnClickListener()
				{// Button click
					@Override
					public void onClick(View v)
					{

					}
				});
		snackBar.setDismissTimer(5000);
		snackBar.setMessageTextSize(14);
		snackBar.show();
	}
}
