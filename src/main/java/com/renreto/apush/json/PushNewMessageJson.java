/*
 * Turns a server JSON string into a PushNewsBean, reading the top-level fields and, when msg is
 * empty, the nested content object. If parsing fails, the given task id is recorded in
 * news_willdelete with the current time, and the partly filled bean is still returned.
 */
package com.renreto.apush.json;

import android.content.Context;

import com.renreto.apush.bean.MessageContentBean;
import com.renreto.apush.bean.PushNewsBean;
import com.renreto.apush.dbHelper.PushNewsMessageImpl;
import com.renreto.apush.utils.AUtils;
import com.renreto.apush.utils.CXJsonNode;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNewMessageJson {

	private PushNewsMessageImpl pnmi;
	private String TAG = "PushNewMessageJson";
	public PushNewsBean parseJson(Context context,String result,String task_Id) {
		// A new DAO is created on each call and used only on the failure path.
		pnmi = new PushNewsMessageImpl(context);
		PushNewsBean pnb = new PushNewsBean();
		try {
			JSONObject jsonObj = new JSONObject(result);
			CXJsonNode jsonNode = new CXJsonNode(jsonObj);
			if (jsonNode != null) {
				pnb.md5 = jsonNode.getString("md5");
				pnb.msg = jsonNode.getString("msg");
				pnb.aid = jsonNode.getString("aid");
				pnb.key1 = jsonNode.getString("key1");
				pnb.key2 = jsonNode.getString("key2");
				pnb.taskid = jsonNode.getString("taskid");
				// An empty msg selects the form that carries a content object; any other msg
				// leaves content null.
				if (pnb.msg.equals("")) {
					CXJsonNode contentNode = jsonNode
							.getJSONObject("content");
					MessageContentBean mcb = new MessageContentBean();
					mcb.type = contentNode
							.getString("type");
					mcb.desc = contentNode
							.getString("desc");
					mcb.icon = contentNode
							.getString("icon");
					mcb.href = contentNode
							.getString("href");
					mcb.title = contentNode
							.getString("title");
					pnb.content = mcb;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A separate bean is stored here, so the returned pnb keeps only the fields read
			// before the failure and its default empty md5.
			PushNewsBean pushNewsBean = new PushNewsBean();
			pushNewsBean.taskid = task_Id;
			pushNewsBean.md5 = "shouldstop";
			pushNewsBean.cleanDateTime = AUtils.getNowFormat();
			pnmi.add(pushNewsBean);
		}
		return pnb;
	}
}
