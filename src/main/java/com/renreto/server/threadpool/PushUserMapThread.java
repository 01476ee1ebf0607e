/*
 * Every 5 seconds, copies each client state bean from the client_stat_bean map into the Mongo
 * collection user_message_tab as a UserBean. Each bean is turned into a MessageLog and then a
 * UserBean, and the user is inserted or updated.
 */
package com.renreto.server.threadpool;

import com.mongodb.BasicDBObject;
import com.renreto.server.ClientStatMachineBean;
import com.renreto.server.model.MessageLog;
import com.renreto.server.model.UserBean;
import com.renreto.util.JedisUtil;
import com.renreto.util.MongoDao;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PushUserMapThread implements Runnable {

	public static final String PUSH_USER_MAP_KEY = "user_message_tab";
	private MongoDao mongodb;
	@Override
	public void run(){
		while (true) {
			System.out.println("=====" + "push-mongodb" + "====");
			mongodb = MongoDao.newInstance("push_db");
			Set set = JedisUtil.getMap(
					"client_stat_bean").entrySet();
			for (Iterator<Map.Entry<String, ClientStatMachineBean>> iterator = set
					.iterator(); iterator.hasNext();) {
				Map.Entry<String, ClientStatMachineBean> e = iterator.next();
				MessageLog log = new MessageLog(e.getValue());
				UserBean user = new UserBean(log);
				// Users are identified by mac plus appKey; a count of 0 adds a new document, and
				// otherwise the matching one is replaced with the current data.
				BasicDBObject userKey = new BasicDBObject("mac", user.getMac()).append("appKey", user.getAppKey());
				if (mongodb.count(PUSH_USER_MAP_KEY, userKey) == 0) {
					mongodb.add(PUSH_USER_MAP_KEY, user.getDBObject());
				} else {
					mongodb.update(PUSH_USER_MAP_KEY, userKey, user.getDBObject());
				}
			}
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
