/*
 * Checks JdbcUtil's plain, paged, map-formatted and unique-result queries and its updates against
 * DDPUSH_USERINFO, whose columns the inserts fill as UUID, LAST_TIME and LAST_IP_ADDRESS. Each
 * test starts from three known rows. The second row holds a NULL time and an empty address, which
 * shows how empty cells come back.
 */
package com.renreto.util.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** JdbcUtil over MysqlDao against MariaDB; rows of this test have UUIDs starting "utiltest-". */
public class JdbcUtilTest {
	private static final Date TIME = new Date(1700000000000L);
	private final JdbcUtil jdbc = new JdbcUtil();

	/**
	 * Turns each value into a SQLParam: a SQLParam passes through unchanged, a Date becomes
	 * TIMESTAMP, and anything else becomes STRING.
	 */
	private static List<SQLParam> params(Object... values) {
		SQLParam[] params = new SQLParam[values.length];
		for (int i = 0; i < values.length; i++) {
			params[i] = values[i] instanceof SQLParam ? (SQLParam) values[i]
					: new SQLParam(values[i] instanceof Date ? SQLParamType.TIMESTAMP : SQLParamType.STRING, values[i]);
		}
		return Arrays.asList(params);
	}

	@Before
	public void insertRows() throws SQLException {
		// Calling cleanUp first removes rows left by a run that stopped before its After method.
		cleanUp();
		jdbc.executeSql("insert into DDPUSH_USERINFO values (?,?,?)", params("utiltest-1", TIME, "host-a:9966"));
		jdbc.executeSql("insert into DDPUSH_USERINFO values (?,NULL,?)", params("utiltest-2", ""));
		jdbc.executeSql("insert into DDPUSH_USERINFO values (?,?,?)", params("utiltest-3", TIME, "host-c:9966"));
	}

	@After
	public void cleanUp() throws SQLException {
		jdbc.executeSql("delete from DDPUSH_USERINFO where UUID like ?", params("utiltest-%"));
	}

	@Test
	public void dataGivesDatesForDatetimeAndASpaceForEmptyCells() throws SQLException {
		List<List<Object>> rows = jdbc.getData("select * from DDPUSH_USERINFO where UUID like ? order by UUID", params("utiltest-%"));
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("utiltest-1", TIME, "host-a:9966"), rows.get(0));
		// Both the NULL time and the empty address are expected as a single space, not as null or
		// an empty string.
		assertEquals(Arrays.asList("utiltest-2", " ", " "), rows.get(1));
	}

	@Test
	public void pagingCountsFromZeroAndReportsTheTotal() throws SQLException {
		int[] total = new int[1];
		// Page 1 of size 2 over three ordered rows leaves only utiltest-3, so pages count from 0.
		// total[0] receives the full match count of 3.
		List<List<Object>> page = jdbc.getPagingData("select UUID from DDPUSH_USERINFO where UUID like ? order by UUID",
				params("utiltest-%"), 1, 2, total);
		assertEquals(3, total[0]);
		assertEquals(Collections.singletonList(Collections.singletonList("utiltest-3")), page);
	}

	@Test
	public void mapWrapperFormatsDatesNumbersAndMappedValuesAndReplacesNulls() throws SQLException {
		FormatConfig format = new FormatConfig(true);
		format.addField("LAST_TIME", new FormatParam("yyyy-MM-dd HH:mm"));
		format.addField("len", new FormatParam("0.00"));
		Map<String, String> names = new HashMap<String, String>();
		names.put("utiltest-1", "first");
		format.addField("uuid", new FormatParam(names));
		List<Map<String, Object>> rows = jdbc.getDataMapWrapper("select UUID, LAST_TIME, LENGTH(UUID) as len, LAST_IP_ADDRESS"
				+ " from DDPUSH_USERINFO where UUID like ? order by UUID", params("utiltest-%"), format);
		Map<String, Object> first = rows.get(0);
		// Keys come back lower-cased and in select order, so the row map must keep insertion
		// order.
		assertEquals(Arrays.asList("uuid", "last_time", "len", "last_ip_address"), Arrays.asList(first.keySet().toArray()));
		// LENGTH('utiltest-1') is 10, which the 0.00 pattern formats as 10.00. The uuid value is
		// replaced through the names map.
		assertEquals(Arrays.asList("first", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(TIME), "10.00", "host-a:9966"),
				Arrays.asList(first.values().toArray()));
		// utiltest-2 is missing from names and keeps its value. Its NULL time and empty address
		// both become a space.
		assertEquals(Arrays.asList("utiltest-2", " ", "10.00", " "), Arrays.asList(rows.get(1).values().toArray()));
		// without a config the typed values stay
		assertEquals(TIME, jdbc.getDataMapWrapper("select LAST_TIME from DDPUSH_USERINFO where UUID = ?",
				params("utiltest-1"), null).get(0).get("last_time"));
	}

	@Test
	public void uniqueResultIsNullForNoRowAValueForOneAndFailsForTwo() throws Exception {
		String sql = "select LAST_IP_ADDRESS from DDPUSH_USERINFO where UUID like ?";
		// No row gives null. The like pattern utiltest-% matches all three rows, so a
		// CustomSQLException with that message is expected.
		assertNull(jdbc.uniqueResult(sql, params("utiltest-none")));
		assertEquals("host-a:9966", jdbc.uniqueResult(sql, params("utiltest-1")).stringValue());
		try {
			jdbc.uniqueResult(sql, params("utiltest-%"));
			fail();
		} catch (CustomSQLException e) {
			assertEquals("The row is not unique", e.getMessage());
		}
	}

	@Test
	public void namedCollectionPlaceholderTakesOneValueAnElementAndTheNextParamFollows() throws SQLException {
		// The named :ids placeholder expands to one bind per element, and the plain ? after it
		// takes host% as the next value. utiltest-2 drops out because its address is empty.
		SQLParam ids = new SQLParam(":ids", SQLParamType.COLLECTION, Arrays.asList("utiltest-1", "utiltest-2", "utiltest-3"));
		List<List<Object>> rows = jdbc.getData("select UUID from DDPUSH_USERINFO where UUID in (:ids) and LAST_IP_ADDRESS like ?"
				+ " order by UUID", params(ids, "host%"));
		assertEquals(Arrays.asList(Arrays.asList("utiltest-1"), Arrays.asList("utiltest-3")), rows);
	}

	@Test
	public void errorsReachTheCallerAndTheCallersConnectionStaysOpen() throws SQLException {
		FormatConfig format = new FormatConfig();
		// q is not a SimpleDateFormat pattern letter, so formatting LAST_TIME is expected to fail
		// and reach the caller as an SQLException.
		format.addField("last_time", new FormatParam("qq"));
		String sql = "select LAST_TIME from DDPUSH_USERINFO where UUID = ?";
		assertThrows(SQLException.class, () -> jdbc.getDataMapWrapper(sql, params("utiltest-1"), format));
		assertThrows(SQLException.class, () -> jdbc.getPagingDataMapWrapper(sql, params("utiltest-1"), 0, 2, new int[1], format));
		// One value for a three-column table makes the insert fail.
		assertThrows(SQLException.class, () -> jdbc.executeSql("insert into DDPUSH_USERINFO values (?)", params("utiltest-4")));
		// Afterwards a pooled connection still works, and hasTable is expected to leave the
		// caller's connection open.
		try (Connection con = C3P0ConnectionFactory.getInstance().getDataSource().getConnection()) {
			assertTrue(jdbc.hasTable(con, "DDPUSH_USERINFO"));
			assertFalse(con.isClosed());
		}
	}
}
