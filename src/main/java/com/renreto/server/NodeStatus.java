/*
 * Client state lives in Redis between messages. getClientStat wraps the stored bean in a fresh
 * ClientStatMachine, or gives null when no bean comes back. putClientStat writes the machine's
 * bean back, so changes persist only once it is put.
 */
package com.renreto.server;

import com.renreto.util.JedisUtil;

/**
 * Each client's state, kept in the Redis hash "client_stat_bean" under its uuid.
 */
public class NodeStatus {

	private static final NodeStatus instance = new NodeStatus();

	public static NodeStatus getInstance() {
		return instance;
	}

	public ClientStatMachine getClientStat(String uuid) {
		ClientStatMachineBean bean = JedisUtil.getMapKey(PushMessageQueue.nodeStatKeys, uuid);
		return bean == null ? null : new ClientStatMachine(bean);
	}

	public void putClientStat(String uuid, ClientStatMachine csm) {
		JedisUtil.setMapKey(PushMessageQueue.nodeStatKeys, uuid, csm.getClientBean());
	}
}
