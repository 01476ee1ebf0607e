/*
 * Runs the square screen: a paged list of posts with pull-to-refresh and praise and comfort
 * toggles, plus an account panel with three steps (bind email, log in, recover password) for
 * devices with no bound account. Setup runs in onViewCreated as findViewById, then setListener,
 * then processBiz, which reads the stored account from sp, asks the server for a bound account if
 * there is none, and loads the first page. The password, bind/login and list requests send
 * messages 0 and 1 to handler to show and hide the spinner, and their results reach the two initUI
 * overloads. The methods share sb (the data the adapter renders), currentPage, currentBoundType
 * and the tag on bindloginUser_layout, which records the panel step on screen.
 */
package com.ly.xqapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.gc.materialdesign.widgets.SnackBar;
import com.ly.xqapp.ExChangeInfoActivity;
import com.ly.xqapp.PublishActivity;
import com.ly.xqapp.R;
import com.ly.xqapp.adapter.SquareAdapter;
import com.ly.xqapp.bean.PayRetrunBean;
import com.ly.xqapp.bean.SquareBean;
import com.ly.xqapp.bean.SquareUserBean;
import com.ly.xqapp.json.PayReturnJson;
import com.ly.xqapp.json.SquareReturnJson;
import com.ly.xqapp.tools.yUtils;
import com.ly.xqapp.view.BouncyEditText;
import com.ly.xqapp.view.RoundImageView;
import com.ly.xqapp.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Pull-down on the list calls onRefresh and pull-up calls onLoadMore, but only after initUI has
 * passed this fragment to setXListViewListener on the first page or a refresh.
 */
