/*
 * Loads the device identifiers for one push task page by page from SQL and pushes a built message
 * for each one onto PushMessageQueue. The page number comes from JedisUtil.getPageValue under key
 * on every pass, and the loop stops once size*page reaches total[0], which is read afresh each
 * pass. The same total array is also passed to getPagingData.
 */
package com.renreto.server.threadpool;

import com.renreto.server.PushMessageQueue;
import com.renreto.util.JedisUtil;
import com.renreto.util.jdbc.JdbcUtil;
import com.renreto.util.jdbc.SQLParam;
import com.renreto.util.jdbc.SQLParamType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PushMessageThread implements Runnable{
	
	private JdbcUtil jdbc;
	private String key;
	private int[] total;
	private int size;
	private String MESSAGE_SQL;
	private long activityid;
	private String appkey;
	private String activityUrl;
	private long taskid;
	private long exprietime;
	private int type;
	private List<SQLParam> sqlParams;

	public PushMessageThread(JdbcUtil jdbc,String key,int[] total,int size,String MESSAGE_SQL,String appkey,long exprietime,long taskid,long activityid,int type,String activityUrl){
		this.jdbc = jdbc;
		this.key = key;
		this.total = total;
		this.size = size;
		this.MESSAGE_SQL = MESSAGE_SQL;
		this.appkey = appkey;
		this.exprietime = exprietime;
		this.taskid = taskid;
		this.activityid = activityid;
		this.type = type;
		this.activityUrl = activityUrl;
		this.sqlParams = new ArrayList<SQLParam>();
		// The SQL's only bound parameter is the task id, as a LONG.
		this.sqlParams.add(new SQLParam(SQLParamType.LONG, taskid));
	}
	@Override
	public void run(){
		while(true){
			long page = JedisUtil.getPageValue(this.key);
			// Example: with size 100 and total[0] 250, pages 0 to 2 are fetched, and the loop ends
			// when the page value is 3, since 300 >= 250.
			if(this.size*page >= total[0]){
				break;
			}
			try {
				List<List<Object>> pageslist = jdbc.getPagingData(this.MESSAGE_SQL, sqlParams,(int)page,this.size,total);
				if(pageslist!=null && pageslist.size()>0){
					for(int i=0;i<pageslist.size();i++){
						List<Object> list = pageslist.get(i);
						// The first column of each row is used as the device identifier; a failed
						// push for one row is printed and the rest go on.
						String imei = list.get(0).toString();
						String url = PushMessageQueue.buildData(activityid, taskid, appkey, exprietime, type, activityUrl,imei);
						try {
							PushMessageQueue.pushQueue(imei, appkey, url, exprietime,taskid+"");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
