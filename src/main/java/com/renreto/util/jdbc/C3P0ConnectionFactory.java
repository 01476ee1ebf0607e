/*
 * Builds one c3p0 pooled DataSource for the process on the first getInstance. It takes the driver,
 * URL, user, password and pool bounds from DBconfig. A driver class that c3p0 rejects fails
 * construction with IllegalStateException.
 */
package com.renreto.util.jdbc;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * One c3p0 pool for the process, set up from DBconfig.
 */
public class C3P0ConnectionFactory {
	private static C3P0ConnectionFactory instance;
	private final ComboPooledDataSource dataSource = new ComboPooledDataSource();

	private C3P0ConnectionFactory() {
		try {
			dataSource.setDriverClass(DBconfig.DriverClass);
		} catch (PropertyVetoException e) {
			throw new IllegalStateException(e);
		}
		dataSource.setJdbcUrl(DBconfig.jdbcUrl);
		dataSource.setUser(DBconfig.user);
		dataSource.setPassword(DBconfig.password);
		dataSource.setMaxPoolSize(DBconfig.MaxPoolSize);
		dataSource.setMinPoolSize(DBconfig.MinPoolSize);
	}

	/**
	 * Synchronized so that threads calling first at the same time share one pool.
	 */
	public static synchronized C3P0ConnectionFactory getInstance() {
		if (instance == null) {
			instance = new C3P0ConnectionFactory();
		}
		return instance;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