public class SquareFragment extends BaseFragment implements
		XListView.IXListViewListener {

	/**
	 * Set in onAttach and used as the context for toasts, intents, the adapter and the network
	 * checks, so those calls need an attached fragment.
	 */
	Activity mActivity;
	private ProgressBarCircularIndeterminate progressBarCircularIndetermininate;
	private TextView title_tv;
	private ImageView publish_iv;
	private TextView setting_email, setting_nickname;
	private TextView bind_tv, binded_bf;
	private LinearLayout bind_layout, setting_getpsw_lin, login_layout;
	private ImageView back_img;
	/**
	 * Loaded from sp in onResume and processBiz and replaced after a bind success or a server
	 * lookup; refrashUI shows the list only when both are non-empty.
	 */
	private String binded_email, binded_nickname;
	private BouncyEditText bind_email_et, bind_password_et,
			bind_password_again_et, login_email_et, login_password_et,
			setting_findemail_et;
	private ButtonRectangle bindlogin_br, login_br, setting_findemail_br;
	/**
	 * Filled by onClick from the bind form or the login form just before boundUser sends them, so
	 * each request uses the form that was last submitted.
	 */
	private String bind_email_str, bind_password_str, bind_password_again_str;
	private LinearLayout bindloginUser_layout, square_content_layout;
	private TextView login_forgetpw_tv;
	private TextView tv_nickname_square, tv_dianzansum_square,
			tv_comfortsum_square;
	private RoundImageView iv_headportraits_square;
	private XListView contentXListView;
	/**
	 * Read from sp key qx_uniqueId in processBiz (empty string if absent) and sent as userid by
	 * the list, bind/login and praise requests.
	 */
	String uniqueId;
	/**
	 * Page sent for the first load and each load-more; onLoadMore raises it before the request, so
	 * the first pull-up asks for page 2.
	 */
	public int currentPage = 1;
	/**
	 * Stays 1 in this code; onRefresh sends it as pageNo together with type 2.
	 */
	private static int refreshCnt = 1;
	SquareAdapter squareAdapter;
	/**
	 * Created in onViewCreated before processBiz starts the first load, because the list callback
	 * reads it; its user list is swapped for merged lists, and the click listeners index into it
	 * by position.
	 */
	SquareBean sb = null;
	/**
	 * True once a bound account is known from sp, the server lookup or a bind success; the publish
	 * button checks it.
	 */
	private boolean currentBoundType = false;

	public static SquareFragment newInstance() {
		return new SquareFragment();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same name from getFragmentName, so analytics
		// count time on this page.
		MobclickAgent.onPageStart(getFragmentName());
		// Re-read on each resume so a binding saved elsewhere appears; gender falls back to an
		// empty string here, which refrashUI treats as not "1".
		binded_email = sp.getString("bound_email", "");
		binded_nickname = sp.getString("bound_nickname", "");
		gender = sp.getString("gender", "");
		refrashUI();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getFragmentName());
	}

	/**
	 * Switches from the account panel to the list and resets the step tag to "0"; returns early
	 * when either stored value is empty.
	 */
	private void refrashUI() {
		if (binded_email.equals("") || binded_nickname.equals(""))
			return;
		// The views stay null until findViewById has run from onViewCreated.
		if (bindloginUser_layout == null || square_content_layout == null)
			return;
		bindloginUser_layout.setVisibility(View.GONE);
		square_content_layout.setVisibility(View.VISIBLE);
		bindloginUser_layout.setTag("0");
		publish_iv.setVisibility(View.VISIBLE);
		title_tv.setText("广场");
		currentBoundType = true;

		// "1" selects bighead_boy; any other value, empty included, selects bighead.
		if (gender.equals("1")) {
			iv_headportraits_square.setBackgroundResource(R.drawable.bighead_boy);
		} else {
			iv_headportraits_square.setBackgroundResource(R.drawable.bighead);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.xq_v12_squarefragment, container,
				false);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sb = new SquareBean();
		// Views must be found before setListener attaches click handlers to them and before
		// processBiz's callbacks touch them.
		findViewById(view);
		setListener();
		processBiz();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Back goes up one step by the tag: "1" (bind form) returns to the list, "2" (login) to
		// the bind form, "3" (recovery) to login; a tag of "0" matches no branch, so nothing
		// happens.
		case R.id.back_img:
			if (bindloginUser_layout.getTag() == null
					|| bindloginUser_layout.getTag().toString().equals(""))
				return;
			if (bindloginUser_layout.getTag().toString().equals("1")) {
				bindloginUser_layout.setVisibility(View.GONE);
				title_tv.setText("广场");
				back_img.setVisibility(View.GONE);
				bindloginUser_layout.setTag("0");
				square_content_layout.setVisibility(View.VISIBLE);
				publish_iv.setVisibility(View.VISIBLE);
			} else if (bindloginUser_layout.getTag().toString().equals("2")) {
				bind_layout.setVisibility(View.VISIBLE);
				login_layout.setVisibility(View.GONE);
				title_tv.setText("账户绑定");
				back_img.setVisibility(View.VISIBLE);
				bindloginUser_layout.setTag("1");

			} else if (bindloginUser_layout.getTag().toString().equals("3")) {
				login_layout.setVisibility(View.VISIBLE);
				setting_getpsw_lin.setVisibility(View.GONE);
				title_tv.setText("绑定并登录");
				bindloginUser_layout.setTag("2");
			}
			break;
		case R.id.publish_iv:
			// Bound users go to PublishActivity with the roll animations; others get a snackbar
			// and the bind step with tag "1".
			if (currentBoundType) {
				startActivity(new Intent(mActivity, PublishActivity.class));
				mActivity
						.overridePendingTransition(R.anim.roll_up, R.anim.roll);
			} else {
				showSnackBar("您需要先绑定用户才能发表心语", "知道了");
				square_content_layout.setVisibility(View.GONE);
				bindloginUser_layout.setVisibility(View.VISIBLE);
				title_tv.setText("账户绑定");
				back_img.setVisibility(View.VISIBLE);
				bindloginUser_layout.setTag("1");
				publish_iv.setVisibility(View.GONE);
			}

			break;
		case R.id.bindlogin_br:
			// Validation returns "ok" or a message; only "ok" sends the request, and any other
			// value is shown as a toast.
			bind_email_str = bind_email_et.getEditableText().toString();
			bind_password_str = bind_password_et.getEditableText().toString();
			bind_password_again_str = bind_password_again_et.getEditableText()
					.toString();
			String getVerifyReturn = verifyRegisteUser(bind_email_str,
					bind_password_str, bind_password_again_str);
			if (getVerifyReturn.equals("ok")) {
				// 发出请求，绑定用户
				boundUser(1);
			} else {
				yUtils.showCurrentToast(mActivity, getVerifyReturn);
			}
			break;
		case R.id.binded_bf:
			// Moves from the bind form to the login form and records step "2" for the back button.
			bind_layout.setVisibility(View.GONE);
			login_layout.setVisibility(View.VISIBLE);
			title_tv.setText("绑定并登录");
			back_img.setVisibility(View.VISIBLE);
			bindloginUser_layout.setTag("2");

			break;
		case R.id.login_br:
			// Login reuses bind_email_str and bind_password_str so boundUser can send either form
			// with the same parameters.
			bind_email_str = login_email_et.getEditableText().toString();
			bind_password_str = login_password_et.getEditableText().toString();
			String getVerifyReturn_login = verifyEmail_psw(bind_email_str,
					bind_password_str);
			if (getVerifyReturn_login.equals("ok")) {
				// 发出请求，登录用户
				boundUser(2);
			} else {
				yUtils.showCurrentToast(mActivity, getVerifyReturn_login);
			}
			break;
		case R.id.login_forgetpw_tv:
			// Opens password recovery as step "3"; back returns to the login form.
			setting_getpsw_lin.setVisibility(View.VISIBLE);
			login_layout.setVisibility(View.GONE);
			title_tv.setText("找回密码");
			bindloginUser_layout.setTag("3");

			break;
		case R.id.setting_findemail_br:
			// The text is read once for validation and again for the request.
			String getVerifyReturn_getpw = verifyEmail(setting_findemail_et
					.getText().toString());
			if (getVerifyReturn_getpw.equals("ok")) {
				// 发出请求，找回密码
				requestData_getpsw(setting_findemail_et.getText().toString());
			} else {
				yUtils.showCurrentToast(mActivity, getVerifyReturn_getpw);
			}
			break;
		}

	}

	/** 发出请求找回密码 */
	private void requestData_getpsw(String email) {
		// Message 0 shows the spinner; both callbacks send 1 to hide it, and onSuccess does so
		// only when the body is non-null.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
		AjaxParams parameter = new AjaxParams();
		parameter.put("email", email);

		Log.e(TAG, email);
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersXinyu/findPass.jhtml", parameter,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
							try {
								String result = t.toString();
								JSONObject jsonObject;
								jsonObject = new JSONObject(result);
								// msgType "1" shows the mail-sent toast; any other value shows the
								// server's msgInfo, and JSON errors are only printed.
								if (jsonObject.getString("msgType").equals("1")) {
									yUtils.showCurrentToast(mActivity, "密码已经发到您的邮箱");
								} else {
									yUtils.showCurrentToast(mActivity,
											jsonObject.getString("msgInfo"));
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						yUtils.showCurrentToast(mActivity,
								"请求失败，请稍后再试");
					}
				});
	}

	/**
	 * @param type
	 *            1表示绑定邮箱 2表示登录
	 */
	private void boundUser(final int type) {
		// Type 1 posts to the email binding endpoint and type 2 to the login endpoint; onClick
		// passes only these two.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		handler.sendMessage(msg);
		String post_url = null;
		if (type == 1) {
			post_url = "https://www.app-server.example/usersXinyu/boundEmail.jhtml";
		} else if (type == 2) {
			post_url = "https://www.app-server.example/usersXinyu/login.jhtml";
		}

		AjaxParams parameter = new AjaxParams();
		parameter.put("userid", uniqueId);
		parameter.put("imei", yUtils.readTelephoneSerialNum(mActivity));
		parameter.put("email", bind_email_str);
		// The same four fields go to both endpoints; the email and password come from whichever
		// form onClick read last.
		parameter.put("password", bind_password_str);

		FinalHttp fh = new FinalHttp();
		fh.post(post_url, parameter, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// Hides the spinner before parsing, so it disappears even when the body is null or
				// malformed.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
				if (t != null) {
					try {
						String result = t.toString();

						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result>" + result);
						String msgType = jsonObject.getString("msgType");

						// msgType "1" stores the account and calls initUI(1); "2" and "3" map to
						// initUI(2) and initUI(3); "-1" maps to -1 for bind and -2 for login, so
						// one server code yields a message per form; other values are ignored, and
						// a missing key makes getString throw into the catch below.
						if (msgType != null && !msgType.equals("")) {
							if (jsonObject.getString("msgType").equals("1")) {
								binded_email = jsonObject.getString("email");
								binded_nickname = jsonObject
										.getString("nickname");
								gender = jsonObject.getString("gender");
								// commit writes the values to sp at once, so processBiz and the
								// next onResume find the binding.
								sp.edit()
										.putString("bound_email", binded_email)
										.putString("bound_nickname",
												binded_nickname)
										.putString("gender", gender).commit();
								initUI(1);

							} else if (jsonObject.getString("msgType").equals(
									"2")) {
								initUI(2);
							} else if (jsonObject.getString("msgType").equals(
									"3")) {
								initUI(3);

							} else if (jsonObject.getString("msgType").equals(
									"-1")) {
								if (type == 1) {
									initUI(-1);
								} else {
									initUI(-2);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
				yUtils.showCurrentToast(mActivity, "请求失败，请稍后再试");
			}
		});
	}

	/**
	 * Turns a result code into UI: 1 shows the list and opens PublishActivity, 2 opens
	 * ExChangeInfoActivity with the typed email, 3, -1 and -2 only toast.
	 */
	private void initUI(int bindResult) {
		if (bindResult == 1) {
			// 绑定成功后进入发表心语页面
			yUtils.showCurrentToast(mActivity, "绑定成功，发表您的心语吧");
			square_content_layout.setVisibility(View.VISIBLE);
			bindloginUser_layout.setVisibility(View.GONE);
			back_img.setVisibility(View.GONE);
			if (gender.equals("1")) {
				iv_headportraits_square
						.setBackgroundResource(R.drawable.bighead_boy);
			} else {
				iv_headportraits_square
						.setBackgroundResource(R.drawable.bighead);
			}

			bindloginUser_layout.setTag("0");
			publish_iv.setVisibility(View.VISIBLE);
			title_tv.setText("广场");
			currentBoundType = true;

			// After a bind succeeds, the publish screen opens straight away with the same
			// animation as the publish button.
			startActivity(new Intent(mActivity, PublishActivity.class));
			mActivity.overridePendingTransition(R.anim.roll_up, R.anim.roll);

		} else if (bindResult == 2) {
			// 跳转至交换信息页面
			Intent exchangIntent = new Intent(mActivity,
					ExChangeInfoActivity.class);
			// Passes the email typed in the login form under square_email.
			exchangIntent.putExtra("square_email", bind_email_str);
			startActivity(exchangIntent);
		} else if (bindResult == 3) {
			yUtils.showCurrentToast(mActivity, "当前邮箱被占用");
		} else if (bindResult == -1) {
			yUtils.showCurrentToast(mActivity, "绑定失败,请稍后再试");
		} else if (bindResult == -2) {
			yUtils.showCurrentToast(mActivity, "登录失败,请确认登录信息");

		}
	}

	/** 验证登入邮箱和登入密码 */
	private String verifyEmail_psw(String email, String psw) {
		// Checks the network first, then the four combinations of email format and password
		// length. For example, a valid email with a five-character password returns the length
		// message, and an invalid email with a short password returns the general message.
		String returnStr = "";
		if (yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			Log.e("SquareFragment", email);
			if (yUtils.isEmailFormat(email) && psw.length() >= 6) {
				returnStr = "ok";
			} else if (!yUtils.isEmailFormat(email) && psw.length() >= 6) {
				returnStr = ("请输入正确格式的邮箱");
			} else if (yUtils.isEmailFormat(email) && psw.length() < 6) {
				returnStr = ("请确保密码至少6位");
			} else if (!yUtils.isEmailFormat(email) && psw.length() < 6) {
				returnStr = ("请检查您的输入");
			}
		} else {
			returnStr = ("请检查当前网络");
		}
		return returnStr;
	}

	// 验证找回密码的邮箱
	private String verifyEmail(String email) {
		// Returns "ok" only when online and the address passes yUtils.isEmailFormat; otherwise the
		// message to toast.
		String returnStr = "";
		if (yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			if (yUtils.isEmailFormat(email)) {
				returnStr = "ok";
			} else {
				returnStr = ("请输入正确格式的邮箱");
			}
		} else {
			returnStr = ("请检查当前网络");
		}
		return returnStr;
	}

	private String verifyRegisteUser(String userName_user, String psw_user,
			String second_psw_user) {
		// Checks run in order (network, email format, length of at least 6, match) and the first
		// failure wins; a valid email with "abc" typed twice gets the length message even though
		// both entries match.
		String returnStr = "";
		if (yUtils.isAccessNetwork(mActivity.getApplicationContext())) {
			if (yUtils.isEmailFormat(userName_user) == true) {
				if (psw_user.length() >= 6) {
					if (!psw_user.equals(second_psw_user)) {
						returnStr = ("两次密码不一致");
					} else {
						returnStr = ("ok");
					}
				} else {
					returnStr = ("请确保密码至少6位");
				}
			} else {
				returnStr = ("请输入正确格式的邮箱");
			}
		} else {
			returnStr = ("请检查当前网络");
		}
		return returnStr;
	}

	/**
	 * Holds "1" until processBiz or onResume reads sp; initUI(SquareBean,int) and boundUser
	 * overwrite it from server replies.
	 */
	private String gender = "1";

	/**
	 * 
	 * @param currentP
	 * @param repostType
	 *            0表示初始值 1表示加载下一页 2表示重新加载(更新数据)
	 */
	private void rePostData(int currentP, final int repostType) {
		// When offline it offers the settings snackbar and stops the list's refresh and load
		// indicators.
		if (!yUtils.isAccessNetwork(mActivity)) {

			showSnackBar("没有可用的移动或无线网络，是否对网络进行设置", "是");
			onLoad();
		}
		// Load types 0 and 1 send "1", and 2 sends "2"; any other value keeps the default "1".
		String type = "1";
		if (repostType == 0) {
			type = "1";
		} else if (repostType == 1) {
			type = "1";
		} else if (repostType == 2) {
			type = "2";
		}

		// Message 0 shows the spinner; both callbacks send 1 afterwards.
		handler.sendEmptyMessage(0);
		AjaxParams parameter = new AjaxParams();
		parameter.put("userid", uniqueId);
		parameter.put("pageNo", currentP + "");
		parameter.put("type", type);

		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersXinyu/list.jhtml", parameter,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								String result = t.toString();
								Log.e("SquareFragment", result);
								// The reply is parsed into a new SquareBean and merged by initUI
								// with the same load type; a parse or UI exception shows a toast
								// and resets the list indicators.
								SquareBean newsb = new SquareReturnJson()
										.parseJson(result);
								initUI(newsb, repostType);
							} catch (Exception e) {
								e.printStackTrace();
								yUtils.showCurrentToast(mActivity, "请求失败，请稍后再试");
								onLoad();
							}
						}
						// Sent whether or not the body was null or parsing failed, so the spinner
						// always hides on success.
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						yUtils.showCurrentToast(mActivity, "请求失败，请稍后再试");
						onLoad();
						handler.sendEmptyMessage(1);

					}
				});
	}

	/**
	 * Merges a page into sb by load type: 0 replaces the list and builds the adapter, 1 appends
	 * the page after the current items, 2 puts the new items before them and rebuilds the adapter.
	 * For example, sb holding [A,B] and a refresh returning [C] gives [C,A,B]; a later load-more
	 * returning [D] gives [C,A,B,D].
	 */
	public void initUI(SquareBean resb, int rePostType) {
		Log.e("SquareFragment", "bbbbbbbbbbbbbbbbbb当前获取列表个数"
				+ resb.getArraylist_users().size());
		Log.e("SquareFragment",
				"bbbbbbbbbbbbbbbbbb总个数" + sb.getArraylist_users().size());
		if (rePostType == 0) {
			sb.setArraylist_users(resb.getArraylist_users());
			squareAdapter = new SquareAdapter(mActivity, sb);
			contentXListView.setAdapter(squareAdapter);
			// The pull listener is attached only here and on refresh, so pulls do nothing until a
			// first page has arrived.
			contentXListView.setXListViewListener(SquareFragment.this);
		} else if (rePostType == 1) {
			if (resb.getArraylist_users() != null) {
				if (resb.getArraylist_users().size() != 0) {
					// A new list is built from both parts and set on sb; the adapter was built
					// over sb, so notifyDataSetChanged redraws the merged items.
					ArrayList<SquareUserBean> mergedUsers = new ArrayList<SquareUserBean>();
					mergedUsers.addAll(sb.getArraylist_users());
					mergedUsers.addAll(resb.getArraylist_users());
					sb.setArraylist_users(mergedUsers);
					squareAdapter.notifyDataSetChanged();
				} else {
					// An empty page turns off pull-up loading and reports that no more data is
					// left.
					contentXListView.setPullLoadEnable(false);
					yUtils.showCurrentToast(mActivity, "没有数据了");
				}
			}
			onLoad();
		} else if (rePostType == 2) {
			if (resb.getArraylist_users() != null) {
				if (resb.getArraylist_users().size() != 0) {
					ArrayList<SquareUserBean> mergedUsers = new ArrayList<SquareUserBean>();
					mergedUsers.addAll(resb.getArraylist_users());
					mergedUsers.addAll(sb.getArraylist_users());
					sb.setArraylist_users(mergedUsers);
					squareAdapter = new SquareAdapter(mActivity, sb);
					contentXListView.setAdapter(squareAdapter);
					contentXListView.setXListViewListener(SquareFragment.this);
				}
			}
			onLoad();
		}

		// Header fields change only when the reply carries them; both counts are set when the
		// praise total is non-empty.
		if (resb.getNickname() != null && !resb.getNickname().equals("")) {
			tv_nickname_square.setText(resb.getNickname());
		}
		if (resb.getSumPraiseNum() != null && !resb.getSumPraiseNum().equals("")) {
			tv_dianzansum_square.setText(resb.getSumPraiseNum());
			tv_comfortsum_square.setText(resb.getSumComfortNum());
		}
		// Gender in the list reply overrides the stored one and is saved to sp, so the avatar
		// follows the server.
		if (resb.getGender() != null && !resb.getGender().equals("")) {
			// 设置广场的头像
			sp.edit().putString("gender", resb.getGender()).commit();
			gender = resb.getGender();
			if (gender.equals("1")) {
				iv_headportraits_square
						.setBackgroundResource(R.drawable.bighead_boy);
			} else {
				iv_headportraits_square
						.setBackgroundResource(R.drawable.bighead);
			}
		}

		// Listeners are set again after every reply because types 0 and 2 build a new adapter that
		// would otherwise have none.
		squareAdapter
				.setOnComfortClickedListener(new SquareAdapter.OnComfortClickedListener() {
					@Override
					public void onComfortClicked(int comfortPosition,
							String itemID, int currentNum) {
						// Updates the count at once from currentNum passed by the adapter:
						// comforted with 5 becomes "4" and sends "false"; not comforted with 5
						// becomes "6" and sends "true". The flag is then flipped and the list
						// redrawn before the server answers.
						boolean isIf_comfort_ok = sb.getArraylist_users()
								.get(comfortPosition).isIf_comfort_ok();
						if (isIf_comfort_ok) {
							// 抚慰过 ->取消抚慰 则把抚慰的数值减1
							sb.getArraylist_users().get(comfortPosition)
									.setComfortnum((currentNum - 1) + "");
							requestData_comfort_dianzan("2", itemID, "false");

						} else {
							// 没抚慰过->抚慰 把抚慰的数值加1
							sb.getArraylist_users().get(comfortPosition)
									.setComfortnum((currentNum + 1) + "");
							requestData_comfort_dianzan("2", itemID, "true");

						}
						// 并把抚慰状态设为相反的
						sb.getArraylist_users().get(comfortPosition)
								.setIf_comfort_ok(!isIf_comfort_ok);

						squareAdapter.notifyDataSetChanged();
					}
				});
		squareAdapter
				.setOnDianZanClickedListener(new SquareAdapter.OnDianZanClickedListener() {
					@Override
					public void onDianzanClick(int dianzanPosition,
							String itemID, int currentNum) {
						// Same scheme as comfort, with request type "1": a praised item at 3 drops
						// to "2" and sends "false", an unpraised one rises to "4" and sends
						// "true".
						boolean isIf_dianzan_ok = sb.getArraylist_users()
								.get(dianzanPosition).isIf_dianzan_ok();
						if (isIf_dianzan_ok) {
							// 点过赞 ->取消赞 则把点赞的数值减1
							sb.getArraylist_users().get(dianzanPosition)
									.setPraisenum((currentNum - 1) + "");
							requestData_comfort_dianzan("1", itemID, "false");
						} else {
							// 没点过赞->点赞 把点赞的数值加1
							sb.getArraylist_users().get(dianzanPosition)
									.setPraisenum((currentNum + 1) + "");
							requestData_comfort_dianzan("1", itemID, "true");
						}
						// 并把点赞状态设为相反的
						sb.getArraylist_users().get(dianzanPosition)
								.setIf_dianzan_ok(!isIf_dianzan_ok);
						squareAdapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * @param cdType
	 *            1-点赞 2-抚慰
	 * @param xyID
	 *            心语id
	 * @param dianzan_comfort_type
	 *            作为iscancel参数提交
	 */
	private void requestData_comfort_dianzan(String cdType, String xyID,
			String dianzan_comfort_type) {
		// The reply's msgType is only logged and failures are ignored, so the local count and flag
		// stay changed either way.
		AjaxParams parameter = new AjaxParams();
		parameter.put("userid", uniqueId);
		parameter.put("recordid", xyID);
		parameter.put("type", cdType);
		parameter.put("iscancel", dianzan_comfort_type);

		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersXinyu/doPraise.jhtml", parameter,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("msgType",
										jsonObject.getString("msgType"));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
					}
				});
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public String getFragmentName() {
		return "SquareFragment";
	}

	/**
	 * Message 0 shows the spinner and 1 hides it; a Handler made with no arguments binds to the
	 * looper of the thread that creates the fragment.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressBarCircularIndetermininate.setVisibility(View.VISIBLE);
				break;
			case 1:
				progressBarCircularIndetermininate.setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	public void onRefresh() {
		// Refresh always requests page refreshCnt with type 2; initUI puts the result ahead of the
		// loaded items.
		rePostData(refreshCnt, 2);
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request, so pages 2, 3 and so on are asked for in turn.
		currentPage++;
		rePostData(currentPage, 1);
	}

	/**
	 * Stops both pull indicators and shows the time without zero padding, so 9:05:07 displays as
	 * "9:5:7".
	 */
	private void onLoad() {
		contentXListView.stopRefresh();
		contentXListView.stopLoadMore();
		Date date = new Date();
		String time = date.getHours() + ":" + date.getMinutes() + ":"
				+ date.getSeconds();
		contentXListView.setRefreshTime(time);
	}

	@Override
	protected void findViewById(View view) {
		iv_headportraits_square = (RoundImageView) view
				.findViewById(R.id.iv_headportraits_square);
		back_img = (ImageView) view.findViewById(R.id.back_img);
		title_tv = (TextView) view.findViewById(R.id.title_tv);
		// The literal set on the next line replaces this resource string, so the literal is what
		// shows.
		title_tv.setText(mActivity.getResources().getString(
				R.string.main_squarefragmenttitle));
		title_tv.setText("广场");
		bindloginUser_layout = (LinearLayout) view
				.findViewById(R.id.bindloginUser_layout);
		// The bind, login and recovery views are all looked up inside bindloginUser_layout.
		bind_email_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.bind_email_et);
		bind_password_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.bind_password_et);
		bind_password_again_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.bind_password_again_et);

		login_email_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.login_email_et);
		login_password_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.login_password_et);

		login_layout = (LinearLayout) bindloginUser_layout
				.findViewById(R.id.login_layout);
		setting_getpsw_lin = (LinearLayout) bindloginUser_layout
				.findViewById(R.id.setting_getpsw_lin);
		bind_layout = (LinearLayout) bindloginUser_layout
				.findViewById(R.id.bind_layout);
		bindlogin_br = (ButtonRectangle) bindloginUser_layout
				.findViewById(R.id.bindlogin_br);
		login_br = (ButtonRectangle) bindloginUser_layout
				.findViewById(R.id.login_br);
		binded_bf = (TextView) bindloginUser_layout
				.findViewById(R.id.binded_bf);
		// Html.fromHtml renders the underline tag, so the text reads as a link.
		binded_bf.setText(Html.fromHtml("<u>已绑定邮箱?</u>"));

		login_forgetpw_tv = (TextView) bindloginUser_layout
				.findViewById(R.id.login_forgetpw_tv);
		login_forgetpw_tv.setText(Html.fromHtml("<u>忘记密码?</u>"));
		setting_findemail_et = (BouncyEditText) bindloginUser_layout
				.findViewById(R.id.setting_findemail_et);
		setting_findemail_br = (ButtonRectangle) bindloginUser_layout
				.findViewById(R.id.setting_findemail_br);
		setting_nickname = (TextView) view.findViewById(R.id.setting_nickname);
		setting_email = (TextView) view.findViewById(R.id.setting_email);
		contentXListView = (XListView) view.findViewById(R.id.lv_xinyu_square);
		progressBarCircularIndetermininate = (ProgressBarCircularIndeterminate) view
				.findViewById(R.id.progressBarCircularIndetermininate);
		publish_iv = (ImageView) view.findViewById(R.id.publish_iv);
		publish_iv.setVisibility(View.VISIBLE);
		square_content_layout = (LinearLayout) view
				.findViewById(R.id.square_content_layout);
		tv_nickname_square = (TextView) view
				.findViewById(R.id.tv_nickname_square);
		tv_dianzansum_square = (TextView) view
				.findViewById(R.id.tv_dianzansum_square);
		tv_comfortsum_square = (TextView) view
				.findViewById(R.id.tv_comfortsum_square);

	}

	@Override
	protected void setListener() {
		// Enables pull-up loading; it reaches this fragment only once initUI sets the list
		// listener.
		contentXListView.setPullLoadEnable(true);
		publish_iv.setOnClickListener(this);
		bindlogin_br.setOnClickListener(this);
		login_br.setOnClickListener(this);
		binded_bf.setOnClickListener(this);
		back_img.setOnClickListener(this);
		login_forgetpw_tv.setOnClickListener(this);
		setting_findemail_br.setOnClickListener(this);

	}

	private static final String TAG = "SquareFragment";
	private boolean isbinding = false;
	private int pagecount = 10;

	@Override
	protected void processBiz() {
		

		// Gender falls back to "1" here, unlike onResume; with no stored email the server is asked
		// for one while the first page loads at the same time.
		binded_email = sp.getString("bound_email", "");
		binded_nickname = sp.getString("bound_nickname", "");
		uniqueId = sp.getString("qx_uniqueId", "");
		gender = sp.getString("gender", "1");
		if (binded_email.equals("")) {
			requestData_getUserInfo();
		} else {
			currentBoundType = true;
		}
		// 第一次获取心语列表
		rePostData(currentPage, 0);

	}

	/**
	 * Posts the device serial from yUtils; on msgType "1" with a non-empty loginname it saves
	 * email and nickname to sp and marks the device bound, otherwise it marks it unbound. It
	 * changes only state: the panel switches when refrashUI next runs in onResume, and the publish
	 * button opens PublishActivity.
	 */
	private void requestData_getUserInfo() {
		// 请求当前设备绑定的用户邮箱
		AjaxParams parameter = new AjaxParams();
		parameter.put("imei", yUtils.readTelephoneSerialNum(mActivity));
		FinalHttp fh = new FinalHttp();
		fh.post("http://www.app-server.example/usersRegist/aboutUser.json", parameter,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						if (t != null) {
							try {
								String result = t.toString();
								JSONObject jsonObject = new JSONObject(result);
								Log.e("msgType",
										jsonObject.getString("msgType"));
								// Replies with any other msgType, and failed requests, leave the
								// stored account and currentBoundType as they were.
								if (jsonObject.getString("msgType").equals("1")) {
									Log.e(TAG, "result:" + result);
									PayRetrunBean prb = new PayReturnJson()
											.parseJson(result);
									if (prb.loginname == null
											|| prb.loginname.equals("")) {
										currentBoundType = false;
									} else {
										sp.edit()
												.putString("bound_email",
														prb.loginname)
												.putString("bound_nickname",
														prb.nickname).commit();
										binded_email = prb.loginname;
										binded_nickname = prb.nickname;
										currentBoundType = true;
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
					}
				});
	}

	/**
	 * @param content
	 *            snackBar的内容
	 * @param buttonstr
	 *            选择按钮的内容
	 */
	public void showSnackBar(String content, String buttonstr) {
		// Whatever the message, the action button opens system settings: the general page above
		// SDK 10, the wireless page on SDK 10 and below.
		new SnackBar(mActivity, content, buttonstr, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > 10) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS));
				}
			}

		}).show();
	}
}
