/*
 * Reads one serialized entry from the Redis hash "client_stat_bean", deserializes it into a
 * ClientStatMachineBean, and prints its last tick and message fields when the entry exists.
 */
package com.renreto.test;

import com.renreto.server.ClientStatMachineBean;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.SerializeUtil;

public class JedisTest {

public static void main(String[] args) throws Exception{	
	JedisPoolUtils pool=JedisPoolUtils.getInstance();
	byte[] data=pool.hget("client_stat_bean".getBytes(), "358150046142346-com.ly.ddpush".getBytes());
	ClientStatMachineBean bean=(ClientStatMachineBean) SerializeUtil.unserialize(data);
	if(bean!=null){
		System.out.println("===============");
		System.out.println(bean.getLastTick());
		System.out.println(bean.getMessage0x20Len());
		// new String uses the platform default charset.
		System.out.println(new String(bean.getMessage0x20()));
	}
}
}
