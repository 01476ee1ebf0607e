/*
 * Watches the Redis list push_success every 200 ms and, whenever it is non-empty, hands a
 * PushSuccessThread to a thread pool to drain it. While the list stays non-empty, the loop submits
 * again without sleeping, so several workers can drain it at once.
 */
package com.renreto.server.threadpool;

import com.renreto.util.JedisPoolUtils;
import com.renreto.util.MongoDao;
import com.renreto.util.PropertyUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PushSuccessPoolThread implements Runnable{

	private  ExecutorService executor;
	private static int minThreads = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_MIN");
	private static int maxThreads = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_MAX");
	private static int keepLiveTime = PropertyUtil.getPropertyInt("SERVER_SUCCESS_CLEN_THREAD_KEEPALIVETIME");
	private static String PUSH_SUCCESS_KEY = "push_success";
	
	public void initExecutor() throws Exception{
		if(executor == null){
			// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past
			// minThreads; the process exits if the pool can't be created.
			executor =new ThreadPoolExecutor(minThreads, maxThreads, keepLiveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());	
		}
	}
	@Override
	public void run(){
		try {
			this.initExecutor();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		String task = null;
		JedisPoolUtils poolUtils = JedisPoolUtils.getInstance();
		MongoDao mongodb =  MongoDao.newInstance("push_db");
		while (true) {
			if(poolUtils.llen(PUSH_SUCCESS_KEY)>0){
				 task = "push_success_";
				 executor.execute(new PushSuccessThread(task,poolUtils,mongodb));
			}else{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
