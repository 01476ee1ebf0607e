/*
 * Screen with two buttons. Each one posts a change request with type "2" or "1", the stored user
 * id, the device serial and the email from the launching intent. A main-thread handler shows a
 * progress dialog before the request and dismisses it when a reply arrives. A successful reply
 * saves the returned profile fields to the shared preferences and closes the screen. Leaving with
 * the back key takes two presses within two seconds.
 */
package com.ly.xqapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.gc.materialdesign.views.ButtonFlat;
import com.ly.xqapp.tools.Tools;
import com.ly.xqapp.tools.yUtils;
import com.umeng.socialize.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class ExChangeInfoActivity extends BaseActivity {
 private ButtonFlat fg_bf,bfg_bf;
 String uniqueId;
 String email;
 /**
  * Static, so the two-press state is shared by every instance of this screen.
  */
 private static Boolean isExit = false;     //用于判断退出程序
 private ProgressDialog mPublishDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置相应主题
		setTheme(R.style.Transparent);
		loadLayout();
		// Must follow loadLayout, since the lookups search the inflated layout, and must precede
		// setListener, which uses the buttons found here.
		findViewById();
		setListener();
		processBiz();
	}

	@Override
	protected void loadLayout() {
		setContentView(R.layout.xq_v12_exchangeinfo);
	}

	@Override
	protected void findViewById() {
		fg_bf = (ButtonFlat) findViewById(R.id.fg_bf);
		bfg_bf = (ButtonFlat) findViewById(R.id.bfg_bf);
	}

	@Override
	protected void setListener() {
		fg_bf.setOnClickListener(this);
		bfg_bf.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.fg_bf:
			// With no network only a toast is shown; no request is sent and no dialog opens.
			if (!yUtils.isAccessNetwork(this)) {
				yUtils.showCurrentToast(ExChangeInfoActivity.this, "请检测网络");
			} else {
			requestData_exchange("2");
			}
			break;
		case R.id.bfg_bf:
			if (!yUtils.isAccessNetwork(this)) {
				yUtils.showCurrentToast(ExChangeInfoActivity.this, "请检测网络");
			} else {
			requestData_exchange("1");
			}
			break;
		default:
			break;
		}
	}
	private void publishDialogShow() { 
		if (mPublishDialog == null) {
			mPublishDialog = new ProgressDialog(this);
			mPublishDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPublishDialog.setMessage("正在请求数据...");
		}
		mPublishDialog.show();
	}
    private void publishDialogDismiss() { 
	if (mPublishDialog != null && mPublishDialog.isShowing())
		mPublishDialog.dismiss();
    }
	/**
	 * Created as a field on the main thread, so its messages are handled there: 0 shows the
	 * progress dialog, 1 dismisses it, and any other value is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				publishDialogShow();
				break;
			case 1:
				publishDialogDismiss();
				break;
			default:
				break;
			}
		};
	};
    private void requestData_exchange(String type) {
        // The show is posted rather than done directly, so the dialog appears after the current
        // click handling returns.
        handler.sendEmptyMessage(0);
        AjaxParams parameter = new AjaxParams();
        parameter.put("userid", uniqueId);
        parameter.put("imei", Tools.readTelephoneSerialNum(this));
        parameter.put("type", type);
        parameter.put("email",email);
        FinalHttp fh = new FinalHttp();
        fh.post("https://www.service.example/usersXinyu/changeUserInfo.jhtml",
                parameter, new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        if (t != null) {
                            // The dismiss is sent before parsing, so the dialog closes even when
                            // parsing fails.
                            handler.sendEmptyMessage(1);
                            try {
                                String result = t.toString();
                                Log.e("ExChangeInfoActivity", "result:>>>>" + result);
                                JSONObject jsonObject = new JSONObject(result);
                                // getString throws when a key is absent, which lands in the catch
                                // and shows the failure toast; msgType values other than "1" and
                                // "-1" do nothing.
                                String msgType = jsonObject.getString("msgType");
                                if (msgType != null && !msgType.equals("")) {
                                    if (jsonObject.getString("msgType").equals("1")) {
                                    	String binded_email=jsonObject.getString("email");
                                        String binded_nickname=jsonObject.getString("nickname");
                                        String gender=jsonObject.getString("gender");
                                        sp.edit().putString("bound_email", binded_email).putString("bound_nickname", binded_nickname).putString("gender",gender).commit();
                                        finish();
                				        overridePendingTransition(0, R.anim.roll_down);
                                    } else if (jsonObject.getString("msgType").equals("-1")) {
                                        yUtils.showCurrentToast(ExChangeInfoActivity.this, "请求失败，请稍后再试");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                yUtils.showCurrentToast(ExChangeInfoActivity.this, "请求失败，请稍后再试");
                            }
                        }
                    }
                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        handler.sendEmptyMessage(1);
                		yUtils.showCurrentToast(ExChangeInfoActivity.this, "请求失败，请稍后再试");
                    }
                });
    }
	@Override
	protected void processBiz() {
		// A missing user id falls back to an empty string, but an intent without the square_email
		// extra makes the next line throw.
		uniqueId = sp.getString("qx_uniqueId", "");
		email=getIntent().getExtras().get("square_email").toString();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		       exitBy2Click();
		     }
		return  false;
	}
	private void exitBy2Click() {
		//判断2次点击事件时间 
		if (!isExit) {
		    isExit = true;
		    yUtils.showCurrentToast(ExChangeInfoActivity.this,"取消当前操作您可能无法完成绑定哦");
		    Timer tExit = new Timer();
		    tExit.schedule(new TimerTask() {
		        @Override
		        public void run() { 
		            isExit = false;
		        }
		    }, 2000);  //2秒内按下返回键，则退出程序
		} else {
		    finish();
	        overridePendingTransition(0, R.anim.roll_down);
		}
		}
}
