/*
 * Runs MySQL reads and updates over JDBC for the DaoImpl operations. Each read borrows a
 * Connection from the DataSource, lets the inherited sqlHolder rewrite the SQL and putSQLParams
 * bind its parameters, walks the ResultSet, and closes result set, statement and connection in
 * finally. Rows come back either as lists of Date or String cells, or as maps keyed by lowercased
 * column labels whose values getValue converts by column class and convertFormat may turn into
 * display strings following a FormatConfig. Paging reads run a count query and then a LIMIT query
 * over the same rewritten SQL, reporting the count through a one-element array. executeSql and
 * hasTable each have a DataSource form that opens and closes a connection around the Connection
 * form.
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

public class MysqlDao extends DaoImpl {

    /**
     * Sentinel returned by convertFormat meaning no formatting applies, so callers store the raw
     * column value instead of the returned string.
     */
    private final static String NO_NEED = "NO_NEED";

    /**
     * Single space put in place of null or empty cells, and returned by convertFormat for nulls
     * when the FormatConfig asks for replacement.
     */
    private final static String REPLACE_NULL_STR = " ";

    protected static final Log logger = LogFactory.getLog(MysqlDao.class);

    /**
     * Page wrapper where {0} becomes the rewritten query, {1} the zero-based row offset and {2}
     * the page size, giving MySQL's "limit offset,count" form.
     */
    private String sqlSeparateTemplate = "select * from({0}) temp limit {1},{2}";

    /**
     * Count wrapper over the same inner query, so the total reflects every matching row and not
     * just the current page.
     */
    private String sqlTotalTemplate = "select count(1) as total from ({0}) as temp";

    /**
     * Returns every row as a list of cells in column order: DATETIME columns become Date, all
     * others their getString text, and a null or empty cell becomes a single space, so no cell is
     * ever null.
     */
    @Override
    public List<List<Object>> getData(DataSource dataSource, String sql, List<SQLParam> sqlParams) throws SQLException {
        logger.debug("MysqlData:" + sql);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<List<Object>> list = null;
        try {
            con = dataSource.getConnection();
            // The rewritten SQL replaces the original before preparing, and putSQLParams then
            // binds the same sqlParams list to it.
            sql = super.sqlHolder(sql, sqlParams);
            ps = con.prepareStatement(sql);
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int column = rsmd.getColumnCount();
            list = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= column; i++) {
                    // Matches the driver's type name exactly, so columns reported under any other
                    // name, such as DATE or TIMESTAMP, fall through to getString.
                    if ("DATETIME".equals(rsmd.getColumnTypeName(i))) {
                        if (rs.getTimestamp(i) == null) {
                            row.add(REPLACE_NULL_STR);
                        } else {
                            row.add(new Date(rs.getTimestamp(i).getTime()));
                        }
                    } else {
                        String tempColumnValue = rs.getString(i);
                        // Values the inherited isNullOrEmpty check flags are stored as a single
                        // space rather than null.
                        if (super.isNullOrEmpty(tempColumnValue)) {
                            tempColumnValue = REPLACE_NULL_STR;
                        }
                        row.add(tempColumnValue);
                    }
                }
                list.add(row);
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            // The caller receives a bare SQLException; the driver's message reaches only the error
            // log.
            throw new SQLException();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            // Other failures are wrapped with the original as cause.
            throw new SQLException(ex);
        } finally {
            // Closed in reverse order of opening, each in its own try so a failing close is logged
            // and the remaining resources still get closed.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Same cell rules as getData, for one page; total must be an array of at least one element,
     * into whose slot 0 the full row count is written.
     */
    @Override
    public List<List<Object>> getPagingData(DataSource dataSource, String sql, List<SQLParam> sqlParams, int curPageIndex, int pageSize, int[] total) throws SQLException {
        logger.debug("MysqlPagingData:" + sql);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<List<Object>> list = null;
        try {
            con = dataSource.getConnection();
            sql = super.sqlHolder(sql, sqlParams);
            // Page index is zero-based: index 2 with page size 10 gives offset 20, so the query
            // ends "limit 20,10" and returns rows 21 to 30.
            int curRow = (curPageIndex) * pageSize;
            String sqlSeparate = sqlSeparateTemplate.replace("{0}", sql)
                    .replace("{1}", String.valueOf(curRow)).replace("{2}", String.valueOf(pageSize));
            String sqlTotal = sqlTotalTemplate.replace("{0}", sql);
            ps = con.prepareStatement(sqlTotal);
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            // The count query yields one row, so the last value read stands; if no row came back,
            // total[0] keeps whatever the caller put there.
            while (rs.next()) {
                total[0] = Integer.parseInt(rs.getString(1));
            }
            // The count result set and statement are closed before reusing the variables; if the
            // next prepare fails, finally closes them a second time, which JDBC treats as a no-op.
            rs.close();
            ps.close();
            ps = con.prepareStatement(sqlSeparate);
            // Parameters are bound again because the page query wraps the same inner SQL and so
            // needs the same placeholders filled.
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int column = rsmd.getColumnCount();
            list = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= column; i++) {
                    if ("DATETIME".equals(rsmd.getColumnTypeName(i))) {
                        if (rs.getTimestamp(i) == null) {
                            row.add(REPLACE_NULL_STR);
                        } else {
                            row.add(new Date(rs.getTimestamp(i).getTime()));
                        }
                    } else {
                        String tempColumnValue = rs.getString(i);
                        if (super.isNullOrEmpty(tempColumnValue)) {
                            tempColumnValue = REPLACE_NULL_STR;
                        }
                        row.add(tempColumnValue);
                    }
                }
                list.add(row);
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Returns each row as an insertion-ordered map from lowercased column label to value,
     * converted by getValue and then possibly replaced by the string convertFormat returns when a
     * FormatConfig applies.
     */
    @Override
    public List<Map<String, Object>> getDataMapWrapper(DataSource dataSource, String sql, List<SQLParam> sqlParams, FormatConfig format) throws SQLException {
        logger.debug("MysqlData:" + sql);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Map<String, Object>> list = null;
        try {
            con = dataSource.getConnection();
            sql = super.sqlHolder(sql, sqlParams);
            ps = con.prepareStatement(sql);
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int column = rsmd.getColumnCount();
            list = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= column; i++) {
                    // Lowercasing means labels differing only in case, or duplicate labels, land
                    // on one key: the later column's value wins while the key keeps its first
                    // position.
                    String columnName = rsmd.getColumnLabel(i).toLowerCase();
                    // The driver names the column's Java class; Class.forName can fail with
                    // ClassNotFoundException, which ends up wrapped by the generic catch.
                    Object rawValue = getValue(Class.forName(rsmd.getColumnClassName(i)), rs, i);
                    String encValue = convertFormat(columnName, rawValue, format);
                    // NO_NEED keeps the typed value such as Date, Long or BigDecimal; any other
                    // result stores the formatted string in its place.
                    if (encValue.equals(NO_NEED)) {
                        map.put(columnName, rawValue);
                    } else {
                        map.put(columnName, encValue);
                    }
                }
                list.add(map);
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Map-shaped counterpart of getPagingData: count query into total[0], then the page query with
     * zero-based page index, with rows built as in getDataMapWrapper.
     */
    @Override
    public List<Map<String, Object>> getPagingDataMapWrapper(DataSource dataSource, String sql, List<SQLParam> sqlParams, int curPageIndex, int pageSize, int[] total, FormatConfig format) throws SQLException {
        logger.debug("MysqlPagingData:" + sql);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Map<String, Object>> list = null;
        try {
            con = dataSource.getConnection();
            sql = super.sqlHolder(sql, sqlParams);
            int curRow = (curPageIndex) * pageSize;
            String sqlSeparate = sqlSeparateTemplate.replace("{0}", sql)
                    .replace("{1}", String.valueOf(curRow)).replace("{2}", String.valueOf(pageSize));
            String sqlTotal = sqlTotalTemplate.replace("{0}", sql);
            ps = con.prepareStatement(sqlTotal);
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            while (rs.next()) {
                total[0] = Integer.parseInt(rs.getString(1));
            }
            rs.close();
            ps.close();
            ps = con.prepareStatement(sqlSeparate);
            super.putSQLParams(ps, sqlParams);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int column = rsmd.getColumnCount();
            list = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= column; i++) {
                    // 获取字段名
                    String columnName = rsmd.getColumnLabel(i).toLowerCase();
                    Object rawValue = getValue(Class.forName(rsmd.getColumnClassName(i)), rs, i);
                    String encValue = convertFormat(columnName, rawValue, format);
                    if (encValue.equals(NO_NEED)) {
                        map.put(columnName, rawValue);
                    } else {
                        map.put(columnName, encValue);
                    }
                }
                list.add(map);
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Returns the single value of a one-column, at most one-row query wrapped in ObjectWrapper; no
     * row, or a value getValue yields as null, both give null.
     */
    @Override
    public ObjectWrapper uniqueResult(DataSource dataSource, String sql, List<SQLParam> sqlParams) throws SQLException, CustomSQLException {
        logger.debug("MysqlData:" + sql);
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
            // Checked before reading rows, so a query returning several columns fails even when it
            // has no rows.
            if (rsmd.getColumnCount() != 1) {
                throw new CustomSQLException("The column is not unique");
            }
            if (rs.next()) {
                value = getValue(Class.forName(rsmd.getColumnClassName(1)), rs, 1);
            }
            // A second row means the result was not unique, even though the first value was
            // already read.
            if (rs.next()) {
                throw new CustomSQLException("The row is not unique");
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException();
        } catch (CustomSQLException ex) {
            logger.error(ex.getMessage());
            throw new CustomSQLException(ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            throw new SQLException(ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        return (value == null) ? null : new ObjectWrapper(value);
    }

    /**
     * Reads column index as the Java type the driver reported; classes matching none of the
     * branches yield null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type, ResultSet rs, int index) throws SQLException, UnsupportedEncodingException {
        Object value = null;
        if (Date.class.isAssignableFrom(type)) {
            // DATE and TIMESTAMP results are both reduced to a java.util.Date holding the
            // timestamp's milliseconds.
            value = (rs.getTimestamp(index) == null) ? null : new Date(rs.getTimestamp(index).getTime());
        } else if (String.class.isAssignableFrom(type)) {
            value = super.isNullOrEmpty(rs.getString(index)) ? null : rs.getString(index);
        } else if (Integer.class.isAssignableFrom(type)) {
            // JDBC getInt, getLong, getFloat, getDouble and getBoolean return 0 or false for SQL
            // NULL, so numeric and boolean nulls arrive as values and never reach the
            // null-replacement rule in convertFormat.
            value = rs.getInt(index);
        } else if (Long.class.isAssignableFrom(type)) {
            value = rs.getLong(index);
        } else if (Float.class.isAssignableFrom(type)) {
            value = rs.getFloat(index);
        } else if (Double.class.isAssignableFrom(type)) {
            value = rs.getDouble(index);
        } else if (Boolean.class.isAssignableFrom(type)) {
            value = rs.getBoolean(index);
        } else if (byte[].class.isAssignableFrom(type)) {
            // Binary columns are decoded as UTF-8 text, so callers see a String, not bytes.
            value = (rs.getBytes(index) == null) ? null : new String(rs.getBytes(index), "UTF-8");
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            value = rs.getBigDecimal(index);
        }
        return (T) value;
    }

    /**
     * Returns NO_NEED when the value should stay as is, a single space for a null the config asks
     * to replace, or a formatted string chosen by the column's FormatParam.
     */
    public String convertFormat(String columnName, Object rawValue, FormatConfig format) {
        String result = null;
        if (format == null) {
            result = NO_NEED;
        } else if (format.isNullBeReplaced() == true && rawValue == null) {
            result = REPLACE_NULL_STR;
        } else if (format.getFields().size() == 0) {
            result = NO_NEED;
        } else {
            FormatParam param = format.getFields().get(columnName);
            if (param == null) {
                result = NO_NEED;
            } else if (rawValue instanceof Date) {
                // 时间类型
                String dateFormat = param.getFormat();
                // The FormatParam's format string is used as a SimpleDateFormat pattern; a new
                // instance per call because SimpleDateFormat is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                result = sdf.format(rawValue);
            } else {
                // Booleans are looked up by their text: true with formats {"true": "Yes"} returns
                // "Yes"; a missing map or key falls through to NO_NEED.
                if (rawValue instanceof Boolean) {
                    // 布尔值类型
                    Map<String, String> map = param.getFormats();
                    if (map != null) {
                        if (map.get(String.valueOf(rawValue)) != null) {
                            return map.get(String.valueOf(rawValue));
                        }
                    }
                } else if (param.getMode() == 1) {
                    // 类型映射
                    Map<String, String> map = param.getFormats();
                    // Mode 1 maps any non-boolean value by its String.valueOf text, so a
                    // BigDecimal 1.00 looks up "1.00", not "1".
                    if (map != null) {
                        if (map.get(String.valueOf(rawValue)) != null) {
                            return map.get(String.valueOf(rawValue));
                        }
                    }
                } else if (rawValue instanceof Integer || rawValue instanceof Long || rawValue instanceof Float || rawValue instanceof Double || rawValue instanceof BigDecimal) {
                    // 数字类型
                    if (param.getMode() == 0) {
                        // Mode 0 applies the numeric pattern; numbers under any other mode, and
                        // other types, get NO_NEED.
                        return getNumberFormat(rawValue, param.getFormat());
                    }
                }
                result = NO_NEED;
            }
        }
        return result;
    }

    /**
     * Formats a number with the platform percent format when the pattern is "%", otherwise with
     * the pattern as a DecimalFormat; both use the default locale's symbols.
     */
    public String getNumberFormat(Object number, String format) {
        String result = String.valueOf(0);
        if ("%".equals(format)) {
            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            // The percent format multiplies by 100: 0.256 gives "26%" in an English locale.
            result = percentFormat.format(number);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(format);
            // Pattern "#,##0.00" turns 1234.5 into "1,234.50" in an English locale.
            result = decimalFormat.format(number);
        }
        return result;
    }

    /**
     * Opens a connection only for this update and closes it afterwards, so the statement runs in
     * whatever auto-commit mode the pool hands out.
     */
    @Override
    public void executeSql(String sql, DataSource dataSource, List<SQLParam> sqlParams) throws SQLException {
        Connection con = null;
        try {
            con = dataSource.getConnection();
            executeSql(sql, con, sqlParams);
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw ex;
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs one parameterised update on a caller-owned connection, which stays open; only the
     * statement is closed here, so a transaction may span several calls.
     */
    @Override
    public void executeSql(String sql, Connection con, List<SQLParam> sqlParams) throws SQLException {
        // Prepared outside the try, so a failed prepare leaves nothing to close.
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            super.putSQLParams(ps, sqlParams);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Borrows a connection for the Connection form of the check and always returns it, logging a
     * close failure instead of throwing.
     */
    @Override
    public boolean hasTable(DataSource dataSource, String tableName) throws SQLException {
        Connection con = dataSource.getConnection();
        try {
            return hasTable(con, tableName);
        } finally {
            try {
                con.close();
            } catch (SQLException ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    /**
     * Reports whether the database metadata lists any table matching tableName, searching across
     * every catalog and schema.
     */
    @Override
    public boolean hasTable(Connection con, String tableName) throws SQLException {
        ResultSet resultSet = null;
        try {
            DatabaseMetaData meta = con.getMetaData();
            // Null catalog and schema patterns widen the search; the name is a JDBC pattern, so
            // "_" and "%" in it act as wildcards.
            resultSet = meta.getTables(null, null, tableName, null);
            // 表存在
            if (resultSet.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage());
            throw new SQLException();
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
    }

}
