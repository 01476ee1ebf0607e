package com.renreto.util.jdbc;

import com.renreto.util.PropertyUtil;

/**
 * These constants, all but jdbcUrl (read from the settings), are inlined into readers, so changing
 * one means recompiling every class that uses it.
 */
public class DBconfig {
	public static final String jdbcUrl = "jdbc:mysql://" + PropertyUtil.getProperty("MYSQL_ADDRESS") + "/push?useUnicode=true&characterEncoding=utf8";
	public static final String DriverClass = "com.mysql.jdbc.Driver";
	public static final String user = "pushUser";
	public static final String password = "YOUR_DB_PASSWORD";
	public static final int MaxPoolSize = 200;
	public static final int MinPoolSize = 20;
}
