/*
 * Wraps a single JedisPool, built on the first getInstance from REDIS_HOST and REDIS_PORT, behind
 * one method per Redis command. Each command goes through call, which borrows a connection just
 * for that command. The connection goes back to the pool through try-with-resources even when the
 * command throws. Results are Jedis's own, so a missing key gives null from get, hget and lpop.
 */
package com.renreto.util;

import java.util.Map;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * One Redis pool for the process (REDIS_HOST and REDIS_PORT from the settings); each call borrows
 * a connection and hands it back.
 */
public class JedisPoolUtils {

	private static JedisPoolUtils instance;
	private final JedisPool pool;

	private JedisPoolUtils() {
		pool = new JedisPool(new JedisPoolConfig(), PropertyUtil.getProperty("REDIS_HOST"),
				PropertyUtil.getPropertyInt("REDIS_PORT"));
	}

	/**
	 * Synchronized so that threads calling first at the same time create only one pool.
	 */
	public static synchronized JedisPoolUtils getInstance() {
		if (instance == null) {
			instance = new JedisPoolUtils();
		}
		return instance;
	}

	private <T> T call(Function<Jedis, T> command) {
		// Closing a pooled Jedis hands it back to the pool instead of closing the connection.
		try (Jedis jedis = pool.getResource()) {
			return command.apply(jedis);
		}
	}

	public String get(String key) {
		return call(j -> j.get(key));
	}

	public String set(String key, String value) {
		return call(j -> j.set(key, value));
	}

	public String hget(String key, String field) {
		return call(j -> j.hget(key, field));
	}

	public byte[] hget(byte[] key, byte[] field) {
		return call(j -> j.hget(key, field));
	}

	public Long hset(String key, String field, String value) {
		return call(j -> j.hset(key, field, value));
	}

	public Long hset(byte[] key, byte[] field, byte[] value) {
		return call(j -> j.hset(key, field, value));
	}

	public Map<String, String> hgetall(String key) {
		return call(j -> j.hgetAll(key));
	}

	public Long hdel(String key, String field) {
		return call(j -> j.hdel(key, field));
	}

	public Long hlen(String key) {
		return call(j -> j.hlen(key));
	}

	/**
	 * The byte[] forms carry Java-serialized values, such as ServerMessage frames.
	 */
	public Long lpush(byte[] key, byte[] value) {
		return call(j -> j.lpush(key, value));
	}

	public byte[] lpop(byte[] key) {
		return call(j -> j.lpop(key));
	}

	public String lpop(String key) {
		return call(j -> j.lpop(key));
	}

	public Long llen(String key) {
		return call(j -> j.llen(key));
	}

	/**
	 * Per Redis, incrementing a missing key starts from 0, so the first call returns 1.
	 */
	public Long incr(String key) {
		return call(j -> j.incr(key));
	}

	public Long expire(String key, int seconds) {
		return call(j -> j.expire(key, seconds));
	}
}
