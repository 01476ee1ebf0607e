/*
 * Runs a three-page swipe guide with a dot indicator. The last page offers two actions: opening a
 * profile form, or starting a camera measurement whose numeric results are posted to a server.
 * onCreate calls loadLayout, findViewById, setListener and processBiz in that order, because
 * processBiz sizes the dots from the page list that findViewById builds. The camera result comes
 * back through onActivityResult, is joined into a comma string and is sent by requestData. A
 * parsed reply, a parse error or a network failure each starts MainActivity and finishes this
 * screen.
 */
package com.ly.xqapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dk.bpmonitor.CameraActivity;
import com.gc.materialdesign.views.ButtonFlat;
import com.ly.xqapp.adapter.ViewPagerAdapter;
import com.ly.xqapp.tools.SDKManager;
import com.ly.xqapp.tools.yUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 起步引导页
 * 
 */
public class WelcomeActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnFocusChangeListener

{
	private String TAG = "WelcomeActivity";
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	ImageView animationIV;
	/**
	 * Static reference to the instance that last ran loadLayout, so other code can reach this
	 * screen.
	 */
	public static WelcomeActivity instanc;
	private ButtonFlat directTest_bf;
	private ImageView perfect_iv;// 立刻完善
	private String uniqueId;// sp中取出
	AjaxParams parameter;
	FinalHttp fh;
	private RelativeLayout content_layout;
	private LinearLayout progress_layout;
	/**
	 * Matched in onActivityResult to pick out the camera result from other results.
	 */
	private static final int REQ_CODE = 291;
	/**
	 * One indicator per guide page, filled in processBiz; the single disabled dot marks the page
	 * on screen.
	 */
	private ImageView[] dots;
	private int currentIndex;// 当前页的位置
	/**
	 * Reset to true on every onResume; nothing in this class reads it.
	 */
	public boolean loadingCurrent = true;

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
		setContentView(R.layout.guide);
		instanc = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadingCurrent = true;
		// Needed because processBiz turns off the analytics automatic activity tracking; pairs
		// with onPageEnd in onPause.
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
		LayoutInflater li = LayoutInflater.from(this);
		views = new ArrayList<View>();
		// 初始化引导页视图列表
		View one = li.inflate(R.layout.what_new_one, null);
		View two = li.inflate(R.layout.what_new_two, null);
		View thr = li.inflate(R.layout.what_new_three, null);
		views.add(one);
		views.add(two);
		views.add(thr);
		// These controls belong to the third page, so they are looked up on its inflated view
		// rather than through the activity.
		content_layout = (RelativeLayout) thr.findViewById(R.id.content_layout);
		progress_layout = (LinearLayout) thr.findViewById(R.id.progress_layout);
		perfect_iv = (ImageView) thr.findViewById(R.id.perfect_iv);
		directTest_bf = (ButtonFlat) thr.findViewById(R.id.directTest_bf);
		directTest_bf.setBackgroundColor(Color.WHITE);
		vpAdapter = new ViewPagerAdapter(views, this);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);

	}

	@Override
	protected void setListener()
	{
		vp.setOnPageChangeListener(this);
		perfect_iv.setOnClickListener(this);
		directTest_bf.setOnClickListener(this);
	}

	@Override
	protected void processBiz()
	{
		MobclickAgent.setDebugMode(true);
		// SDK在统计Fragment时，需要关闭Activity自带的页面统计，
		// 然后在每个页面中重新集成页面统计的代码(包括调用了 onResume 和 onPause 的Activity)。
		MobclickAgent.openActivityDurationTrack(false);

		// Read from the shared preferences provided by BaseActivity; if missing it is the empty
		// string and is sent as is.
		uniqueId = sp.getString("qx_uniqueId", "");

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		dots = new ImageView[views.size()];
		// 循环取得小点图片
		for (int i = 0; i < views.size(); i++)
		{
			// The ll container must hold at least one ImageView child per page, in page order;
			// child i becomes the dot for page i.
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true);
		}
		currentIndex = 0;
		// The pager starts on page 0, so that dot is disabled and the others stay enabled.
		dots[currentIndex].setEnabled(false);

	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);// 监听BaseActivity点击事件
		if (v.getId() == R.id.directTest_bf)
		{
			// The measurement is only started when the network is up, since its result is posted
			// straight after the camera returns.
			if (SDKManager.isNetworkAvailable(this))
			{
				Intent i = new Intent(this, CameraActivity.class);
				i.putExtra("camera index", 0);
				startActivityForResult(i, REQ_CODE);
			} else
			{
				yUtils.showCurrentToast(this, "请检查当前网络");
			}
		} else if (v.getId() == R.id.perfect_iv)
		{
			Intent perfectInfoIntent = new Intent(this, XQ_UserPostActivity.class);
			startActivity(perfectInfoIntent);
			overridePendingTransition(R.anim.roll_up, R.anim.roll);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// 结果处理

		if (requestCode == REQ_CODE && data != null)
		{
			// Each value gets a trailing comma; for example, {72.0, 118.5} becomes "72.0,118.5,".
			double[] d = data.getDoubleArrayExtra("request data");
			StringBuilder sb = new StringBuilder();
			System.out.println(d.length);
			for (double dd : d)
			{
				sb.append(dd + ",");
			}
			yUtils.showCurrentToast(this, "数据构建中...");
			requestData(sb.toString());// 访问网络数据
		}
	}

	private void requestData(final String mydata)
	{
		// Swaps the last page's buttons for a progress view while the post runs.
		content_layout.setVisibility(View.GONE);
		progress_layout.setVisibility(View.VISIBLE);
		parameter = new AjaxParams();// 利用FinalHttp传参
		parameter.put("uniqueId", uniqueId);
		parameter.put("data", mydata);
		fh = new FinalHttp();
		fh.post("http://www.moodapp.example/moodRecords/addMoodRecord.jhtml",
				parameter, new AjaxCallBack<Object>()
				{

					@Override
					public void onSuccess(Object t)
					{
						if (t != null)
						{
							try
							{
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("msgType", jsonObject.getString("msgType"));

								// msgType "1" means success. Any other value still marks the guide
								// as done and goes to MainActivity, but first shows msgInfo as a
								// toast.
								if (jsonObject.getString("msgType").equals("1"))// 返回 1 成功
								{
									sp.edit().putString("qx_firstTime", "yes")
											.commit();// 标记已完成首次引导
									Intent main_xq_intent = new Intent(
											WelcomeActivity.this,
											MainActivity.class);
									startActivity(main_xq_intent);
									finish();
									overridePendingTransition(R.anim.roll_up,
											R.anim.roll);
								} else
								{
									sp.edit().putString("qx_firstTime", "yes")
											.commit();
									yUtils.showCurrentToast(
											WelcomeActivity.this,
											jsonObject.getString("msgInfo"));
									Intent main_xq_intent = new Intent(
											WelcomeActivity.this,
											MainActivity.class);
									startActivity(main_xq_intent);
									finish();
									overridePendingTransition(R.anim.roll_up,
											R.anim.roll);
								}

							} catch (Exception e)
							{
								// When the reply is not valid JSON or lacks msgType, the app still
								// goes to MainActivity, but qx_firstTime is not written on this
								// path.
								e.printStackTrace();
								Intent main_xq_intent = new Intent(
										WelcomeActivity.this, MainActivity.class);
								startActivity(main_xq_intent);
								finish();
								overridePendingTransition(R.anim.roll_up,
										R.anim.roll);
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg)
					{
						// A failed request still marks the guide as done, so the user is never
						// left on this screen.
						sp.edit().putString("qx_firstTime", "yes").commit();// 标记已完成首次引导
						Intent main_xq_mood = new Intent(WelcomeActivity.this,
								MainActivity.class);
						startActivity(main_xq_mood);
						finish();
						overridePendingTransition(R.anim.roll_up, R.anim.roll);

					}

				});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{

	}

	/**
	 * 设置当前的引导页
	 * 
	 * @param position 选中的页位置
	 */
	private void setCurrentDot(int position)
	{
		// Ignores out-of-range positions and re-selection of the current page. Moving from page 0
		// to page 2 disables dot 2, enables dot 0 and sets currentIndex to 2.
		if (position < 0 || position > views.size() - 1 || currentIndex == position)
		{
			return;
		}

		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Page changes only drive the dot indicator.
		setCurrentDot(position);
	}

}
