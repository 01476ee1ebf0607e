/*
 * Handles a broadcast whose before_push_deleteevent extra has that same value, and records the
 * task id from cleanMessage_ID with the current time in news_willdelete through
 * PushNewsMessageImpl.add. Broadcasts without that marker are only logged.
 */
package com.renreto.apush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.renreto.apush.utils.AUtils;
import com.renreto.apush.utils.MyLog;

public class GetCleanIntentReceiver extends BroadcastReceiver {
   
    String cleanEvent;
    int cleanMessageID;
    String cleanMessageMD5;
    PushNewsMessageImpl pnmi;
    private String TAG = "GetCleanIntentReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        cleanEvent = intent.getStringExtra("before_push_deleteevent");
		MyLog.e(context, TAG, cleanEvent);

        // An intent without the extra, or with any other value, skips the database write.
        if(cleanEvent!=null&&cleanEvent.equals("before_push_deleteevent")){
            // Bundle.getInt returns 0 when cleanMessage_ID is absent, so such a broadcast records
            // taskid "0".
            cleanMessageID =  intent.getExtras().getInt("cleanMessage_ID");
            cleanMessageMD5 = intent.getStringExtra("cleanMessage_MD5");
            
            pnmi = new PushNewsMessageImpl(context);
            PushNewsBean pushNewsBean = new PushNewsBean();
            pushNewsBean.taskid = cleanMessageID+"";
            // This MD5 is set on the bean, but add writes only taskid, aid and cleanDateTime.
            pushNewsBean.md5 = cleanMessageMD5;
    		MyLog.e(context, TAG, "清除的当前活动:"+cleanMessageID);
            pushNewsBean.cleanDateTime = AUtils.getNowFormat();
    		pnmi.add(pushNewsBean);
    		MyLog.e(context, TAG, "通知被清除了");
        }
    }

}
