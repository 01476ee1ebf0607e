package com.renreto.server;

import com.renreto.server.model.MessageHandleLog;
import com.renreto.server.safety.SafetyServiceImp;
import com.renreto.util.JedisUtil;
import com.renreto.util.MongoDao;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A client's state: every message is a tick from its address; a heartbeat gets the pending push
 * again, a 0x20 acknowledges it (its uuid goes to "push_success"), a 0x21 reply is logged.
 */
public class ClientStatMachine {

	private static final String PUSH_SUCCESS_KEY = "push_success";
	private static final String MESSAGE_HANDLER_LOG = "message_handler_log_";

	private ClientStatMachineBean bean;

	public ClientStatMachine(ClientStatMachineBean bean) {
		this.bean = bean;
	}

	/**
	 * A client's state starts with its first heartbeat; anything else from an unknown client gives null.
	 */
	public static ClientStatMachine newByClientTick(ClientMessage cm) {
		if (!cm.checkFormat() || cm.getCmd() != 0) {
			return null;
		}
		String uuid = cm.getUuidHexString();
		ClientStatMachineBean bean = new ClientStatMachineBean();
		bean.setUuid(uuid);
		bean.setAppKey(uuid.substring(uuid.indexOf('-') + 1));
		return new ClientStatMachine(bean);
	}

	public ClientStatMachineBean getClientBean() {
		return bean;
	}

	public ArrayList<ServerMessage> onClientMessage(ClientMessage cm) {
		if (!cm.checkFormat()) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (bean.getFristTick() == -1) {
			bean.setFristTick(now);
		}
		bean.setLastTick(now);
		bean.setLastAddr(cm.getSocketAddress());
		ArrayList<ServerMessage> smList = new ArrayList<ServerMessage>();
		int cmd = cm.getCmd();
		if (cmd == 0 && bean.getMessage0x20Len() > 0 && bean.getExprieTime() > now) {
			// the same frame PushMessageQueue.pushQueue sends: type 32, content length, content
			byte[] datas = new byte[bean.getMessage0x20Len() + 5];
			ByteBuffer.wrap(datas).put((byte) 32).putShort((short) bean.getMessage0x20Len()).put(bean.getMessage0x20());
			smList.add(new ServerMessage(cm.getSocketAddress(), datas));
		} else if (cmd == 0x20 && bean.getMessage0x20Len() > 0) {
			JedisUtil.lpush(PUSH_SUCCESS_KEY.getBytes(), bean.getUuid().getBytes());
		} else if (cmd == 0x21) {
			new SafetyServiceImp().validateData(cm);
			MessageHandleLog log = new MessageHandleLog(cm);
			MongoDao.newInstance("push_db").add(MESSAGE_HANDLER_LOG + cm.getMessageId(), log.getDBObject());
		}
		return smList;
	}
}
