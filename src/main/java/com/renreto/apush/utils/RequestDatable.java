package com.renreto.apush.utils;

import android.content.Context;

import java.util.Map;

/**
 * 网络请求数据接口
 */
public interface RequestDatable
{

	/**
	 * 
	 * @param mContext
	 * @param task_Id -- 任务的id
	 * @param url -- 网络地址
	 * @param parameter --参数
	 * @param isShow -- 0显示对话框 1不显示
	 * @param dataCallback -- 回调对象
	 */
	public void getDataFromServer(Context mContext, String task_Id, String url,
			Map<String, String> parameter, int isShow,
			RequestDataManager.DataCallback dataCallback);

}
