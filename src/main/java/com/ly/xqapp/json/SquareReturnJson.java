/*
 * Builds a SquareBean from a square reply: the top-level user summary, plus one SquareUserBean for
 * each element of the list array, in array order. Missing strings become empty, missing counts
 * become "0" and missing flags become false.
 */
package com.ly.xqapp.json;

import com.ly.xqapp.bean.SquareBean;
import com.ly.xqapp.bean.SquareUserBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 解析广场心语列表的返回
 */
public class SquareReturnJson {

	public SquareBean parseJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		SquareBean sb = new SquareBean();
		sb.setNickname(obj.optString("nickname"));
		sb.setGender(obj.optString("gender"));
		sb.setSumPraiseNum(obj.optString("sumPraiseNum"));
		sb.setSumComfortNum(obj.optString("sumComfortNum"));
		ArrayList<SquareUserBean> users = new ArrayList<SquareUserBean>();
		JSONArray list = obj.optJSONArray("list");
		// A missing list gives an empty, non-null user list. An element that is not an object
		// makes getJSONObject throw, which fails the whole parse.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			SquareUserBean sub = new SquareUserBean();
			sub.setId(o.optString("id"));
			sub.setNickname(o.optString("nickname"));
			sub.setContent(o.optString("content"));
			sub.setFigure(o.optString("figure"));
			sub.setCreatetime(o.optString("createtime"));
			sub.setComfortnum(o.optString("comfortnum", "0"));
			sub.setPraisenum(o.optString("praisenum", "0"));
			sub.setIf_comfort_ok(o.optBoolean("if_comfort_ok"));
			sub.setIf_dianzan_ok(o.optBoolean("if_dianzan_ok"));
			users.add(sub);
		}
		sb.setArraylist_users(users);
		return sb;
	}
}
