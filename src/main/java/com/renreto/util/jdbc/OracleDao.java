/*
 * Runs SQL against a DataSource or a caller's Connection and turns the rows into lists of cells or
 * into maps keyed by column, with Oracle-style paging built from nested rownum subqueries. Each
 * query method passes the SQL and its parameters through the parent's sqlHolder and then
 * putSQLParams, reads every row, and closes the result set, statement and connection in its
 * finally block. The list readers return a DATETIME column as a Date and every other column as a
 * String, with blank values turned into a single space. The map readers type each value through
 * getValue and may reformat it through convertFormat and getNumberFormat. The paging variants
 * first run a count query into total[0], then the page query, binding the same parameters to each.
 */
package com.renreto.util.jdbc;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 使用jdbc作为持久引擎时,oracle的方言解决方案.</br>
 */
public class OracleDao extends DaoImpl {

	/**
	 * Sentinel returned by convertFormat meaning "store the raw value"; callers compare the result
	 * with it using equals.
	 */
	private static final String NO_NEED = "NO_NEED";
	/**
	 * Single space used in place of null or blank cells by the list readers, and by convertFormat
	 * when the config asks for nulls to be replaced.
	 */
	private static final String REPLACE_NULL_STR = " ";

	protected static final Log logger = LogFactory.getLog(OracleDao.class);
	// 分页数据模板,需要替换的有{0}(sql语句),{1}(开始行),{2}(结束行)这三个可以调整位置,但是需要维护好长度
	private String sqlSeparateTemplate = "select * from ( select temp.*, rownum row_id from ({0}) temp where "
			+ "rownum <= {2} ) where row_id > {1}";
	/**
	 * Wraps the whole query as a subquery so its row count can be read from the first column;
	 * paging reads that column as a String and parses it as an int.
	 */
	private String sqlTotalTemplate = "select count(1) as total from ({0})";

	/*
	 * 查询,返回将字段统一以String格式返回，不进行格式转换
	 */
	@Override
	public List<List<Object>> getData(DataSource dataSource, String sql, List<SQLParam> sqlParams) throws SQLException {
		logger.debug("OracleData:" + sql);

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<List<Object>> list = null;
		ResultSetMetaData rsmd;
		int column;

		try {
			con = dataSource.getConnection();
			// The rewritten text from sqlHolder is what gets prepared, so it must be produced
			// before prepareStatement and before the parameters are bound.
			sql = super.sqlHolder(sql, sqlParams);
			ps = con.prepareStatement(sql);
			super.putSQLParams(ps, sqlParams);
			rs = ps.executeQuery();
			rsmd = rs.getMetaData();
			column = rsmd.getColumnCount();
			list = new ArrayList<List<Object>>();
			while (rs.next()) {
				List<Object> cellList = new ArrayList<Object>();
				for (int i = 1; i <= column; i++) {
					// Only a column whose driver type name is exactly "DATETIME" becomes a Date;
					// every other column, numbers included, is read with getString.
					if ("DATETIME".equals(rsmd.getColumnTypeName(i))) {
						if (rs.getTimestamp(i) == null) {
							// 替换,以后类型转换需要仔细验证
							cellList.add(REPLACE_NULL_STR);
							continue;
						}
						cellList.add(new Date(rs.getTimestamp(i).getTime()));
					} else {
						String tempColumnValue = rs.getString(i);
						// Whatever the parent's isNullOrEmpty check accepts is stored as a single
						// space, so these lists hold no null string cells.
						if (super.isNullOrEmpty(tempColumnValue)) {
							tempColumnValue = REPLACE_NULL_STR;
						}
						cellList.add(tempColumnValue);
					}

				}
				list.add(cellList);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			// The rethrown exception carries no message or cause. Other exceptions are logged and
			// rethrown as an SQLException that keeps them as its cause.
			throw new SQLException();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}

		}
		// An empty result gives an empty list; any failure throws before this point, so null is
		// never returned.
		return list;
	}

