/*
 * Facade that binds one data source and a MysqlDao when it is constructed, then forwards every
 * query, paging call, update and table check to that DAO. Methods without a Connection argument
 * use the stored data source; the Connection overloads run on the caller's connection instead.
 * Each method only reorders its arguments and adds the data source, so results, nulls and
 * exceptions are whatever the DAO produces.
 */
package com.renreto.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcUtil {
	public static final String MYSQL_DIALECT = "mysql";
	public static final String ORACLE_DIALECT = "oracle";
	public static final String SQLSERVER_DIALECT = "sqlserver";
	private DataSource dataSource;
	private IDao dao;

	public JdbcUtil() {
		// The data source is fetched from C3P0ConnectionFactory.getInstance() once, when the
		// object is built.
		dataSource= C3P0ConnectionFactory.getInstance().getDataSource();
		this.dao = new MysqlDao();
	}

	public List<List<Object>> getData(String sql, List<SQLParam> sqlParams)
			throws SQLException {
		return dao.getData(this.dataSource, sql, sqlParams);
	}

	/**
	 * total is an array that receives the total row count alongside the returned page;
	 * curPageIndex counts from 0.
	 */
	public List<List<Object>> getPagingData(final String sql,
			List<SQLParam> sqlParams, int curPageIndex, int pageSize,
			int[] total) throws SQLException {
		return dao.getPagingData(this.dataSource, sql, sqlParams, curPageIndex,
				pageSize, total);
	}

	public List<Map<String, Object>> getDataMapWrapper(final String sql,
			List<SQLParam> sqlParams, final FormatConfig format)
			throws SQLException {
		return dao.getDataMapWrapper(this.dataSource, sql, sqlParams, format);
	}

	public List<Map<String, Object>> getPagingDataMapWrapper(final String sql,
			List<SQLParam> sqlParams, int curPageIndex, int pageSize,
			final int[] total, final FormatConfig format) throws SQLException {
		return dao.getPagingDataMapWrapper(this.dataSource, sql, sqlParams,
				curPageIndex, pageSize, total, format);
	}

	public ObjectWrapper uniqueResult(final String sql,
			List<SQLParam> sqlParams) throws SQLException, CustomSQLException {
		// Returns null when no row matches, as the DAO contract states.
		return dao.uniqueResult(this.dataSource, sql, sqlParams);
	}

	public void executeSql(final String sql, List<SQLParam> sqlParams)
			throws SQLException {
		// The DAO takes its arguments as sql, data source, params, so the stored data source is
		// inserted in the middle.
		dao.executeSql(sql, this.dataSource, sqlParams);
	}

	public void executeSql(final String sql, final Connection con,
			List<SQLParam> sqlParams) throws SQLException {
		dao.executeSql(sql, con, sqlParams);
	}

	public boolean hasTable(final String tableName) throws SQLException {
		return dao.hasTable(this.dataSource, tableName);
	}

	public boolean hasTable(final Connection con, final String tableName)
			throws SQLException {
		return dao.hasTable(con, tableName);
	}

}
