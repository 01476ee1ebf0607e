/*
 * Wraps a pool of three worker threads with a five-slot wait queue, and spills rejected tasks into
 * an unbounded overflow queue. A single scheduler thread checks that queue every 10 ms and hands
 * one task back to the pool per tick. getInstance picks one of two independent instances, each
 * with its own pool, queues and scheduler thread, all created when the class loads. Callers submit
 * with addExecuteTask; removeExecuteTask and clearQueue drop tasks that have not started.
 */
package com.renreto.apush.utils;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 消息任务管理 包括专属网络请求业务
 */
public class ThreadPoolManager
{
	/**
	 * Overwritten by every getInstance call, so it holds only the type most recently requested.
	 */
	public static int TYPE; // 0 一般功能处理函数 ，1 主要为图片
	
	private static final ThreadPoolManager tpm = new ThreadPoolManager(); // 线程池管理  --1
	/**
	 * Each instance starts its own scheduler thread as soon as the class loads, even if it is
	 * never used.
	 */
	private static final ThreadPoolManager tpmImage = new ThreadPoolManager();// 线程池管理 --2
	
	// 线程池维护线程的最少数量
	private  int CORE_POOL_SIZE = 3;
	// 线程池维护线程的最大数量
	private  int MAX_POOL_SIZE = 3;
	// 线程池维护线程所允许的空闲时间
	private  int KEEP_ALIVE_TIME = 0;
	// 线程池所使用的缓冲队列大小
	private  int WORK_QUEUE_SIZE = 5;
	// 消息吞吐间隔
	private  int TASK_QOS_PERIOD = 10;

	/**
	 * Unbounded overflow queue for tasks the pool rejects, filled by the submitting threads and
	 * drained by the scheduler thread, hence a concurrent queue.
	 */
	public Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();// 任务队列
	/**
	 * Capacity is taken from WORK_QUEUE_SIZE when the instance is built, so it holds five waiting
	 * tasks.
	 */
	public ArrayBlockingQueue<Runnable> arrayQueue = new ArrayBlockingQueue<Runnable>(
			WORK_QUEUE_SIZE);

	/**
	 * 线程池对拒绝任务(无线程可用)的处理策略,目前是当等待队列满的时候，
	 * 将请求保存到taskQueue中,由accessBufferThread定时poll()任务,加入到现有的线程池中
	 */
	final RejectedExecutionHandler handler = new RejectedExecutionHandler()
	{
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
		{
			// With three tasks running and five waiting, the ninth task lands here instead of
			// failing.
			taskQueue.offer(r);
		}
	};

	/**
	 * 从缓冲队列中获取新的请求的线程
	 */
	final Runnable accessBufferThread = new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick moves one task; if the pool is still full it is rejected again and goes to
			// the tail of taskQueue, so overflow order can shift. The first tick may come before
			// threadPool is assigned, but taskQueue is still empty then, so threadPool is not
			// touched.
			if (hasMoreAcquire())
			{
				// 如果缓冲队列中有请求，则加入线程池中
				threadPool.execute(taskQueue.poll());
			}
		}
	};

	/**
	 * 单一线程池，用于弹性调度执行线程
	 */
	final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	/**
	 * Declared before threadPool, so scheduling begins during construction, as the check in
	 * accessBufferThread allows.
	 */
	final ScheduledFuture<?> taskHandler = scheduler.scheduleAtFixedRate(
			accessBufferThread, 0, TASK_QOS_PERIOD, TimeUnit.MILLISECONDS);

	/**
	 * 线程池
	 */
	final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
			arrayQueue, handler);
	
	private ThreadPoolManager()
	{
		
	}
	
	/**
	 * 获取任务管理对象实例
	 * 
	 * @param type
	 *            0 获取tpm实例对象 1获取tpmImage实例对象
	 * @return
	 */
	public synchronized static ThreadPoolManager getInstance(int type)
	{
		TYPE = type;
		// Only 1 selects the image instance; 0 and every other value, such as 5, return tpm.
		return ((type == 0) ? tpm : (type == 1) ? tpmImage : tpm);
	}
	
	/**
	 * 判断是否还有更多的线程要加入到线程池中
	 * 
	 * @return
	 */
	private boolean hasMoreAcquire()
	{
		return !taskQueue.isEmpty();
	}

	public void addExecuteTask(Runnable r)
	{
		if (r != null)
		{
			// The pool fills three threads, then the five-slot queue, and only then calls the
			// rejection handler.
			threadPool.execute(r);
		}
	}

	public void removeExecuteTask(Runnable r, int type)
	{
		if (r != null)
		{
			// Removes the task only while it is still waiting in arrayQueue; a running task or one
			// held in taskQueue is not affected.
			threadPool.remove(r);
		}
	}

	/**
	 * 设置线程池参数
	 * 
	 * @param core_pool_size
	 * @param maximum_pool_size
	 * @param work_queue_size
	 */
	public void setting(int core_pool_size, int maximum_pool_size,
			int work_queue_size)
	{
		CORE_POOL_SIZE = core_pool_size;
		MAX_POOL_SIZE = maximum_pool_size;
		WORK_QUEUE_SIZE = work_queue_size;
	}

	// 清除队列
	public void clearQueue()
	{
		// Waiting tasks in both queues are dropped without running; tasks already on a worker run
		// to completion.
		if (arrayQueue != null && arrayQueue.size() != 0)
		{
			arrayQueue.clear();
		}
		if (taskQueue != null && taskQueue.size() != 0)
		{
			taskQueue.clear();
		}
	}
}
