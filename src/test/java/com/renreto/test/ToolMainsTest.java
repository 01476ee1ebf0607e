/*
 * Runs each tool's main with System.out and System.err redirected, compares the printed lines, and
 * reads back what a tool stored in Redis or MySQL. The err field is written by run and read only
 * by the MongoDB test. The Redis and MySQL tests put back or delete what they touched in finally
 * blocks, so a rerun starts from the same state.
 */
package com.renreto.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.renreto.util.AES;
import com.renreto.util.PropertyUtil;
import com.renreto.util.jdbc.JdbcUtil;
import com.renreto.util.jdbc.SQLParam;
import com.renreto.util.jdbc.SQLParamType;

import redis.clients.jedis.Jedis;

/** Each tool main run against the services, to what it prints. */
public class ToolMainsTest {
	/**
	 * Updated only when main returns normally, since an exception from main skips the assignment
	 * after the finally block.
	 */
	private String err;

	/**
	 * Unlike Runnable, this lets the lambda call a main that declares checked exceptions.
	 */
	private interface Main {
		void run() throws Exception;
	}

	/** Runs main with System.out and System.err captured; returns the lines printed to System.out. */
	private List<String> run(Main main) throws Exception {
		PrintStream out = System.out, error = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(error);
		}
		err = errBytes.toString();
		// Empty output gives an empty list, because splitting an empty string yields one empty
		// element; \R matches any line break, so \r\n output splits into the same lines.
		return outBytes.size() == 0 ? Arrays.<String>asList() : Arrays.asList(outBytes.toString().split("\\R"));
	}

	@Test
	public void aesTestEncryptsAndDecryptsItsSample() throws Exception {
		List<String> lines = run(() -> AESTest.main(new String[0]));
		assertEquals("3cd24fb0d6963f7d", lines.get(0));
		String url = "/activity?aid=13&taskid=8&md5=12a7ce1c3d50273d2820140e14d99797&type=0";
		assertTrue(lines.get(2), lines.get(2).startsWith("http://") && lines.get(2).endsWith(url));
		assertEquals("http://203.0.113.10" + url, AES.decrypt("", lines.get(1), "4f589f4867dbd57e"));
	}

	@Test
	public void initAppUitlStoresAndReadsTheSecret() throws Exception {
		try (Jedis jedis = new Jedis(PropertyUtil.getProperty("REDIS_HOST"), PropertyUtil.getPropertyInt("REDIS_PORT"))) {
			// Kept so the finally block can restore an existing value rather than delete it.
			String before = jedis.get("sys_test");
			try {
				assertEquals(Arrays.asList("abc"), run(() -> InitAppUitl.main(new String[0])));
				assertEquals("abc", jedis.get("sys_test"));
			} finally {
				if (before == null) {
					jedis.del("sys_test");
				} else {
					jedis.set("sys_test", before);
				}
			}
		}
	}

	@Test
	public void jdbcTestQueriesAndInsertsItsUser() throws Exception {
		JdbcUtil jdbc = new JdbcUtil();
		List<SQLParam> uuid = Arrays.asList(new SQLParam(SQLParamType.STRING, "745689243"));
		// Removes the user before the run so the count and main's insert start without it; the
		// same delete repeats in finally.
		jdbc.executeSql("delete from DDPUSH_USERINFO where UUID = ?", uuid);
		try {
			long rows = jdbc.uniqueResult("select count(*) from DDPUSH_USERINFO", null).longValue();
			// main is expected to print 0, then the row count capped at 2, then null. The count is
			// read after the delete and before main inserts the user checked below.
			assertEquals(Arrays.asList("0", String.valueOf(Math.min(rows, 2)), "null"), run(() -> JdbcTest.main(new String[0])));
			assertEquals("192.168.90.206:9966",
					jdbc.uniqueResult("select LAST_IP_ADDRESS from DDPUSH_USERINFO where UUID = ?", uuid).stringValue());
		} finally {
			jdbc.executeSql("delete from DDPUSH_USERINFO where UUID = ?", uuid);
		}
	}

	@Test
	public void mongoTestConnectsSilently() throws Exception {
		assertEquals(Arrays.asList(), run(() -> MongoTest.main(new String[0])));
		assertEquals("", err);
	}
}
