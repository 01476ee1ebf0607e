/*
 * Writes and reads application secrets in Redis under the key "sys_" plus the app key. Each call
 * opens its own Jedis connection to the REDIS_HOST property on port 6379 and closes it after one
 * command. The main method writes the secret "abc" for the key "test", then reads it back.
 */
package com.renreto.test;

import com.renreto.util.PropertyUtil;
import redis.clients.jedis.Jedis;

/**
 * 初始化APPKEY AND SECRET
 */
public class InitAppUitl {
	
	private static final String IP=PropertyUtil.getProperty("REDIS_HOST");
	private static final int PORT=6379;
	private static final String PASSWORD=null;
	
	/**
	 * AUTH is sent only for a non-null, non-empty password, so with PASSWORD null the connection
	 * is used unauthenticated.
	 */
	private static Jedis createJedis(String host, int port, String passwrod) {
		Jedis jedis = new Jedis(host, port);
		if (passwrod != null && passwrod.length() > 0)
			jedis.auth(passwrod);
		return jedis;
	}
	
	public static void setAppSecret(String appKey, String secret){
		Jedis jedis=createJedis(IP,PORT,PASSWORD);
		jedis.set("sys_"+appKey, secret);
		jedis.close();
	}
	
	public static String getAppSecret(String appKey){
		Jedis jedis=createJedis(IP,PORT,PASSWORD);
		String secret=jedis.get("sys_"+appKey);
		jedis.close();
		return secret;
	}
	
	public static void main(String[] args){
		InitAppUitl.setAppSecret("test", "abc");
		System.out.println(InitAppUitl.getAppSecret("test"));
	}
}
