/*
 * Tests OracleDao's paging, map formatting and error reporting on an in-memory H2 database in
 * Oracle mode, reached through one shared data source. The last test wraps a connection in a
 * dynamic proxy. The proxy captures the statement the DAO prepares, so the test can check that the
 * statement is closed after executeSql while the real connection stays open.
 */
package com.renreto.util.jdbc;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/** OracleDao's rownum paging on H2 in Oracle mode. */
public class OracleDaoTest {
	private static final JdbcDataSource dataSource = new JdbcDataSource();
	private static final String SQL = "select NAME, CREATED from T order by ID";
	private final OracleDao dao = new OracleDao();

	@BeforeClass
	public static void createTable() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// created once here lasts for every test.
		dataSource.setURL("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1");
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			st.execute("create table T (ID int, NAME varchar(10), CREATED timestamp)");
			// Only ID 3 has a timestamp, so page 1 of size 2 holds c with a date and d without
			// one.
			st.execute("insert into T values (1,'a',null),(2,'b',null),(3,'c',timestamp '2024-05-06 07:08:09'),(4,'d',null),(5,'e',null)");
		}
	}

	@Test
	public void pagingCutsTheRowsOfOnePageAndCountsAll() throws Exception {
		int[] total = new int[1];
		List<List<Object>> page = dao.getPagingData(dataSource, SQL, null, 1, 2, total);
		assertEquals(5, total[0]);
		// Each row ends with an extra string, 3 and 4 here, beyond the two selected columns. The
		// date comes back as text without fractional seconds, and the null date comes back as a
		// space.
		assertEquals(Arrays.asList(Arrays.asList("c", "2024-05-06 07:08:09", "3"), Arrays.asList("d", " ", "4")), page);
	}

	@Test
	public void pagingMapWrapperFormatsDates() throws Exception {
		int[] total = new int[1];
		FormatConfig format = new FormatConfig();
		format.addField("created", new FormatParam("dd.MM.yyyy"));
		List<Map<String, Object>> page = dao.getPagingDataMapWrapper(dataSource, SQL, null, 1, 2, total, format);
		assertEquals(5, total[0]);
		assertEquals(2, page.size());
		assertEquals("c", page.get(0).get("name"));
		assertEquals("06.05.2024", page.get(0).get("created"));
		// Unlike getPagingData, the map form is expected to leave a null date as null.
		assertNull(page.get(1).get("created"));
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		// An INT parameter holding x cannot be bound as a number, so each call using it is
		// expected to throw SQLException.
		List<SQLParam> bad = Arrays.asList(new SQLParam(SQLParamType.INT, "x"));
		String byId = "select NAME from T where ID = ?";
		FormatConfig format = new FormatConfig();
		format.addField("created", new FormatParam("qq"));
		assertThrows(SQLException.class, () -> dao.getData(dataSource, byId, bad));
		assertThrows(SQLException.class, () -> dao.getPagingData(dataSource, byId, bad, 0, 2, new int[1]));
		assertThrows(SQLException.class, () -> dao.uniqueResult(dataSource, byId, bad));
		assertThrows(SQLException.class, () -> dao.getDataMapWrapper(dataSource, SQL, null, format));
		assertThrows(SQLException.class, () -> dao.getPagingDataMapWrapper(dataSource, SQL, null, 0, 5, new int[1], format));
		assertThrows(SQLException.class, () -> dao.executeSql("insert into NONE values (1)", dataSource, null));
	}

	@Test
	public void callersConnectionStaysOpenAndItsStatementIsClosed() throws Exception {
		try (Connection con = dataSource.getConnection()) {
			PreparedStatement[] made = new PreparedStatement[1];
			// Every call is forwarded to con, and the PreparedStatement from prepareStatement is
			// kept in made[0].
			Connection seen = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, method, args) -> method.getName().equals("prepareStatement")
							? made[0] = (PreparedStatement) method.invoke(con, args) : method.invoke(con, args));
			dao.executeSql("update T set NAME = NAME where ID = 1", seen, null);
			assertTrue(made[0].isClosed());
			assertTrue(dao.hasTable(con, "T"));
			assertFalse(con.isClosed());
		}
	}
}
