/*
 * Static helpers over the JedisPoolUtils singleton. Hash values are stored as bytes produced by
 * SerializeUtil, and hash and field names are converted with getBytes. setMap and setMapKey write
 * objects, and getMapKey and getMap turn them back into objects. The remaining methods pass
 * straight through to list, counter, expiry and plain-get commands.
 */
package com.renreto.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JedisUtil {
	
	/**
	 * All methods share this one pool, obtained when the class is initialized.
	 */
	private static JedisPoolUtils pool=JedisPoolUtils.getInstance();
	
	public static <T> void setMap(String keys,Map<String, T> map){
		for (String key:map.keySet()) {
			T obj=map.get(key);
			byte[] bytes=SerializeUtil.serialize(obj);
			pool.hset(keys.getBytes(), key.getBytes(), bytes);
		}
	}
	
	public static <T> void setMapKey(String keys,String key,T t){
		// A null value is skipped, so any existing field keeps its old bytes.
		if(t!=null){
			byte[] bytes=SerializeUtil.serialize(t);
			pool.hset(keys.getBytes(), key.getBytes(), bytes);	
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getMapKey(String keys,String key){
		byte[] bytes=pool.hget(keys.getBytes(), key.getBytes());
			// A missing or empty field gives null. The cast is unchecked, so a wrong T fails only
			// where the caller assigns the result.
			return (bytes!=null&&bytes.length>0)?(T)SerializeUtil.unserialize(bytes):null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> getMap(String keys){
		// The map is created with room for 10,000,000 entries and concurrency level 16, whatever
		// the hash's size.
		Map<String, T> resultmap=new ConcurrentHashMap<String, T>(10000000,0.75f,16);
		// hgetall supplies only the field names. Each value is fetched again as bytes, so N fields
		// cost N+1 round trips.
		Map<String, String> map=pool.hgetall(keys);
		for (String key:map.keySet()) {
			byte[] bytes=pool.hget(keys.getBytes(), key.getBytes());
			T t=(T)SerializeUtil.unserialize(bytes);
			
			resultmap.put(key, t);
		}
		
		return resultmap;
	}
	
	public static void removeMapKey(String keys,String key){
		pool.hdel(keys, key);
	}
	
	public static int getMapSize(String keys){
		// Hash lengths beyond the int range are truncated by intValue.
		return pool.hlen(keys).intValue();
	}
	
	public static long lpush(byte[] key,byte[] value){
		return pool.lpush(key, value);
	}
	
	/**
	 * LPOP takes from the head, the same end lpush adds to, so this pair behaves as last-in,
	 * first-out.
	 */
	public static  byte[] lpoop(byte[] key){
		return pool.lpop(key);
	}
	
	public static long llen(String key){
		return pool.llen(key);
	}
	
	/**
	 * INCR is already atomic in Redis. It returns the value after incrementing, so a missing key
	 * gives 1. synchronized only orders callers within this JVM.
	 */
	public static synchronized long getPageValue(String key){
		long counter=pool.incr(key);
		return counter;
	}
	
	public static void expire(String key,int seconds){
		pool.expire(key, seconds);
	}
	
	public static long hlen(String key){
		return pool.hlen(key);
	}
	
	public static String get(String key){
		return pool.get(key);
	}
	
	/**
	 * Returns the pool's result typed only as Object.
	 */
	public static Object hget(String keys,String key){
		return pool.hget(keys, key);
	}
	
}