	/**
	 * 查询分页数据
	 * 
	 * @param curPageIndex
	 *            当前页面,从0开始
	 * @param pageSize
	 *            页面大小
	 * @param total
	 *            总结果数
	 */
	@Override
	public List<List<Object>> getPagingData(DataSource dataSource, String sql, List<SQLParam> sqlParams, int curPageIndex, int pageSize,
			int[] total) throws SQLException {
		logger.debug("OracleDataPagingData:" + sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<List<Object>> list = null;
		ResultSetMetaData rsmd;
		int column;

		try {
			con = dataSource.getConnection();

			sql = super.sqlHolder(sql, sqlParams);

			// 起始行
			int curRow = curPageIndex * pageSize;
			// Example: curPageIndex 2 and pageSize 10 give curRow 20, so the query keeps rownum <=
			// 30 and then row_id > 20, which returns rows 21 to 30. Page indexes start at 0.
			String sqlSeparate = sqlSeparateTemplate //
					.replace("{0}", sql) //
					.replace("{1}", String.valueOf(curRow)) //
					.replace("{2}", String.valueOf(curRow + pageSize));

			// The count runs on the same rewritten SQL, so the same parameter list binds correctly
			// to both statements.
			String sqlTotal = sqlTotalTemplate.replace("{0}", sql);

			System.out.println(sqlTotal);
			ps = con.prepareStatement(sqlTotal);

			// Each PreparedStatement needs its own bindings, so the parameters are put once for
			// the count and once more for the page query.
			super.putSQLParams(ps, sqlParams);

			rs = ps.executeQuery();

			// The count query yields one row; total must have at least one slot, and only total[0]
			// is written.
			while (rs.next()) {
				total[0] = Integer.parseInt(rs.getString(1));
			}
			// The count's result set and statement are closed here because their variables are
			// reused, and the finally block only sees the second pair.
			rs.close();
			ps.close();
			ps = con.prepareStatement(sqlSeparate);

			super.putSQLParams(ps, sqlParams);

			rs = ps.executeQuery();

			rsmd = rs.getMetaData();
			column = rsmd.getColumnCount();
			list = new ArrayList<List<Object>>();
			while (rs.next()) {
				List<Object> cellList = new ArrayList<Object>();
				for (int i = 1; i <= column; i++) {
					if ("DATETIME".equals(rsmd.getColumnTypeName(i))) {
						if (rs.getTimestamp(i) == null) {
							// 替换,以后类型转换需要仔细验证
							cellList.add(REPLACE_NULL_STR);
							continue;
						}
						cellList.add(new Date(rs.getTimestamp(i).getTime()));
					} else {
						String tempColumnValue = rs.getString(i);
						if (super.isNullOrEmpty(tempColumnValue)) {
							tempColumnValue = REPLACE_NULL_STR;
						}
						cellList.add(tempColumnValue);
					}
				}
				list.add(cellList);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new SQLException();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return list;
	}

	@Override
	public List<Map<String, Object>> getDataMapWrapper(DataSource dataSource, String sql, List<SQLParam> sqlParams, FormatConfig format)
			throws SQLException {
		logger.debug("OracleDataData:" + sql);

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = null;
		ResultSetMetaData rsmd;
		int column;

		try {
			con = dataSource.getConnection();
			sql = super.sqlHolder(sql, sqlParams);
			ps = con.prepareStatement(sql);
			super.putSQLParams(ps, sqlParams);
			rs = ps.executeQuery();
			rsmd = rs.getMetaData();
			column = rsmd.getColumnCount();
			list = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= column; i++) {
					// Keys are lowercased labels, and convertFormat looks up its field settings by
					// this key. A repeated label overwrites the earlier value but keeps its
					// original position in the LinkedHashMap.
					String columnName = rsmd.getColumnLabel(i).toLowerCase();

					// The driver names the Java class of each column, and that class picks the
					// reader in getValue. A class that cannot be loaded ends in the generic catch
					// and surfaces as an SQLException with that cause.
					Class<?> clazz = Class.forName(rsmd.getColumnClassName(i));
					Object rawValue = getValue(clazz, rs, i);

					// The result is either NO_NEED, a replacement string from the config, or
					// formatted text; only NO_NEED keeps the typed raw value.
					String encValue = convertFormat(columnName, rawValue, format);

					if (encValue.equals(NO_NEED)) {
						map.put(columnName, rawValue);
					} else {
						map.put(columnName, encValue);
					}

				}

				list.add(map);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new SQLException();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}

		}
		return list;
	}

	@Override
	public List<Map<String, Object>> getPagingDataMapWrapper(DataSource dataSource, String sql, List<SQLParam> sqlParams, int curPageIndex,
			int pageSize, int[] total, FormatConfig format) throws SQLException {
		logger.debug("OracleDataPagingData:" + sql);
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = null;
		ResultSetMetaData rsmd;
		int column;

		try {
			con = dataSource.getConnection();

			sql = super.sqlHolder(sql, sqlParams);

			// Same paging arithmetic as getPagingData: the rows after curRow, up to curRow +
			// pageSize.
			int curRow = curPageIndex * pageSize;
			String sqlSeparate = sqlSeparateTemplate.replace("{0}", sql) //
					.replace("{1}", String.valueOf(curRow)) //
					.replace("{2}", String.valueOf(curRow + pageSize));

			String sqlTotal = sqlTotalTemplate.replace("{0}", sql);

			ps = con.prepareStatement(sqlTotal);

			super.putSQLParams(ps, sqlParams);

			rs = ps.executeQuery();

			// As in getPagingData, the single count row fills total[0].
			while (rs.next()) {
				total[0] = Integer.parseInt(rs.getString(1));
			}
			rs.close();
			ps.close();
			ps = con.prepareStatement(sqlSeparate);

			super.putSQLParams(ps, sqlParams);

			rs = ps.executeQuery();

			rsmd = rs.getMetaData();
			column = rsmd.getColumnCount();
			list = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= column; i++) {
					String columnName = rsmd.getColumnLabel(i).toLowerCase();

					Class<?> clazz = Class.forName(rsmd.getColumnClassName(i));
					Object rawValue = getValue(clazz, rs, i);

					String encValue = convertFormat(columnName, rawValue, format);

					// 查看返回值，如果是无需转换，则放入原始值，否则放入转换后数据值
					if (encValue.equals(NO_NEED)) {
						map.put(columnName, rawValue);
					} else {
						map.put(columnName, encValue);
					}
				}
				list.add(map);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new SQLException();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return list;
	}

	@Override
	public ObjectWrapper uniqueResult(DataSource dataSource, String sql, List<SQLParam> sqlParams) throws SQLException, CustomSQLException {
		logger.debug("OracleDataData:" + sql);

		Connection con = null;
		PreparedStatement ps = null;

		ResultSet rs = null;
		Object value = null;

		try {
			con = dataSource.getConnection();

			sql = super.sqlHolder(sql, sqlParams);
			ps = con.prepareStatement(sql);
			super.putSQLParams(ps, sqlParams);
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			// The query must return exactly one column, otherwise it fails before any row is read.
			if (rsmd.getColumnCount() != 1) {
				throw new CustomSQLException("The column is not unique");
			}

			// With no rows, value stays null and the method returns null.
			if (rs.next()) {
				Class<?> clazz = Class.forName(rsmd.getColumnClassName(1));
				value = getValue(clazz, rs, 1);
			}
			// A second row fails the call even though the first value was already read.
			if (rs.next()) {
				throw new CustomSQLException("The row is not unique");
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw new SQLException();
		} catch (CustomSQLException e) {
			logger.error(e.getMessage());
			throw new CustomSQLException(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}

		// A missing row and a SQL NULL in the single cell both give null, not a wrapper around
		// null.
		return value == null ? null : new ObjectWrapper(value);
	}

	/**
	 * Chooses the JDBC getter by the column's Java class, testing the classes in this order. A
	 * class that matches none of them gives null. For Integer, Long, Float, Double and Boolean,
	 * JDBC returns 0 or false on SQL NULL, so those nulls come back as values, while Date, String,
	 * byte[] and BigDecimal nulls stay null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> clz, ResultSet rs, int index) throws SQLException, UnsupportedEncodingException {

		Object value = null;

		if (Date.class.isAssignableFrom(clz)) {
			// java.sql.Timestamp and java.sql.Date extend java.util.Date, so both take this branch
			// and are returned as a plain java.util.Date.
			value = rs.getTimestamp(index) == null ? null : new java.util.Date(rs.getTimestamp(index).getTime());

		} else if (String.class.isAssignableFrom(clz)) {
			// Values that the parent's isNullOrEmpty check accepts come back as null here, unlike
			// the space used by the list readers.
			value = super.isNullOrEmpty(rs.getString(index)) ? null : rs.getString(index);
		} else if (Integer.class.isAssignableFrom(clz)) {
			value = rs.getInt(index);
		} else if (Long.class.isAssignableFrom(clz)) {
			value = rs.getLong(index);
		} else if (Float.class.isAssignableFrom(clz)) {
			value = rs.getFloat(index);
		} else if (Double.class.isAssignableFrom(clz)) {
			value = rs.getDouble(index);
		} else if (Boolean.class.isAssignableFrom(clz)) {
			value = rs.getBoolean(index);
		} else if (byte[].class.isAssignableFrom(clz)) {
			// 此处二进制按照utf-8编码类型的字符串进行解码显示
			value = rs.getBytes(index) == null ? null : new String(rs.getBytes(index), "UTF-8");
		} else if (BigDecimal.class.isAssignableFrom(clz)) {
			value = rs.getBigDecimal(index);
		}
		return (T) value;
	}

	/**
	 * Checks run in order: no config, then null replacement, then an empty field map, then no
	 * entry for this column, each ending early. After that the value's type and the param's mode
	 * choose the formatting. With nullBeReplaced off, a null value reaching the mode 1 lookup is
	 * searched under the key "null".
	 */
	public String convertFormat(String columnName, Object rawValue, FormatConfig config) {
		String result = null;

		// 格式化配置为空时，不需要转换,直接返回原始数据
		if (config == null) {
			return NO_NEED;
		}

		// 除非要求null值进行转换，谨慎开启此操作
		if (config.isNullBeReplaced() && rawValue == null) {
			return REPLACE_NULL_STR;
		}

		// 格式化策略为空时，不需要转换
		if (config.getFields().size() == 0) {
			return NO_NEED;
		}

		FormatParam param = config.getFields().get(columnName);

		if (param == null) {
			return NO_NEED;
		}

		// Dates are formatted with the param's pattern whatever its mode. For example,
		// "yyyy-MM-dd" gives year-month-day text, and a new SimpleDateFormat is built on each
		// call.
		if (rawValue instanceof Date) {
			String dateFormat = param.getFormat();

			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			result = sdf.format(rawValue);
			return result;

		} else if (rawValue instanceof Boolean) {
			// Booleans are looked up under "true" or "false". For example, formats {"true":"Y"}
			// turn true into "Y", and a missing key falls through to NO_NEED.
			Map<String, String> map = param.getFormats();

			if (map != null && map.get(String.valueOf(rawValue)) != null) {
				return map.get(String.valueOf(rawValue));
			}

		} else if (param.getMode() == 1) {

			Map<String, String> map = param.getFormats();

			if (map != null && map.get(String.valueOf(rawValue)) != null) {
				return map.get(String.valueOf(rawValue));
			}
		} else if ((rawValue instanceof Integer || rawValue instanceof Long || rawValue instanceof Float || rawValue instanceof Double || rawValue instanceof BigDecimal)
				&& param.getMode() == 0) {
			// Numbers are formatted only in mode 0, and only when the param exists for the column.
			return getNumberFormat(rawValue, param.getFormat());
		}
		return NO_NEED;
	}

	/**
	 * A format of "%" uses the default-locale percent formatter, so 0.256 becomes "26%". Any other
	 * string is a DecimalFormat pattern, so "0.00" turns 3.14159 into "3.14", and an invalid
	 * pattern throws IllegalArgumentException. The initial "0" is always overwritten.
	 */
	public String getNumberFormat(Object number, String format) {
		String result = String.valueOf(0);
		DecimalFormat decimalFormat;
		if ("%".equals(format)) {
			// 获取百分比数字格式化
			NumberFormat numberFormat = NumberFormat.getPercentInstance();
			result = numberFormat.format(number);
		} else {
			// 小数点位数格式化
			decimalFormat = new DecimalFormat(format);
			result = decimalFormat.format(number);
		}
		return result;
	}

	@Override
	public void executeSql(String sql, DataSource dataSource, List<SQLParam> sqlParams) throws SQLException {
		Connection con = null;
		try {
			con = dataSource.getConnection();
			// Errors here are logged and rethrown, and the connection opened here is always closed.
			executeSql(sql, con, sqlParams);
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}

	}

	@Override
	public void executeSql(String sql, Connection con, List<SQLParam> sqlParams) throws SQLException {
		// The connection is not closed here; it stays with the caller. The statement is closed.
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			super.putSQLParams(ps, sqlParams);
			// The update count is discarded, and the caller gets no feedback beyond an exception.
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public boolean hasTable(DataSource dataSource, String tableName) throws SQLException {

		// The connection is taken outside the try, so a failure to obtain it leaves nothing to
		// close.
		Connection con = dataSource.getConnection();
		try {
			return hasTable(con, tableName);
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
		}
	}

	@Override
	public boolean hasTable(Connection con, String tableName) throws SQLException {

		ResultSet set = null;
		try {
			DatabaseMetaData meta = con.getMetaData();
			// Any catalog and any schema are searched, and tableName is used as a JDBC name
			// pattern. The method returns true if at least one table matches.
			set = meta.getTables(null, null, tableName, null);
			if (set.next()) {
				return true;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			// The rethrown exception carries neither the original message nor its cause; the
			// message only reaches the log.
			throw new SQLException();
		} finally {
			// The caller's connection stays open; only the result set is closed.
			if (set != null) {
				try {
					set.close();
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return false;
	}

}
