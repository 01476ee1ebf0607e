/*
 * Runs one round of JdbcUtil calls against DDPUSH_USERINFO: a parameterized select, a paged
 * select, a single-value lookup and an insert, printing sizes or results. Parameters are typed
 * SQLParam objects listed in placeholder order, and SQL failures and CustomSQLException are both
 * caught and printed.
 */
package com.renreto.test;

import com.renreto.util.jdbc.CustomSQLException;
import com.renreto.util.jdbc.JdbcUtil;
import com.renreto.util.jdbc.ObjectWrapper;
import com.renreto.util.jdbc.SQLParam;
import com.renreto.util.jdbc.SQLParamType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JdbcTest {
	public static void main(String[] args){
		JdbcUtil jdbc=new JdbcUtil();
		try {
			 List<SQLParam> sqlParams=new ArrayList<SQLParam>();
			 SQLParam param=new SQLParam(SQLParamType.STRING,"8264ee52f589f4c0191aa94f87aa1aeb");
			 sqlParams.add(param);
			List<List<Object>> list=jdbc.getData("select * from DDPUSH_USERINFO where uuid = ?", sqlParams);
			System.out.println(list.size());
			// The count is passed as a one-element array, the usual Java way to let a callee hand
			// back an extra value.
			int[] total=new int[1];
			List<List<Object>> pagelist=jdbc.getPagingData("select * from DDPUSH_USERINFO", null, 0, 2, total);
			// A null page is printed as size 0.
			System.out.println(pagelist!=null?pagelist.size():0);
			// The same parameter list is reused, so this lookup uses the uuid from the first
			// query.
			ObjectWrapper obj=jdbc.uniqueResult("select LAST_IP_ADDRESS from DDPUSH_USERINFO where uuid = ?", sqlParams);
			System.out.println(obj);
			 List<SQLParam> sqlParams2=new ArrayList<SQLParam>();
			 SQLParam param2=new SQLParam(SQLParamType.STRING,"745689243");
			 SQLParam param3=new SQLParam(SQLParamType.TIMESTAMP,new Date());
			 SQLParam param4=new SQLParam(SQLParamType.STRING,"192.168.90.206:9966");
			 sqlParams2.add(param2);
			 sqlParams2.add(param3);
			 sqlParams2.add(param4);
			 // With no column list, the three values must match the table's column order: string,
			 // timestamp, string.
			 jdbc.executeSql("insert into DDPUSH_USERINFO values (?,?,?)", sqlParams2);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (CustomSQLException e) {
			e.printStackTrace();
		}
	}
}
