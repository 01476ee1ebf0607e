/*
 * Runs push-message requests for the app. getDataFromServer checks connectivity, may show a
 * progress or no-network dialog, and hands a worker to the type-0 ThreadPoolManager pool. The
 * worker calls one of two requestFromRemote overloads. Each first calls detectProxy to set the
 * shared mProxy route, then posts to the URL and records its progress in the static responseValue.
 * A non-null body is parsed into a PushNewsBean, and only when its msg is empty is the icon
 * downloaded and DataCallback.processData called, still on the pool thread. The singleton, the
 * dialog fields and mProxy are shared by every call.
 */
package com.renreto.apush.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.json.PushNewMessageJson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * 推送数据任务管理器
 */
public class RequestDataManager implements RequestDatable
{
	private String TAG = "RequestDataManager";
	/**
	 * Created eagerly when the class loads, so getInstance has nothing to build and always returns
	 * this same object.
	 */
	private static RequestDataManager requestDataManager = new RequestDataManager(); // 推送数据管理器对象
	private ThreadPoolManager threadPoolManager ; // 线程池管理对象
	private AlertDialog.Builder alertBuilder; // 警告对话框对象
	/**
	 * Only the most recent progress dialog is tracked; both the worker and displayDialog dismiss
	 * it if it is still showing.
	 */
	ProgressDialog pDialog; // 进度对话框
	/**
	 * Reset to false at the start of each request and passed unchanged to processData.
	 */
	private boolean isSuccess = false; // 下载图片标识
	/**
	 * Written by detectProxy at the start of every request and read right after by
	 * requestFromRemote; concurrent requests share this one field.
	 */
	private Proxy mProxy = null; // httpclient代理
	/**
	 * Holds the reflective mShowing handle once the network-settings button has been tapped; while
	 * it is null, the other buttons skip their restore-and-dismiss steps.
	 */
	private Field field = null;
	
	/** 服务器返回分类标识 **/
	public static int responseValue;
	private RequestDataManager()
	{
		// Type 0 selects the general pool, which is shared with any other caller of
		// ThreadPoolManager.getInstance(0).
		threadPoolManager = ThreadPoolManager.getInstance(0);
	}
	/** 得到请求方法对象 **/
	public static synchronized RequestDataManager getInstance()
	{
		return requestDataManager;
	}
	
