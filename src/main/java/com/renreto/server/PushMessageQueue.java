/*
 * Turns due push tasks from the database into per-user push frames. main creates the thread pool
 * if needed, getTakList reads the tasks active right now, and getMessage runs each one. Inside
 * getMessage, initData caches the app secret and message JSON in Redis, buildData encrypts a
 * per-user activity URL, and pushQueue packs it with packData. pushQueue then checks the client's
 * status bean in the client_stat_bean Redis hash and either queues a ServerMessage on
 * push_sender_queue or records a failure in MongoDB. Users beyond the first page of 100 go to
 * PushMessageThread workers on the shared executor, so main must create it before getMessage needs
 * it.
 */
package com.renreto.server;

import com.renreto.server.threadpool.PushFaildBean;
import com.renreto.server.threadpool.PushMessageThread;
import com.renreto.util.AES;
import com.renreto.util.DateTimeUtil;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.JedisUtil;
import com.renreto.util.MD5Util;
import com.renreto.util.MongoDao;
import com.renreto.util.PropertyUtil;
import com.renreto.util.SerializeUtil;
import com.renreto.util.jdbc.CustomSQLException;
import com.renreto.util.jdbc.JdbcUtil;
import com.renreto.util.jdbc.ObjectWrapper;
import com.renreto.util.jdbc.SQLParam;
import com.renreto.util.jdbc.SQLParamType;
import com.alibaba.fastjson.JSON;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PushMessageQueue {
	/**存储消息内容的key*/
	private static final String MESSAGE_CONTENT_KEY = "mess_content_";
	/**存储任务推送成功临时hashmap的key*/
	private static final String PUST_SUCCESS_TEMP_KEY = "pust_success_temp_";
	/**每台节点状态数据hashmap的key**/
	public static final String nodeStatKeys = "client_stat_bean"; 
	/**推送消息发送队列*/
	protected static final String PUSH_SENDER_QUEUE = "push_sender_queue";
	/**AES加密使用的key*/
	private static final String AES_KEY_VIPAPA = PropertyUtil.getProperty("AES_KEY_VIPAPA");
	/**用户判断客户端连接是否是在微信状态的时间间隔(毫秒)**/
	private static final int OFFLINE_TIME_GAP = PropertyUtil.getPropertyInt("OFFLINE_TIME_GAP");
	
	/**mongodb表**/
	private static final String PUSH_FAILD_MONGO_TABLE = "push_faild_mongo_table";
	/**计算redis数据过期时间时追加的时间(秒)**/
	private static final long AID_TIME = PropertyUtil.getPropertyInt("REDIS_EXPIRE_AID_TIME");
	
	/**
	 * Created lazily by main and shared by all tasks; getMessage submits PushMessageThread workers
	 * to it, so it is null until main has run.
	 */
	private static ExecutorService executor;
	/**产生任务的线程数量*/
	private static int produceTaskMaxNumber = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_TASK_NUMBER");
	/**redis数据库连接工具类*/
	private static JedisPoolUtils poolUtils = JedisPoolUtils.getInstance();
	/**数据库操作类**/
	private static JdbcUtil jdbc = new JdbcUtil();
	/**数据库名称**/
	private static MongoDao mongodb = MongoDao.newInstance("push_db");
	/**获取任务的sql**/
	private static final String MESSAGE_TASK_SQL = "select task.id as taskId,task.ACTIVITY_ID,activity.REQUEST_URL,"
			+ "task.END_TIME,activity.type,activity.APP_KEY,activity.CONTENT,activity.name,activity.URL "
			+ "from DP_ACT_TASK task,DP_ACT_ACTIVITY activity "
			+ "where task.status = 0 and task.BEGIN_TIME <= ? and task.END_TIME > ? "
			+ "and task.ACTIVITY_ID=activity.id and activity.STATUS=0";
	/**获取用户的sql**/
	private static final String MESSAGE_SQL = "select ug.USER_KEY from DP_ACT_USER_GROUP ug,DP_ACT_TASK task where task.GROUP_ID=ug.ACT_GROUP_ID and ug.status=0 and task.ID=?";
	
	/**
	 * Looks up the app's DEV_CERTIFICATE_PASSWORD, which initData caches in Redis under
	 * APP_INFO_KEY plus the app key and buildData uses as the secret for AES.
	 */
	private static final String APP_INFO_SQL="select DEV_CERTIFICATE_PASSWORD from DP_APP_INFO where APP_KEY = ?";
	
	private static final String APP_INFO_KEY="sys_";
	/**最小线程数*/
	private static int minThreads = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_MIN");
	/**最大线程数*/
	private static int maxThreads = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_MAX");
	/**线程存活时间*/
	private static int keepLiveTime = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_KEEPALIVETIME");
	
	
	
	/**
	 * Reads one row of MESSAGE_TASK_SQL by position, so indexes 0 to 8 must follow that SELECT's
	 * column order, and END_TIME at index 3 is cast straight to Date. After initData, the first
	 * page of at most 100 user keys is pushed on the calling thread, and any further users are
	 * left to worker threads.
	 */
	public static void getMessage(List<Object> listObject) throws SQLException{
		long taskid = Long.parseLong(listObject.get(0).toString());
		long activityid = Long.parseLong(listObject.get(1).toString());
		String activityUrl = listObject.get(2).toString();
		Date expire = (Date)listObject.get(3);
		long exprietime = expire.getTime();
		int type = Integer.parseInt(listObject.get(4).toString());
		String appkey = listObject.get(5).toString();
		String content = listObject.get(6).toString();
		String title = listObject.get(7).toString();
		String href = listObject.get(8).toString();
		// 初始化数据
		initData(content,taskid,exprietime,title,href,type,appkey);
		// One-element array used as an out parameter: getPagingData writes the total row count
		// into total[0], and the same array is passed on to each PushMessageThread.
		int[] total = new int[1];
		int page = 0;
		int size = 100;
		//获取用户的数据
		List<SQLParam> sqlParams = new ArrayList<SQLParam>();
		sqlParams.add(new SQLParam(SQLParamType.LONG,taskid));
		try {
			List<List<Object>> pagelist = jdbc.getPagingData( MESSAGE_SQL,sqlParams,page, size, total);
			// 如果总数不大于0 那就直接返回
			if(total[0] <= 0 ){
				return ;
			}
			if(pagelist!= null && pagelist.size() > 0){
				for(int i=0;i<pagelist.size();i++){
					List<Object> list = pagelist.get(i);
					String imei = list.get(0).toString();
					String url = buildData(activityid,taskid,appkey,exprietime,type,activityUrl,imei);
					// A failure for one user is printed and the loop moves on to the next user.
					try {
						pushQueue(imei, appkey, url, exprietime, taskid+"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else {
				return ;
			}
			// Example: a total of 80 ends here after one page; a total of 250 leaves 150 users, so
			// workers are started.
			if(size >= total[0]){
				return ;
			}
			// redis递增值的key，用来控制生成的推送任务被消费
			String key = "push_message_incr_"+taskid;
			JedisUtil.expire(key, 3*60*60);
			// Every worker receives the same key, total, size and SQL, so produceTaskMaxNumber
			// workers share the remaining pages of one task.
			for(int i=0;i<produceTaskMaxNumber;i++){
				PushMessageThread thread = new PushMessageThread(jdbc, key,total,size,MESSAGE_SQL,appkey,exprietime,taskid,activityid,type,activityUrl);
				executor.execute(thread);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * A null message (buildData found no secret or encryption failed) only prints a notice.
	 * Otherwise the uuid from the packed frame selects the client's status bean: with no hash
	 * entry nothing is stored or sent, a bean that deserializes to null is logged to MongoDB as
	 * type 0, a stale heartbeat is logged as type 1, and a live client gets the content queued.
	 */
	public static void pushQueue(String imei,String appkey,String message,long exprietime,String taskid) throws Exception{
		//把传过来的数据进行处理
		byte[] data = packData(imei,appkey,message,exprietime,taskid);
		if(data == null){
			System.out.println("未获取到消息");
		}else{
			PushMessage pm  = new PushMessage(data);
			String uuid = pm.getUuidHexString();
			byte[] beanData = poolUtils.hget(nodeStatKeys.getBytes(), uuid.getBytes());
			if (beanData != null) {
				ClientStatMachineBean bean = (ClientStatMachineBean)SerializeUtil.unserialize(beanData);
				if (bean != null) {
					// 当前时间 减去 最后一次 心跳周期时间，用来判断客户端是否在微信状态
					boolean online = DateTimeUtil.validTimeDiff(bean.getLastTick(), new Date().getTime(), OFFLINE_TIME_GAP);
					// 如果超时 ，也就是不是  微信状态
					if(!online ){
						// 存到mongodb
						PushFaildBean  failbean = new PushFaildBean();
						failbean.setAppKey(appkey);
						failbean.setTaskid(Integer.parseInt(taskid));
						failbean.setUserKey(imei);
						failbean.setType(1);
						failbean.setStoreTime(new Date());
						mongodb.add(PUSH_FAILD_MONGO_TABLE, failbean.getDBObject());
					}else {
						// Frames with any other command are neither sent nor logged.
						if (pm.getCmd() == 32) {
							// The bean is updated with the message fields and written back to the
							// hash before queuing, so the stored state holds the last 0x20 message
							// sent to this client.
							bean.setMessage0x20Len(pm.getContentLength());
							bean.setLast0x20Time(System.currentTimeMillis());
							bean.setExprieTime(pm.getExpriTime());
							bean.setMessageId(pm.getMessageId());
							bean.setMessage0x20(pm.getContent().getBytes());
							poolUtils.hset(nodeStatKeys.getBytes(), uuid.getBytes(),
									SerializeUtil.serialize(bean));
							// The outgoing frame is the type byte, a two-byte big-endian length
							// and the content bytes, addressed to the client's last known address;
							// the array datas itself, not the buffer, goes into the ServerMessage.
							byte[] datas = new byte[bean.getMessage0x20Len() + 5];
							ByteBuffer bb = ByteBuffer.wrap(datas);
							// 包类型
							bb.put((byte) 32);
							// 包内容长度
							bb.putShort((short) bean.getMessage0x20Len());
							bb.put(bean.getMessage0x20());
							// 相当于坐标归零
							bb.flip();
							ServerMessage sm = new ServerMessage(bean.getLastAddr(), datas);
							// The ServerMessage is serialized with SerializeUtil, so whatever
							// reads push_sender_queue must deserialize it the same way.
							JedisUtil.lpush(PUSH_SENDER_QUEUE.getBytes(), SerializeUtil.serialize(sm));
						} 
					}
				}else{
					// 存到mongodb
					PushFaildBean  failbean = new PushFaildBean();
					failbean.setAppKey(appkey);
					failbean.setTaskid(Integer.parseInt(taskid));
					failbean.setUserKey(imei);
					failbean.setType(0);
					failbean.setStoreTime(new Date());
					mongodb.add(PUSH_FAILD_MONGO_TABLE, failbean.getDBObject());
				}
			}
		}
	}
	
	/**
	 * 把imei ，消息，过期时间等 转化为byte数组
	 * @param imei 用户的key
	 * @param appkey 应用的key
	 * @param message 消息体
	 * @param exprietime 过期时间
	 * @param taskid 任务id
	 * @return 消息为null时返回null
	 */
	public static byte[] packData(String imei,String appkey,String message,long exprietime,String taskid){
		// Example: imei abc and appkey k1 give uuid abc-k1; with a 10-character message, taskid 42
		// and a 13-digit millisecond expiry the array holds 1+1+6+2+10+1+2+1+13 = 37 bytes.
		// Lengths are counted in chars, so the buffer matches getByteLength when each char encodes
		// to one byte.
		byte[] data;
		if(message == null){
			data = null;
		}else {
			// uuid是用户的key  和 appkey拼起来，用于在消息到达的时候
			// 定位客户端连接所在的节点
			String uuid = imei +"-"+appkey;
			// 计算字节的长度
			int byteLength = getByteLength(uuid,message,exprietime,taskid);
			// 声明存储的byte数组
			data = new byte[byteLength];
			// The expiry travels as decimal text with a one-byte length, not as an eight-byte
			// long.
			String exprieTime = exprietime+"";
			ByteBuffer.wrap(data).put((byte)32)
			.put((byte)uuid.length())
			.put(uuid.getBytes())
			.putShort((short)message.length())
			.put(message.getBytes())
			.put((byte)taskid.length())
			.put(taskid.getBytes())
			.put((byte)exprieTime.length())
			.put(exprieTime.getBytes());
		}
		return data;
	}
	/**
	 * 包的长度  （包类型+uuid+消息体+任务id+过期时间）
	 * 		一个字节的	包类型
	 * 		+	一个字节的	 标示uuid字节长度位置
	 * 		+	两个字节的消息内容字节长度位置
	 * 		+	一个字节的	任务id字节长度位置
	 * 		+	一个字节的	过期时间字节长度位置
	 * @param uuid 用户的key和应用的key
	 * @param message	消息体
	 * @param exprietime	过期时间
	 * @param taskid	任务id
	 * @return
	 */
	public static int getByteLength(String uuid,String message,long exprietime,String taskid){
		// Must follow the field order written by packData: one byte each for the type, uuid
		// length, task id length and expiry length, two bytes for the message length, plus the
		// text lengths.
		int length = 0;
		length+=1;
		length+=1;
		length+=uuid.length();
		length+=2;
		length+=message.length();
		length+=1;
		length+=taskid.length();
		length+=1;
		length+=(exprietime+"").length();
		return length;
	}
	
	/**
	 * 初始化消息待推送的数据
	 * @param message 消息内容
	 * @param taskid 消息推送任务的id
	 * @param expiretime 活动任务的过期时间
	 * @param title 标题
	 * @param href 跳转连接
	 * @param type 推送类型
	 * @param appkey 应用的key
	 */
	public static void initData(String message,long taskid,long expiretime,String title,String href,int type,String appkey) throws SQLException{
		// The secret is read from Redis first and loaded from DP_APP_INFO only when it is absent
		// or empty. If the app has no row, the method returns before caching the message content,
		// so buildData then returns null for every user and pushQueue sends nothing.
		String appSecret = poolUtils.get(APP_INFO_KEY+appkey);
		if(appSecret == null || appSecret.length() <= 0){
			List<SQLParam> sqlParams = new ArrayList<SQLParam>();
			sqlParams.add(new SQLParam(SQLParamType.STRING, appkey));
			ObjectWrapper secret;
			try {
				secret = jdbc.uniqueResult(APP_INFO_SQL, sqlParams);
				if(secret == null ){
					return ;
				}
				poolUtils.set(APP_INFO_KEY+appkey, secret.stringValue());
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			} catch (CustomSQLException e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("title", title);
		map.put("desc", message);
		map.put("href", href);
		String content = JSON.toJSONString(map);
		poolUtils.set(MESSAGE_CONTENT_KEY+taskid, content);
		// A placeholder field creates the hash so the expire below has a key to act on, since
		// Redis ignores EXPIRE on a missing key.
		poolUtils.hset(PUST_SUCCESS_TEMP_KEY+taskid, "test", "abc");
		// 计算过期时间
		long time = (expiretime-new Date().getTime())/1000+AID_TIME;
		JedisUtil.expire(MESSAGE_CONTENT_KEY+taskid, (int)time);
		JedisUtil.expire(PUST_SUCCESS_TEMP_KEY+taskid, (int)time);
	}
	
	/**
	 * Builds domain/activity?type=..&aid=..&taskid=.. and encrypts it with the cached app secret
	 * and a key derived from AES_KEY_VIPAPA through MD5Util.parseStrToMd5L16. Returns null when
	 * the secret is not in Redis or encryption throws, and pushQueue then skips that user.
	 */
	public static String buildData(long activityid,long taskid,String appkey,long expiretime,int type,String domain,String imei){
		String appSecret = poolUtils.get(APP_INFO_KEY+appkey);
		if(appSecret == null){
			return null;
		}else {
			String url = domain+"/activity?type="+type+"&aid="+activityid+"&taskid="+taskid;
			// AES加密使用的key 需要是16位字节的（byte）
			String vipapa = MD5Util.parseStrToMd5L16(AES_KEY_VIPAPA);
			try {
				return AES.encrypt(appSecret, url, vipapa);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
	}
	
	/**
	 * 根据当前时间段获取消息
	 * @return
	 */
	public static List<List<Object>> getTakList(){
		// 获取当前时间
		Date now = new Date();
		// The same timestamp fills both placeholders, selecting tasks with BEGIN_TIME <= now <
		// END_TIME. On SQLException null is returned, which main treats like an empty list.
		List<SQLParam> sqlParams = new ArrayList<SQLParam>();
		SQLParam param = new SQLParam(SQLParamType.TIMESTAMP,now);
		sqlParams.add(param);
		sqlParams.add(param);
		List<List<Object>> dataObjectTemp = null;
		try {
			dataObjectTemp = jdbc.getData(MESSAGE_TASK_SQL, sqlParams);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return dataObjectTemp;
	}
	
	/**
	 * Runs one pass over the currently active tasks; the executor is created only on the first
	 * call.
	 */
	public static void main(String[] arg){
		if(executor == null){
			executor = new ThreadPoolExecutor(minThreads, maxThreads, keepLiveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}
		List<List<Object>> list = getTakList();
		if(list != null && list.size() > 0){
			for(int i=0;i<list.size();i++){
				List<Object> objectList = list.get(i);
				try {
					getMessage(objectList);
				} catch (SQLException e) {
					// A task whose secret or users could not be read stays at status 0 for the next run.
					continue;
				}
				// Reached only when getMessage returned normally; users still being pushed by
				// worker threads do not delay this update.
				String update_sql = "update DP_ACT_TASK set status=1 where id= ?";
				long taskid = Long.parseLong(objectList.get(0).toString());
				List<SQLParam> sqlParams = new ArrayList<SQLParam>();
				sqlParams.add(new SQLParam(SQLParamType.LONG, taskid));
				try {
					jdbc.executeSql(update_sql, sqlParams);
				} catch (SQLException e) {
					// A failed update leaves the task at status 0, so it is selected again on the
					// next run while it is still active.
					e.printStackTrace();
				}
			}
		}
	}
}
