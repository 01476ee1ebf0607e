/*
 * Shows each message's obj as a short toast on the given activity; messages with no obj are
 * ignored, and what, arg1 and arg2 are never read.
 */
package com.ly.xqapp.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 显示MM计费的初始化、订购和查询结果
 */
public class IAPHandler extends Handler {

	private Activity context;

	public IAPHandler(Activity context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.obj != null) {
			Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		}
	}
}
