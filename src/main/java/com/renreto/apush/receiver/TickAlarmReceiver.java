package com.renreto.apush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreto.apush.service.OnlineService;
import com.renreto.apush.utils.Constant;

/**
 * The repeating alarm set by OnlineService: starts the service with TICK.
 */
public class TickAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startSrv = new Intent(context, OnlineService.class);
		startSrv.putExtra("CMD", Constant.PUSH_CMDTYPE_TICK);
		context.startService(startSrv);
	}
}
