/*
 * Keeps a UDP push client connected from a sticky foreground service and turns its pushed messages
 * into notifications. onCreate schedules a repeating wake-up alarm aimed at TickAlarmReceiver,
 * loads server settings and keys from the app's properties, creates a partial wake lock, builds
 * the client and enters the foreground. onStartCommand dispatches on the intent's "CMD" extra.
 * TICK sends replies for stored messages, RESET rebuilds the client, STARTPUSH reports an opened
 * message, and two commands toggle the notification preference. Each incoming content message is
 * AES-decrypted and its task id extracted. The content is fetched from the server, and a
 * notification is shown unless the preference is "no". The wake lock is shared: commands acquire
 * it, and the client's trySystemSleep or a missing client releases it.
 */
package com.renreto.apush.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.renreto.apush.receiver.TickAlarmReceiver;
import com.renreto.apush.utils.AES;
import com.renreto.apush.utils.AUtils;
import com.renreto.apush.utils.MD5Util;
import com.renreto.apush.utils.MyLog;
import com.renreto.apush.utils.MyProperUtil;
import com.renreto.apush.utils.Params;
import com.renreto.apush.utils.RequestDataManager;
import com.renreto.apush.utils.RequestDatable;
import com.renreto.apush.utils.ShowNotification;
import com.renreto.server.client.appuser.Message;
import com.renreto.server.client.appuser.ReplyMessage;
import com.renreto.server.client.appuser.UDPClientBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OnlineService extends Service {
	public static String TAG = OnlineService.class.getSimpleName();
	/**
	 * The private preferences file that holds IFSHOW_NOTY; the NOSHOWNOTY and SHOWNOTY commands
	 * write it, and request() reads it.
	 */
	SharedPreferences serviceState;
    ActivityManager am;
    ComponentName cn;
	private NotificationManager mNM;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays are reused on every reflective call rather than allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};