	/**
	 * 可以异步执行的请求操作 <br>
	 * 请求结果通过DataCallback回调返回 <br>
	 * @param mContext
	 * @param task_Id
	 * @param url  服务端推送接口
	 * @param parameter  服务端参数
	 * @param isShow
	 * @param dataCallback
	 */
	public void getDataFromServer(final Context mContext,final String task_Id ,final String url ,
			final Map<String,String> parameter ,int isShow,final DataCallback dataCallback)
	{
			// 基于Looper的请求任务，结果在Handler中处理
			class DataRequest implements Runnable
			{
				Handler baseHandler;

				@Override
				public synchronized void run()
				{
					Looper.prepare();
					Looper looper = Looper.myLooper();
					baseHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (pDialog != null && pDialog.isShowing())
							{
								pDialog.dismiss();
							}
							switch (msg.what)
							{
							case 1:
								dataFormat(msg.obj.toString(), task_Id);
								break;
							default:
								break;
							}
						}
					};
					try
					{
						isSuccess = false;
						Message message = new Message();
						Object result;
						if(parameter == null)
						{
							result = requestFromRemote(mContext,url);
						}else
						{
							result = requestFromRemote(mContext,url,parameter);
						}
						message.what = responseValue;
						message.obj = result;
						baseHandler.sendMessage(message);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					Looper.loop();
					looper.quit();
				}

				public void dataFormat(final String dataResult,final String task_Id)
				{
					MyLog.e(mContext,TAG, "返回值:" + dataResult);
					if (!dataResult.equals(""))
					{
						PushNewsBean pushNewsBean = new PushNewMessageJson()
								.parseJson(mContext,dataResult, task_Id);
						if(pushNewsBean.msg != null)
						{
							MyLog.e(mContext,TAG,pushNewsBean.msg);
							if(!pushNewsBean.msg.equals(""))
							{
								if(pushNewsBean.msg.equals("重复请求"))
								{
									MyLog.e(mContext,TAG,"second push to app");
								}else
								{
									MyLog.e(mContext,TAG,"push erro:" + pushNewsBean.msg);
								}
							}else
							{
								try
								{
									MyLog.e(mContext,TAG,"11111111111开始下载图片");
									Bitmap bigIcon =  AUtils.downBitmap(mContext, pushNewsBean.content.icon);
									dataCallback.processData(dataResult,pushNewsBean , bigIcon ,isSuccess); // 接口回调方式
									MyLog.e(mContext,TAG,"dataFormat finish");
								} catch (NumberFormatException e)
								{
									e.printStackTrace();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			// With no network and isShow 0, only the dialog is shown and no request is submitted;
			// with isShow 1 the request is submitted whatever the network state.
			if (!AUtils.isAccessNetwork(mContext) && isShow == 0) 
			{
				// 没有网络时弹出设置网络对话框
				displayDialog(mContext, "温馨提示", "没有网络", 1, url, parameter, dataCallback,isShow);
				MyLog.e(mContext,TAG, "current no net !!!");
			} else 
			{
				// 开启进度条
				if(isShow == 0)
				{
					// Built on the calling thread with mContext, so this call needs a thread that
					// can show dialogs and a context that can host one.
					pDialog = new ProgressDialog(mContext);
					pDialog.setCancelable(true);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.setMessage("Doing...");
					pDialog.show();
				}
				// This Thread is never started itself; the pool receives it as a Runnable, and its
				// run executes on a pool worker.
				Thread thread = new Thread()
				{
					@Override
					public synchronized void run()
					{
						// 开启一个子线程
						// 工作线程：与后台服务器交互数据
						try
						{
							Object result = null;
							isSuccess = false;
							Message message = new Message();
							// A null map selects the overload that sends no form body; an empty
							// map still goes through the form overload and sends an empty form.
							if(parameter == null)
							{
								result = requestFromRemote
										(mContext,url); // 基于http协义不带参数post请求数据
							}else
							{
								result = requestFromRemote
										(mContext,url,parameter); // 基于http协义带参数post请求数据
							}
							// The request has ended; dismiss() posts to the dialog's own thread.
							if (pDialog != null && pDialog.isShowing())
							{
								pDialog.dismiss();
							}
							// result is non-null only when the status was 200 and the body was fully
							// read; the static responseValue may by now be another request's.
							if(result != null)
							{
								// dataFormat runs on the pool worker, so processData is invoked
								// off the UI thread.
								dataFormat(result.toString(),task_Id);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Decision by msg after parsing: an empty body does nothing; a null msg does
					// nothing; the duplicate-request text or any other non-empty text is only
					// logged; an empty msg downloads the icon and calls the callback.
					public void dataFormat(final String dataResult,final String task_Id)
					{
						MyLog.e(mContext,TAG, "返回值:" + dataResult);
						if (!dataResult.equals(""))
						{
							PushNewsBean pushNewsBean = new PushNewMessageJson()
									.parseJson(mContext,dataResult, task_Id);
							if(pushNewsBean.msg != null)
							{
								MyLog.e(mContext,TAG,pushNewsBean.msg);
								if(!pushNewsBean.msg.equals(""))
								{
									if(pushNewsBean.msg.equals("重复请求"))
									{
										MyLog.e(mContext,TAG,"second push to app");
									}else
									{
										MyLog.e(mContext,TAG,"push erro:" + pushNewsBean.msg);
									}
								}else
								{
									try
									{
										MyLog.e(mContext,TAG,"11111111111开始下载图片");
										// The icon is downloaded synchronously on this worker
										// before the callback; an exception from the download or
										// the callback is printed and swallowed, so a failed
										// download means processData is not called.
										Bitmap bigIcon =  AUtils.downBitmap(mContext, pushNewsBean.content.icon);
										dataCallback.processData(dataResult,pushNewsBean , bigIcon ,isSuccess); // 接口回调方式
										MyLog.e(mContext,TAG,"dataFormat finish");
									} catch (NumberFormatException e)
									{
										e.printStackTrace();
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}		
						}
					}
				};
				threadPoolManager.addExecuteTask(thread);
			}
	}
	
	/*
	 * 不带参数的post请求
	 */
	private Object  requestFromRemote(Context con,final String url)
	{
		// Runs on every request so that a change between Wi-Fi and mobile since the last request
		// is picked up.
		detectProxy(con);
		// responseValue steps: 0 on entry, 4 just before execute, 1 once a response arrives, 2 if
		// the status is not 200, 3 on any exception. For example, a 500 reply ends at 2 and a
		// timeout ends at 3; both return null.
		responseValue = 0;
		String jsonstr = null;
		HttpPost postRequest = new HttpPost(url); // url网络访问地址
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时
		int timeoutConnection = Constant.TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// 设置读取超时
		int timeoutSocket = Constant.TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// 为HttpClient设置参数
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		if(mProxy != null)
		{
			// When mProxy is set, the address found by detectProxy forms the route.
			InetSocketAddress sa = (InetSocketAddress) mProxy.address();
			// The route is rebuilt from the host name and port found by detectProxy, so the system
			// default proxy decides where the request goes.
			HttpHost proxy = new HttpHost(sa.getHostName(), sa.getPort());
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		MyLog.e(con, TAG, "requestFromRemote 111111 数据请求1");
		try
		{	
			responseValue = 4;
			HttpResponse response = client.execute(postRequest); // 发送请求
			MyLog.e(con, TAG, "requestFromRemote 111111 数据请求2");
			responseValue = 1;
			HttpEntity entity = response.getEntity(); // 获取返回内容
			StringBuilder sb = new StringBuilder();
			// The whole body is read before the status is checked, and line breaks are dropped, so
			// "a\nb" becomes "ab"; no charset is given, so the platform default decodes it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
			entity.getContent()));
			String line = reader.readLine();
			while (line != null)
			{
			sb.append(line);
			line = reader.readLine();
			}
			int statuscode = response.getStatusLine().getStatusCode();
			// Only 200 counts as success; any other code, such as 204, yields a null result.
			if (statuscode == 200) //服务返回码200
			{
				jsonstr = sb.toString();
				MyLog.e(con,TAG,"requestFromRemote 111111 数据请求 ok");
			}else
			{
				responseValue = 2;
				// Abort releases the request after a rejected status; the body has already been
				// read at this point.
				postRequest.abort();
			}	
			}catch (Exception e)
			{
				e.printStackTrace();
				responseValue = 3;
			}
			// Each request builds its own client, so its connection manager is shut down here on
			// every path; the return value is non-null only after a 200.
			client.getConnectionManager().shutdown();
			return jsonstr;
	}
	
	/*
	 * post
	 */
	private Object requestFromRemote(Context con,final String url,final Map<String,String> param)
	{
		// Same flow, responseValue steps and proxy handling as the overload without parameters;
		// only the form body differs.
		detectProxy(con);
		responseValue = 0;
		String jsonstr = null;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field, and the map's iteration order sets the field
		// order in the body.
		Iterator<Entry<String, String>> it = param.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			// 把参数加入集合
			nameValuePair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		HttpPost request = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时
		int timeoutConnection = Constant.TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		MyLog.e(con,TAG,"requestFromRemote 111111 数据请求1");
		// 设置读取超时
		int timeoutSocket = Constant.TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// 为HttpClient设置参数
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		MyLog.e(con,TAG,"requestFromRemote 111111 数据请求2");
		//处理GPRS访问方式
		//如果GPRS的话，需要添加网关地址-代理模拟
		if(mProxy != null)
		{
			InetSocketAddress sa = (InetSocketAddress) mProxy.address();
			HttpHost proxy = new HttpHost(sa.getHostName(), sa.getPort());
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		try
		{
			// URL-encoded as UTF-8, so a map holding a=1 and b="x y" sends a=1&b=x+y, in the map's
			// order.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
			responseValue = 4;
			request.setEntity(entity);
			HttpResponse response = client.execute(request); // 发送请求
			responseValue = 1;
			HttpEntity responseentity = response.getEntity(); // 获取返回内容
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseentity.getContent()));
			String line = reader.readLine();
			while (line != null)
			{
				sb.append(line);
				line = reader.readLine();
			}
			int statuscode = response.getStatusLine().getStatusCode();
			// Same rule as the other overload: any status but 200 gives 2 and a null result, even
			// after the body was read.
			if (statuscode == HttpStatus.SC_OK) // 服务返回码200
			{
				jsonstr = sb.toString();
				MyLog.e(con,TAG,"requestFromRemote 111111 数据请求 ok");
			}else
			{
				responseValue = 2;
				request.abort();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			responseValue = 3;
		}
		// Shut down on success, on failure and after an exception alike, since the client is never
		// reused.
		client.getConnectionManager().shutdown();
		return jsonstr;
	}
	
	/**
	 * 接口回调
	 */
	public interface DataCallback
	{
		/**
		 * 
		 * @param result
		 * @param pushNewsBean
		 * @param bigIcon 下载的图片
		 * @param isSuccess true 表示已下载图片，false 表示没下载图片
		 */
		public void processData(Object result,PushNewsBean pushNewsBean,Bitmap bigIcon,boolean isSuccess);
	}
	
	/**
	 * 弹出提示框 -- 支持提示框样式的扩展
	 * @param context -- 上下文环境
	 * @param title -- 标题
	 * @param content -- 内容
	 * @param type -- 提示框类型
	 * @param dataCallback 
	 */
	private void displayDialog(final Context context, String title,
			String content, int type,final String url ,final Map<String,String> parameter ,
			final DataCallback dataCallback,int isShow)
	{
		// The cast requires an Activity context; nothing is shown when the activity is finishing
		// or isShow is not 0.
		if (context != null && (!((Activity) context).isFinishing()) && isShow == 0)
		{
			// 当Activity存在且win没有finishing,调用此窗口提示框不影响窗口正常显示提示信息
			if (pDialog != null && pDialog.isShowing())
			{
				// The progress dialog is closed first so that the alert does not sit over a
				// spinner for a request that was never sent.
				pDialog.dismiss();
			}

			alertBuilder = new AlertDialog.Builder(context);
			if (alertBuilder != null && !((Activity) context).isFinishing() && isShow == 0)
			{
				alertBuilder.setTitle(title);
				alertBuilder.setMessage(content);
				// Types 0, 1 and 2 choose the button set; getDataFromServer uses type 1, and any
				// other value shows only the title and message.
				switch (type)
				{
				case 0: // 单纯提示框
					alertBuilder.setPositiveButton("知道了",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Restores mShowing to true before dismissing, so a dialog
									// held open by the network-settings button really closes;
									// dismiss is then called again, which does nothing once the
									// dialog is closed.
									if(field != null)
									{
										try
										{
											field.set(dialog, true); // 允许关闭dialog
											// 关闭dialog对话框
											dialog.dismiss();
										} catch (IllegalArgumentException e)
										{
											e.printStackTrace();
										} catch (IllegalAccessException e)
										{
											e.printStackTrace();
										} catch (Exception e)
										{
										}
										// 关闭dialog对话框
										dialog.dismiss();
									}
								}
							});
					break;
				case 1: // 网络
					alertBuilder.setPositiveButton("再次请求",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Same restore-and-dismiss path as the other buttons; while
									// field is null, the builder's own dismissal after the click
									// applies.
									if(field != null)
									{
										try
										{
											field.set(dialog, true); // 允许关闭dialog
											// 关闭dialog对话框
											dialog.dismiss();
										} catch (IllegalArgumentException e)
										{
											e.printStackTrace();
										} catch (IllegalAccessException e)
										{
											e.printStackTrace();
										} catch (Exception e)
										{
										}
										// 关闭dialog对话框
										dialog.dismiss();
									}
									
								}
							});
					alertBuilder.setNeutralButton("知道了",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(field != null)
									{
										try
										{
											field.set(dialog, true); // 允许关闭dialog
											// 关闭dialog对话框
											dialog.dismiss();
										} catch (IllegalArgumentException e)
										{
											e.printStackTrace();
										} catch (IllegalAccessException e)
										{
											e.printStackTrace();
										} catch (Exception e)
										{
										}
										// 关闭dialog对话框
										dialog.dismiss();
									}
								}
							});
					alertBuilder.setNegativeButton("设置网络",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										// mShowing is looked up on the superclass of the dialog's
										// runtime class; setting it false before dismiss makes
										// dismiss treat the dialog as already hidden, so it stays
										// on screen while settings opens.
										field = dialog.getClass()
												.getSuperclass().getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, false); // 保持alertdialog不被关闭
										dialog.dismiss();
									} catch (SecurityException e)
									{
										e.printStackTrace();
									} catch (NoSuchFieldException e)
									{
										e.printStackTrace();
									} catch (Exception e)
									{
									}
									// Launched from the Activity context held by the dialog, so
									// the system wireless settings screen opens in the caller's
									// task.
									context.startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS)); // 系统提供的设置网络界面
								}
							});
					break;
				case 2:
					alertBuilder.setPositiveButton("知道了",
							new DialogInterface.OnClickListener()
							{
								// An empty listener still closes the dialog, because the builder
								// dismisses after a button click.
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});
					alertBuilder.setNegativeButton("设置网络",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									context.startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS)); // 系统提供的设置网络界面
								}
							});
					break;
				}
				// show runs on the calling thread, the same one that built the builder.
				alertBuilder.show();
			}
		}
	}
	
	public void detectProxy(Context con)
	{
		// Outcomes: no active or available network, or a non-mobile type, leaves proxy null; a
		// mobile network with a non-null system default host yields an HTTP proxy at that host and
		// port.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// mProxy is set only on an available mobile network whose system default proxy host is
		// non-null; otherwise it is cleared. It is assigned once, at the end, so a request running
		// meanwhile does not see it cleared on a mobile network.
		Proxy proxy = null;
		if (mNetworkInfo != null && mNetworkInfo.isAvailable())
		{
			// 如果是GPRS接入
			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// The system default proxy settings are read here; a null host means none is
				// configured, and mProxy is cleared.
				String proxyHost = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();
				
				if (proxyHost != null)
				{
					InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
					if(sa == null)
					{
						proxy = null;
					}else
					{
						proxy = new Proxy(java.net.Proxy.Type.HTTP, sa);
					}
				}
			}
		}
		mProxy = proxy;
	}
}
