/*
 * Runs bitmap tasks on one shared two-thread pool with a five-slot work queue, and keeps overflow
 * tasks instead of dropping them. When both threads are busy and the queue is full, the rejection
 * handler moves the task into taskQueue. A single scheduler thread then hands one buffered task
 * back to the pool every 10 ms, and a task rejected again goes back to the end of the buffer. The
 * one instance comes from getInstance, and clearQueue drops everything still waiting in both
 * queues.
 */
package com.ly.xqapp.tools;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManagerForBitmap {
    private static final ThreadPoolManagerForBitmap tpmImage = new ThreadPoolManagerForBitmap();
    /**
     * The pool, the work queue and the scheduler read these values once, while the instance is
     * being built. With core and max both 2 and a keep-alive of zero, the pool stays at two
     * threads.
     */
    private int CORE_POOL_SIZE = 2;
    private int MAX_POOL_SIZE = 2;
    private int KEEP_ALIVE_TIME = 0;
    private int WORK_QUEUE_SIZE = 5;
    private int TASK_QOS_PERIOD = 10;

    private boolean hasMoreAcquire() {
        return !taskQueue.isEmpty();
    }

    public Queue<Runnable> taskQueue = new LinkedList<Runnable>();
    public ArrayBlockingQueue<Runnable> arrayQueue = new ArrayBlockingQueue<Runnable>(
            WORK_QUEUE_SIZE);
    // Tasks rejected by the pool are buffered and resubmitted by the scheduler
    final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable task,
                                      ThreadPoolExecutor executor) {
            // Runs on the thread that called execute. With 2 running and 5 queued, the 8th task
            // lands here. taskQueue is used under its own lock, as callers and the scheduler share it.
            synchronized (taskQueue) {
                taskQueue.offer(task);
            }
        }

    };
    final Runnable accessBufferThread = new Runnable() {
        @Override
        public void run() {
            synchronized (taskQueue) {
                if (hasMoreAcquire()) {
                    // This runs under the taskQueue lock. If the pool is still full, the handler
                    // takes the same lock again on this thread and appends the task again.
                    threadPool.execute(taskQueue.poll());
                }
            }
        }
    };
    final ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(1);
    final ScheduledFuture<?> taskHandler = scheduler.scheduleAtFixedRate(
            accessBufferThread, 0, TASK_QOS_PERIOD, TimeUnit.MILLISECONDS);
    final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            arrayQueue, handler);

    private ThreadPoolManagerForBitmap() {
    }

    public static synchronized ThreadPoolManagerForBitmap getInstance() {
        return tpmImage;
    }

    public void addExecuteTask(Runnable task) {
        if (task != null) {
            threadPool.execute(task);
        }
    }

    public void setting(int min, int max, int size) {
        this.CORE_POOL_SIZE = min;
        this.MAX_POOL_SIZE = max;
        this.WORK_QUEUE_SIZE = size;
    }

    /**
     * Only waiting tasks are dropped; tasks already running on the pool threads go on.
     */
    public void clearQueue() {
        if (arrayQueue != null && arrayQueue.size() != 0)
            arrayQueue.clear();
        synchronized (taskQueue) {
            if (taskQueue != null && taskQueue.size() != 0)
                taskQueue.clear();
        }
    }
}
