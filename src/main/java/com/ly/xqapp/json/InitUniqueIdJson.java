/*
 * Turns the initUniqueId reply into an InitUniqueIdBean holding uniqueId, msgType, msgInfo and a
 * UserBean. Every field is read with optString, so absent keys become empty strings and only
 * malformed JSON throws.
 */
package com.ly.xqapp.json;

import com.ly.xqapp.bean.InitUniqueIdBean;
import com.ly.xqapp.bean.UserBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 initUniqueId 的返回
 */
public class InitUniqueIdJson {

	public InitUniqueIdBean parseJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		InitUniqueIdBean bean = new InitUniqueIdBean();
		bean.uniqueId = obj.optString("uniqueId");
		bean.msgType = obj.optString("msgType");
		bean.msgInfo = obj.optString("msgInfo");
		JSONObject u = obj.optJSONObject("user");
		// A missing user object still yields a UserBean with every field empty, so bean.user is
		// never null.
		if (u == null) {
			u = new JSONObject();
		}
		UserBean user = new UserBean();
		user.boundloginemail = u.optString("boundloginemail");
		user.nickname = u.optString("nickname");
		user.gender = u.optString("gender");
		user.birthday = u.optString("birthday");
		user.height = u.optString("height");
		user.weight = u.optString("weight");
		bean.user = user;
		return bean;
	}
}