public NotificationManager mNotificationManager;
	private String decodeMessageContent;
	private String messageContent_url;
	private PushNewsBean push_Mb;
	/**
	 * The key for AES.decrypt, and the prefix hashed with the IMEI for the client's init key and
	 * with a task id for each message's md5.
	 */
	private String secret;
	private String ivpapa;
	private String appkey;
	private String serverIp;
	private String serverPort;
	private String pushPort;
	private String IMEI;
	@Override
	public void onCreate() {
		super.onCreate();
		am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
	    // cn must be set before resetClient() runs below, because resetClient() logs its package
	    // and class names; it stays null when no task is running (at boot, or a sticky restart).
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    cn = tasks.isEmpty() ? null : tasks.get(0).topActivity; 
		serviceState = this.getSharedPreferences(Params.DEFAULT_PRE_NAME, Activity.MODE_PRIVATE);
		// The alarm uses request code 0 with FLAG_UPDATE_CURRENT, so each onCreate replaces the
		// earlier repeating alarm for the same intent instead of adding another.
		setTickAlarm();
		// This must run before resetClient(), which returns early while serverIp, serverPort or
		// pushPort are still unset.
		initAppData();
		PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock is reference-counted by default. Every acquire below is guarded by isHeld(), so
		// the count never exceeds one and a single release frees it.
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineService");
		this.resetClient();
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = OnlineService.class.getMethod("startForeground",mStartForegroundSignature);
			mStopForeground = OnlineService.class.getMethod("stopForeground",mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// With both handles null, the compat methods fall back to plain notify and cancel
			// calls.
			mStartForeground = mStopForeground = null;
		}

		Notification notification = new Notification();
		startForegroundCompat(0, notification); 
	}
	/**
	 * Calls startForeground through reflection. If the call itself fails, the stack trace is
	 * printed and it returns without the fallback. Only a missing method leads to notify().
	 */
	private void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		mNM.notify(id, notification);
	}

	/**
	 * Passes true so the foreground notification is removed too. The id is only used by the cancel
	 * fallback.
	 */
	private void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		mNM.cancel(id);
	}
	private void saveNewPushMessage(PushNewsBean pnb) {
		PushNewsMessageImpl pnmi = new PushNewsMessageImpl(this);
		pnmi.insert(pnb);
	}

	/**
	 * Runs on every onCreate and onStartCommand, so the properties are reread each time. Only
	 * empty values raise the warning; null values are left to resetClient's checks.
	 */
	private void initAppData() {
		String carrier = AUtils.getCarrier(getApplicationContext());
		String netWorkType = AUtils.getAccessNetworkType(getApplicationContext());
		String model = AUtils.getModel();
		String sysRelease = AUtils.getSysRelease();
		try {
			// If the lookup throws, versionName keeps its earlier value, initially "". It is sent
			// in every ReplyMessage.
			versionName = AUtils.getVersionName(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		IMEI=AUtils.readTelephoneSerialNum(getApplicationContext());
		secret=MyProperUtil.getProperties(getApplicationContext()).getProperty("secret");
		ivpapa=MyProperUtil.getProperties(getApplicationContext()).getProperty("ivpapa");
		appkey=MyProperUtil.getProperties(getApplicationContext()).getProperty("appkey");
		serverIp=MyProperUtil.getProperties(getApplicationContext()).getProperty("SERVER_IP");
		serverPort=MyProperUtil.getProperties(getApplicationContext()).getProperty("SERVER_PORT");
		pushPort=MyProperUtil.getProperties(getApplicationContext()).getProperty("PUSH_PORT");
		if("".equals(secret) || "".equals(ivpapa) || "".equals(appkey) || "".equals(serverIp) || "".equals(serverPort) || "".equals(pushPort)){
		  MyLog.e(getApplicationContext(), TAG, "warn:setting your appconfig.properties!!!!");
		}
		MyLog.e(getApplicationContext(), TAG, "运营商carrier:" + carrier + "--网络类型netWorkType:"
				+ netWorkType + "--手机型号model:" + model + "--当前系统信息sysRelease:"
				+ sysRelease + "--版本号versionName:" + versionName + "--IMEI:"+ IMEI);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initAppData();
		// A sticky restart delivers a null intent, so only initAppData runs and the service stays
		// sticky.
		if (null != intent) {
			MyLog.e(getApplicationContext(), TAG, "-------onStartConmmand--------");
			String cmd = intent.getStringExtra("CMD");
			push_Mb = (PushNewsBean) intent.getSerializableExtra("push_messageBean");
			// Mapping null to "" keeps the equals calls below from throwing; "" matches no
			// command.
			if(cmd==null){
				MyLog.e(getApplicationContext(), TAG, "-------onStartConmmand cmd is null--------");
				cmd = "";
			}
			if(cmd.equals("TICK")){
				MyLog.e(getApplicationContext(), TAG, "-------onStartConmmand cmd is TICK--------");
				if(wakeLock!=null && (!wakeLock.isHeld())){
					wakeLock.acquire();
				}
				
				PushNewsMessageImpl pnmi = new PushNewsMessageImpl(this);
				ArrayList<PushNewsBean> alist = pnmi.find();
				// Each stored message gets a reply with deleted=1. The message must have a numeric
				// taskid, because Long.parseLong runs before the try.
				if(myUdpClient!=null && alist!=null && alist.size()!=0){
					for (int i = 0; i < alist.size(); i++) {
						MyLog.e(getApplicationContext(), TAG, i + " clean start to feedback");
						ReplyMessage rm = new ReplyMessage();
						rm.setDeleted(1);
						rm.setMd5(alist.get(i).md5);
						rm.setMessageid(Long.parseLong(alist.get(i).taskid));
						rm.setVersion(versionName);
						try {
							myUdpClient.replyServer(rm);
							// The row is deleted only after replyServer returns, so a failed reply
							// leaves it stored for the next TICK.
							pnmi.deletById(alist.get(i).taskid);
							MyLog.i(getApplicationContext(), TAG, i + " clean end to feedback");
						} catch (Exception e) {
							e.printStackTrace();
							MyLog.i(getApplicationContext(), TAG, i + " clean failed to feedback");
						}
					}
				}
				// Only the client's heartbeat releases the lock, so without a client it is released here.
				if(myUdpClient==null){
					tryReleaseWakeLock();
				}
			}
			if(cmd.equals("RESET")){
				MyLog.e(getApplicationContext(), TAG, "-------onStartConmmand cmd is RESET--------");
				if(wakeLock!=null && (!wakeLock.isHeld())){
					wakeLock.acquire();
				}
				this.resetClient();
				if(myUdpClient==null){
					tryReleaseWakeLock();
				}
			}
			if(cmd.equals("STARTPUSH")){
				MyLog.e(getApplicationContext(), TAG, "-------onStartConmmand cmd is STARTPUSH--------");
				MyLog.e(getApplicationContext(), TAG, "click start to feedback");
				// A reply is sent only when a client exists and the intent carried a
				// push_messageBean. Here it is flagged opened=1, where TICK sets deleted=1.
				if(myUdpClient!=null && push_Mb!=null){
					ReplyMessage rm = new ReplyMessage();
					rm.setMd5(push_Mb.md5);
					rm.setMessageid(Long.parseLong(push_Mb.taskid));
					rm.setOpened(1);
					rm.setVersion(versionName);
					try {
						myUdpClient.replyServer(rm);
						MyLog.e(getApplicationContext(), TAG, "click end to feedback");
					} catch (Exception e) {
						e.printStackTrace();
						MyLog.e(getApplicationContext(), TAG, "click failed to feedback");
					}
				}
			}
			// The text is only logged when it is non-blank; nothing is displayed.
			if(cmd.equals("TOAST")){
				MyLog.i(getApplicationContext(), TAG, "-------onStartConmmand cmd is TOAST--------");
				String text = intent.getStringExtra("TEXT");
				if(text!=null && text.trim().length()!=0){
					MyLog.i(getApplicationContext(), TAG, text);
				}
			}
			if(cmd.equals("NOSHOWNOTY")){
				MyLog.e(getApplicationContext(), TAG, "IFSHOW_NOTY=no");
				serviceState.edit().putString(Params.IFSHOW_NOTY, "no").commit();
			}
			// request() suppresses notifications only on exactly "no", so "yes" and the default ""
			// both show them.
			if(cmd.equals("SHOWNOTY")){
				MyLog.e(getApplicationContext(), TAG, "IFSHOW_NOTY=yes");
				serviceState.edit().putString(Params.IFSHOW_NOTY, "yes").commit();
			}
		}
		// START_STICKY makes the system recreate the service after a kill and call this with a
		// null intent.
		return Service.START_STICKY;
	}

	/**
	 * Stays null while the configuration is incomplete or the client fails to start, so every use
	 * checks for null first.
	 */
	MyUdpClient myUdpClient = null;

    /**
     * Stores the client's sent and received packet counters as strings in the shared preferences.
     */
    protected void setPkgsInfo() {
		if(myUdpClient!=null){
			long sent_pkgs = myUdpClient.getSentPackets();
			long receive_pkgs = myUdpClient.getReceivedPackets();
			SharedPreferences sPreferences = this.getSharedPreferences(Params.DEFAULT_PRE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sPreferences.edit();
			editor.putString(Params.SENT_PKGS, sent_pkgs + "");
			editor.putString(Params.RECEIVE_PKGS, receive_pkgs + "");
			editor.commit();
		}
	}

	protected void resetClient()  {
		Log.e(TAG, "pkg:>>>>resetClient>>>>>>"+(cn == null ? null : cn.getPackageName())); 
        Log.e(TAG, "cls:>>>>resetClient>>>>>>"+(cn == null ? null : cn.getClassName()));
		SharedPreferences sPreferences = this.getSharedPreferences(Params.DEFAULT_PRE_NAME, Activity.MODE_PRIVATE);
		// userName is only used for the emptiness check. The client identity comes from the IMEI
		// field read in initAppData.
		String userName = AUtils.readTelephoneSerialNum(getApplicationContext());
		if(serverIp==null || serverIp.trim().length()==0
				|| serverPort==null || serverPort.trim().length()==0
				|| pushPort==null || pushPort.trim().length()==0
				|| userName==null || userName.trim().length()==0){
			// An incomplete config returns here and leaves any existing client running untouched.
			return;
		}
		if(myUdpClient!=null){try {
				myUdpClient.stop();
			} catch (Exception e1) {}
		}
		try {
			// For IMEI "123" and appkey "abc", the uuid is the bytes of "123-abc" and the init key
			// is the 16-character MD5 of secret+"123". A non-numeric serverPort throws here, which
			// the catch below handles.
			myUdpClient = new MyUdpClient((IMEI+"-"+appkey).getBytes(), 1, serverIp, Integer.parseInt(serverPort), MD5Util.parseStrToMd5L16(secret+IMEI));
			myUdpClient.setHeartbeatInterval(50);
			myUdpClient.start();
		} catch (Exception e) {
			// a client that failed to start is none
			myUdpClient = null;
		}
	}
	/**
	 * Adapts UDPClientBase callbacks to the service. It reports connectivity, releases the shared
	 * wake lock on sleep, and handles decrypting and fetching pushed messages.
	 */
	public class MyUdpClient extends UDPClientBase {
		public MyUdpClient(byte[] uuid, int appid, String hostname, int port, String initKey) throws Exception {
			super(uuid, appid, hostname, port, initKey);
		}

		@Override
		public boolean hasNetworkConnection() {
			return AUtils.hasNetwork(OnlineService.this.getApplicationContext());
		}

		@Override
		public void trySystemSleep() {
			tryReleaseWakeLock();
		}

		
		@Override
		public void onPushMessage(Message message) {
			if (message == null || message.getData()==null || message.getData().length == 0) {
				return;
			}
			
			if (message.getCmd()==0x11) {
				ByteBuffer.wrap(message.getData(), 5, 8).getLong();
			}
			// Only command 0x20 leads to decryption, and it uses message.getContent(), not the
			// bytes decoded just above.
			if (message.getCmd()==0x20) {
				try {
					new String(message.getData(), 5, message.getContentLength(), "UTF-8");
				} catch (Exception e) {
					AUtils.convert(message.getData(), 5, message.getContentLength());
				} 
				MyLog.e(OnlineService.this.getApplicationContext(), TAG, "messageGetContent:"+ message.getContent());
				if (message.getContent() != null) {
					decryptMessage(message.getContent());
				} 
			}
		}
		/**解密消息内容**/
		private void decryptMessage(String encodeMessageContent){
			try {
				decodeMessageContent= AES.decrypt(secret, encodeMessageContent,ivpapa);
				MyLog.e(OnlineService.this.getApplicationContext(), TAG, "decodeMessageContent:"+ decodeMessageContent);
				if (decodeMessageContent.contains("taskid")) {
					int taskid_start=decodeMessageContent.indexOf("taskid=")+7;
					int taskid_end=decodeMessageContent.length();
					String task_Id = decodeMessageContent.substring(taskid_start,taskid_end);
					
					// This 32-character MD5 of secret+taskId+IMEI is sent as the md5 query
					// parameter.
					final String MD5=MD5Util.parseStrToMd5L32(secret+task_Id+ IMEI);
					MyLog.e(OnlineService.this.getApplicationContext(), TAG, "taskId:"+ task_Id);
					messageContent_url=decodeMessageContent ;
					// Without network access the message is dropped; nothing here retries it.
					if(AUtils.isAccessNetwork(OnlineService.this.getApplicationContext())){
						request(messageContent_url,MD5,task_Id);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}

		
		/**
		 * The preferences are read each time, so a SHOWNOTY or NOSHOWNOTY command affects the next
		 * message.
		 */
		private void request(String contentUrl,String md5,final String task_Id) {
			ifshowNoty = serviceState.getString(Params.IFSHOW_NOTY, "");
			ifToNewTask = serviceState.getString("ifToNewTask", "no");
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			MyLog.e(OnlineService.this.getApplicationContext(), TAG, "1111111111url:"+ contentUrl+"&md5="+md5+"&key1="+IMEI+"&key2="+appkey);
			// The parameters are joined with "&", so contentUrl must already carry a query string,
			// e.g. "...?taskid=42&md5=...&key1=IMEI&key2=appkey".
			requestDatable.getDataFromServer(OnlineService.this.getApplicationContext(),task_Id, contentUrl+"&md5="+md5+"&key1="+IMEI+"&key2="+appkey,null, 
					1,new RequestDataManager.DataCallback() {
				@Override
				public void processData(Object result, PushNewsBean pushNewsBean,Bitmap bigIcon, boolean isSuccess) {
					// The notification id is the numeric taskid, so a non-numeric id throws inside
					// the callback.
					ShowNotification showNotify = new ShowNotification(OnlineService.this,
							Integer.parseInt(pushNewsBean.taskid), pushNewsBean.content.title,pushNewsBean,pushNewsBean.content.title,bigIcon);
					if(!ifshowNoty.equals("no")){
						showNotify.showNotify();
					}
				}
			});
		}
		
	}

	PowerManager.WakeLock wakeLock;

	/**
	 * Releasing an unheld WakeLock throws, so isHeld() is checked first; this can be called
	 * whether or not a TICK or RESET acquired the lock.
	 */
	protected void tryReleaseWakeLock() {
		if (wakeLock!=null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	String versionName = "";
    String ifshowNoty = "";
    String ifToNewTask = "no";

    protected TickAlarmReceiver tickAlarmReceiver = new TickAlarmReceiver();
	protected RequestDatable requestDatable = RequestDataManager.getInstance();
	protected PendingIntent tickPendIntent;

	/**
	 * The first trigger is immediate, then it repeats every 300,000 ms. RTC_WAKEUP wakes the
	 * device for each trigger.
	 */
	protected void setTickAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, TickAlarmReceiver.class);
		tickPendIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = System.currentTimeMillis();
		int interval = 5 * 60 * 1000; // 5 min
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, tickPendIntent);
	}

	/**
	 * This relies on tickPendIntent, which is only set by setTickAlarm().
	 */
	protected void cancelTickAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(tickPendIntent);
	}

	/**
	 * Cancels notification id 0, the id onCreate passes to startForegroundCompat.
	 */
	protected void cancelNotifyRunning() {
		NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	public PendingIntent getDefalutIntent(int flags) {
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client is stopped before the lock is released, so releasing the lock is the last
		// step.
		stopForegroundCompat(1);
		cancelNotifyRunning();
		if(myUdpClient!=null){try {
				myUdpClient.stop();
			} catch (Exception e1) {}
		}
		tryReleaseWakeLock();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null allows starting the service with intents but not binding to it.
		return null;
	}
}
