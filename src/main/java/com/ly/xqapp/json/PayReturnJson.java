/*
 * Parses an account status reply (login and payment state) into a PayRetrunBean, copying nine
 * fields by name with optString. Absent keys become empty strings, and only text that is not a
 * JSON object throws JSONException.
 */
package com.ly.xqapp.json;

import com.ly.xqapp.bean.PayRetrunBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析用户账户(登录、付费状态)的返回
 */
public class PayReturnJson {

	public PayRetrunBean parseJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		PayRetrunBean bean = new PayRetrunBean();
		bean.msgType = obj.optString("msgType");
		bean.msgInfo = obj.optString("msgInfo");
		bean.status = obj.optString("status");
		bean.endtime = obj.optString("endtime");
		bean.endtimestr = obj.optString("endtimestr");
		bean.loginname = obj.optString("loginname");
		bean.nickname = obj.optString("nickname");
		bean.paymentmode = obj.optString("paymentmode");
		bean.paymenttype = obj.optString("paymenttype");
		return bean;
	}
}
