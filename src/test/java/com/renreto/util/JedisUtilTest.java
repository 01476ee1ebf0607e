/*
 * Exercises JedisUtil's hash, list, counter and expiry calls against a live Redis. The connection
 * built from REDIS_HOST and REDIS_PORT is used only for cleanup. Each test uses its own key, and
 * the After method deletes all three keys so no test sees another's leftovers.
 */
package com.renreto.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** JedisUtil against Redis, on keys starting "utiltest_". */
public class JedisUtilTest {
	private static final String MAP = "utiltest_map", LIST = "utiltest_list", COUNTER = "utiltest_counter";

	@After
	public void cleanUp() {
		try (Jedis jedis = new Jedis(PropertyUtil.getProperty("REDIS_HOST"), PropertyUtil.getPropertyInt("REDIS_PORT"))) {
			jedis.del(MAP, LIST, COUNTER);
		}
	}

	@Test
	public void mapKeepsSerializedValues() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", "text");
		map.put("b", 42L);
		JedisUtil.setMap(MAP, map);
		// Setting b to null is expected to leave the stored 42 in place: the size stays 3 and b
		// still reads 42.
		JedisUtil.setMapKey(MAP, "b", null);
		JedisUtil.setMapKey(MAP, "c", new int[] { 7 });
		assertEquals(3, JedisUtil.getMapSize(MAP));
		assertEquals(Long.valueOf(42), JedisUtil.getMapKey(MAP, "b"));
		assertArrayEquals(new int[] { 7 }, JedisUtil.<int[]>getMapKey(MAP, "c"));
		JedisUtil.removeMapKey(MAP, "c");
		// Once c is removed, the hash should equal the original map, with 42 coming back as a
		// Long.
		assertEquals(map, JedisUtil.getMap(MAP));
		assertNull(JedisUtil.getMapKey(MAP, "c"));
	}

	@Test
	public void listPopsTheLastPushedFirst() {
		JedisUtil.lpush(LIST.getBytes(), new byte[] { 1 });
		assertEquals(2, JedisUtil.lpush(LIST.getBytes(), new byte[] { 2 }));
		assertEquals(2, JedisUtil.llen(LIST));
		assertArrayEquals(new byte[] { 2 }, JedisUtil.lpoop(LIST.getBytes()));
		assertArrayEquals(new byte[] { 1 }, JedisUtil.lpoop(LIST.getBytes()));
		assertNull(JedisUtil.lpoop(LIST.getBytes()));
	}

	@Test
	public void pageCounterCountsUpAndExpires() {
		assertEquals(1, JedisUtil.getPageValue(COUNTER));
		assertEquals(2, JedisUtil.getPageValue(COUNTER));
		assertEquals("2", JedisUtil.get(COUNTER));
		// An expiry of 0 seconds is expected to drop the key at once.
		JedisUtil.expire(COUNTER, 0);
		assertNull(JedisUtil.get(COUNTER));
	}
}
