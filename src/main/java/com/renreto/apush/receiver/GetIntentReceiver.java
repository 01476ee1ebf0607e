/*
 * Handles a notification tap by starting the activity intent carried as realIntent, then starting
 * OnlineService with the start-push command and the message bean taken from that same intent.
 */
package com.renreto.apush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreto.apush.service.OnlineService;
import com.renreto.apush.utils.Constant;
import com.renreto.apush.utils.MyLog;

/**
 * 当通知栏点击响应PendingIntent的时候,将请求转发到BroadcastReceiver。
 * 然后启动实际的将响应的action对应的intent来启动。
 */
public class GetIntentReceiver extends BroadcastReceiver {
	private String TAG  = "GetIntentReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
    	MyLog.e(context, TAG, "通知被点击了");
        Intent realIntent = intent.getParcelableExtra("realIntent");
        // The activity starts before the service, and the intent that is launched is also where
        // the bean below is read.
        context.startActivity(realIntent);
        // 通知服务器消息已被打开
        Intent startSrv = new Intent(context, OnlineService.class);
        startSrv.putExtra("CMD", Constant.PUSH_CMDTYPE_STARTPUSH);
        // The bean is passed on under the same Constant.PUSH_MESSAGEBEAN key, so the service
        // receives whatever the notification's builder attached to realIntent.
        startSrv.putExtra(Constant.PUSH_MESSAGEBEAN, realIntent.getSerializableExtra(Constant.PUSH_MESSAGEBEAN));
        context.startService(startSrv);
    }

}
