package com.renreto.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Call sqlHolder first to expand collection placeholders, and prepare the statement from its
 * result. Then call putSQLParams with the same list, because the list order decides the 1-based
 * bind positions. Paging methods count pages from 0. The total argument is an array so the total
 * row count can be handed back to the caller. uniqueResult returns null when nothing matches.
 */
public interface IDao {

	/**
	 * 将通过{@link SQLParam#getName()}获得的替换标签替换成"?",以便于适应符合条件的任意数量的参数
	 * 
	 * @param sql
	 * @param sqlParams
	 * @return
	 * @throws Exception 如果参数中的Name中含有"?"字符或者通过Name串获得的参数值为非集合类型，则会抛出异常
	 */
	String sqlHolder(String sql, List<SQLParam> sqlParams) throws Exception;

	/**
	 * 依次填充SQL语句中的参数位置,注意 index从1开始， 而List<SQLParam>的index从0开始
	 * 
	 * @param ps
	 * @param sqlParams
	 */
	void putSQLParams(PreparedStatement ps, List<SQLParam> sqlParams)
			throws NumberFormatException, SQLException;

	/**
	 * 检测数据库中是否存在指定的表
	 * 
	 * @param con
	 *            连接对象
	 * @param tableName
	 *            目标表名字
	 * @return 数据库是否存在该表
	 */
	public boolean hasTable(Connection con, final String tableName)
			throws SQLException;

	/**
	 * Checks whether the named table exists, like the Connection overload, using the given
	 * DataSource.
	 */
	public boolean hasTable(DataSource dataSource, final String tableName)
			throws SQLException;

	/**
	 * 获取集合数据，无需转成对应的bean
	 * 
	 * @param dataSource
	 * @param sql
	 * @param sqlParams
	 * @return List<List<Object>>, 如果找不到符合条件的数据，则返回长度为0的集合
	 * @throws SQLException
	 */
	public List<List<Object>> getData(DataSource dataSource, final String sql,
			List<SQLParam> sqlParams) throws SQLException;

	/**
	 * 分页获取集合数据
	 * 
	 * @param dataSource
	 * @param sql
	 * @param sqlParams
	 * @param curPageIndex
	 *            指定开始页,从0开始
	 * @param pageSize
	 *            指定每页显示的条目
	 * @param total
	 *            为传入参数用于接收数据表中数据总条目
	 * @return 如果找不到符合条件的数据，则返回长度为0的集合
	 * @throws SQLException
	 */
	public List<List<Object>> getPagingData(final DataSource dataSource,
			final String sql, List<SQLParam> sqlParams, int curPageIndex,
			int pageSize, int[] total) throws SQLException;

	/**
	 * 获取集合数据
	 * 
	 * @param dataSource
	 * @param sql
	 * @param sqlParams
	 * @param format
	 *            数据格式配置,主要用于bean和sql中的字段解耦
	 * @return 如果找不到符合条件的数据，则返回长度为0的集合
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getDataMapWrapper(DataSource dataSource,
			final String sql, List<SQLParam> sqlParams,
			final FormatConfig format) throws SQLException;

	/**
	 * 分页获取集合数据
	 * 
	 * @param dataSource
	 * @param sql
	 * @param sqlParams
	 * @param curPageIndex
	 *            指定开始页,从0开始
	 * @param pageSize
	 *            指定每页显示的条目
	 * @param total
	 * @param format
	 *            数据格式配置
	 * @return 如果找不到符合条件的数据，则返回长度为0的集合
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getPagingDataMapWrapper(
			DataSource dataSource, final String sql,
			List<SQLParam> sqlParams, int curPageIndex, int pageSize,
			final int[] total, final FormatConfig format) throws SQLException;

	/**
	 * 获取唯一的、单个来自数据库的结果
	 * 
	 * @param dataSource
	 * @param sql
	 * @param sqlParams
	 * @return ObjectWrapper对象，如果找不到符合条件的数据，则返回null
	 * @throws CustomSQLException
	 *             SQL语句有问题时会抛出此异常
	 * @throws SQLException
	 */
	public ObjectWrapper uniqueResult(final DataSource dataSource,
			final String sql, List<SQLParam> sqlParams) throws SQLException,
			CustomSQLException;

	/**
	 * 执行自定义的无返回值的sql语句
	 * 
	 * @param sql
	 * @param dataSource
	 * @param sqlParams
	 * @throws SQLException
	 */
	public void executeSql(final String sql, final DataSource dataSource,
			List<SQLParam> sqlParams) throws SQLException;

	/**
	 * 执行自定义的无返回值的sql语句
	 * 
	 * @param sql
	 * @param con
	 * @param sqlParams
	 * @throws SQLException
	 */
	public void executeSql(final String sql, final Connection con,
			List<SQLParam> sqlParams) throws SQLException;

	/**
	 * 检测String对象是否为空字符串或null
	 * 
	 * @param obj
	 *            目标对象
	 */
	public boolean isNullOrEmpty(final String obj);
}
