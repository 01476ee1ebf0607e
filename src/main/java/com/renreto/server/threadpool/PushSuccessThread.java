/*
 * Drains the Redis list push_success of client UUIDs. For each UUID it loads the serialized
 * ClientStatMachineBean from the client_stat_bean hash, clears its pending 0x20 message, writes it
 * back and logs it to a Mongo collection named after the message id.
 */
package com.renreto.server.threadpool;

import com.renreto.server.ClientStatMachineBean;
import com.renreto.server.model.MessageHandleLog;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.JedisUtil;
import com.renreto.util.MongoDao;
import com.renreto.util.SerializeUtil;

public class PushSuccessThread implements Runnable{
	
	private static String PUSH_SUCCESS_KEY = "push_success";
	private static String nodeStatKeys = "client_stat_bean";
	private Object attachData;
	private JedisPoolUtils poolUtils;
	private MongoDao mongodb;
	public PushSuccessThread(Object tasks,JedisPoolUtils poolUtils,MongoDao mongodb){
		this.attachData = tasks;
		this.poolUtils = poolUtils;
		this.mongodb = mongodb;
	}

	@Override
	public void run(){
		String uuid = poolUtils.lpop(PUSH_SUCCESS_KEY);
		while (uuid!=null) {
			System.out.println("====="+"push-success"+"===="+ uuid);
			byte[] data = poolUtils.hget(nodeStatKeys.getBytes(), uuid.getBytes());
			if(data!=null){
				ClientStatMachineBean	bean = (ClientStatMachineBean) SerializeUtil.unserialize(data);
				if(bean!=null){
					// Clearing length and payload together marks the 0x20 message as delivered in
					// the stored bean.
					bean.setMessage0x20Len(0);
					bean.setMessage0x20(null);
					JedisUtil.setMapKey(nodeStatKeys,uuid,bean);
					MessageHandleLog log = new MessageHandleLog(bean);
					mongodb.add("message_handler_log_"+bean.getMessageId(), log.getDBObject());
				}
			}else{
				// A UUID with no hash entry stops the drain; that UUID has already been popped,
				// and the rest stay for the next worker.
				System.err.println("---------"+PUSH_SUCCESS_KEY+" data is null ----------");
				break;
			}
			uuid = poolUtils.lpop(PUSH_SUCCESS_KEY);
		}
		this.attachData = null;
	}
	public Object getTask() {
		return attachData;
	}
}
