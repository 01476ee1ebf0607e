/*
 * Builds and posts one status-bar notification for a PushNewsBean using a custom RemoteViews
 * layout. The six-argument constructor stores the message and creates the builder and
 * NotificationManager that showNotify relies on, so showNotify must follow that constructor. A tap
 * broadcasts to GetIntentReceiver with an intent that opens the package's ShowNewMassageAct
 * carrying the bean, and swiping it away broadcasts to GetCleanIntentReceiver with the id and md5.
 * The id is also the notification id, so posting again with the same id replaces the earlier
 * notification.
 */
package com.renreto.apush.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.RemoteViews;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.receiver.GetCleanIntentReceiver;
import com.renreto.apush.receiver.GetIntentReceiver;
import com.ly.xqapp.R;

public class ShowNotification 
{
	private String TAG = "ShowNotification";
	
	private Bitmap bigIcon;
	
	Context context;
	/**
	 * Used as the notification id and as the request code of both broadcast PendingIntents.
	 */
	int id; // 状态栏提示id
	String title;  // 标题
	PushNewsBean pnb; // 推送的内容
	String tickerText; // 状态栏的标题

	Notification n;// 图片消息通知
	
	public NotificationManager mNotificationManager;// 状态栏管理者
	
	private ImageManager imageManager = ImageManager.getInstance();
	
	NotificationCompat.Builder mBuilder;

	public ShowNotification(Context context) 
	{
		this.context = context;
	}

	public ShowNotification(Context context, int id, String title, PushNewsBean pnb, String tickerText,Bitmap bigIcon)
	{
		this.context = context;
		this.id = id;
		this.title = title;
		this.pnb = pnb;
		this.tickerText = tickerText;
		this.bigIcon = bigIcon;
		// Must run in this constructor, since showNotify calls notify on the manager it creates.
		initNotify();
	}

	// 初始化
	private void initNotify() 
	{
		mBuilder = new NotificationCompat.Builder(context);
		mNotificationManager  = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 显示通知
	@SuppressWarnings("deprecation")
	public void showNotify()
	{
		Log.e(TAG, "start showNotity");

		// 消息通知栏
		RemoteViews view_custom = new RemoteViews(context.getPackageName(),
				R.layout.umeng_socialize_composer_header);

		// 显示图标
		view_custom.setImageViewResource(R.id.custom_icon, R.drawable.dianzan_empty);
		// 显示标题
		Spanned span = Html.fromHtml(pnb.content.title, new Html.ImageGetter()
		{
			// Each image tag's source is mapped to a drawable through AUtils.getResourceId; source
			// "x0" is drawn at half size, so a 48x48 drawable gets 24x24 bounds, and every other
			// source keeps its intrinsic size.
			@Override
			public Drawable getDrawable(String source) 
			{
				Drawable drawable = context.getResources().getDrawable(
						AUtils.getResourceId(source));
				if(source.equals("x0"))
				{
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2,
							drawable.getIntrinsicHeight()/2);
				}else
				{
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
				return drawable;
			}
		}, null);
		view_custom.setTextViewText(R.id.tv_custom_title, span);

		// 显示内容
		view_custom.setTextViewText(R.id.tv_custom_content, pnb.content.desc);
		
		// Only the first five characters of AUtils.getNowFromHour() are shown.
		view_custom.setTextViewText(R.id.tv_custom_time, AUtils.getNowFromHour().subSequence(0, 5));

		Intent realIntent = new Intent();
		// The activity class name is built from the package name, so the target must live in the
		// app's own package under that name.
		realIntent.setComponent(new ComponentName(context.getPackageName(),
				context.getPackageName() + "." + "ShowNewMassageAct"));
		realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		realIntent.putExtra("before_push_clickevent", "before_push_clickevent");
		// The bean travels as an extra, so the receiver and the activity get the same message data
		// that was shown.
		realIntent.putExtra("push_messageBean", pnb);


		Intent clickIntent = new Intent(context,GetIntentReceiver.class);
		clickIntent.putExtra("realIntent", realIntent);

		// With the id as request code and FLAG_UPDATE_CURRENT, a later notification with the same
		// id overwrites this intent's extras, while different ids keep separate intents.
		PendingIntent pi = PendingIntent.getBroadcast(context, id,
				clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT // 新的intent数据将替代掉原来的intent
		);
		
		Intent cleanIntent = new Intent(context, GetCleanIntentReceiver.class);
		cleanIntent.putExtra("before_push_deleteevent", "before_push_deleteevent");
		cleanIntent.putExtra("cleanMessage_ID", id);
		cleanIntent.putExtra("cleanMessage_MD5", pnb.md5);
		// It shares the click intent's request code but targets another receiver, so the two
		// PendingIntents stay distinct.
		PendingIntent clearPendingIntent = PendingIntent.getBroadcast(context, id, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// A fresh builder replaces the one made by initNotify, so nothing from an earlier
		// showNotify call carries over.
		mBuilder = new NotificationCompat.Builder(context);
		// The content intent set here is overwritten after build, so a tap reaches the broadcast
		// receiver and not this empty intent.
		mBuilder.setContent(view_custom)
				.setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))
				.setTicker(tickerText)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.dianzan_empty);
		
		Notification n = mBuilder.build();
		
		// 发送通知
		n.contentView = view_custom;
		n.deleteIntent = clearPendingIntent; // 清除
		n.contentIntent = pi;
		// Posting with an id already on screen updates that notification instead of adding a
		// second one.
		mNotificationManager.notify(id, n);
		
		Log.e(TAG, ">>>>>ok end to show" + id);	
	}

	/**
	 * Creates the default pending intent (an empty intent) that is set as the
	 * content intent of the notification builder.
	 * 
	 * @param intent_flag
	 * @return
	 */
	public PendingIntent getDefalutIntent(int intent_flag)
	{
		// Fixed request code 1 and an empty Intent; its result is replaced by pi in showNotify.
		return PendingIntent.getActivity(context,
				1, new Intent(), intent_flag);
	}	
}
