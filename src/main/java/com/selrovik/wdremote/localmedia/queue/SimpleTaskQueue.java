/*
 * Runs Runnables on a ThreadPoolExecutor with a bounded waiting queue. A task starts a new thread
 * while fewer than the core count are alive, otherwise it waits in the queue. When the queue is
 * full, extra threads up to the maximum start; past that the rejection handler only logs, so the
 * task is dropped. Callers add tasks normally, ahead of waiting ones, or after emptying the queue,
 * and end the pool with closeTaskQueue or waitForTermination. The queue-changing methods are
 * synchronized on the instance; updateThreadPoolSize and waitForTermination are not.
 */
package com.selrovik.wdremote.localmedia.queue;

import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple task queue implementation
 */
public class SimpleTaskQueue {

	private static final String tag = "SimpleTaskQueue";
	private static final int MAX_CORE_THREAD = 1;

	private static final int MAX_QUEUE = 20;

	private static final int MAX_THREAD = 3;

	private static final int KEEP_ALIVE_TIMEOUT = 60;

	private String queueName;

	private BlockingQueue<Runnable> worksQueue;

	private RejectedExecutionHandler executionHandler;

	private ThreadPoolExecutor executor;
	
	/**
	 * Defaults: 1 core thread, up to 3 threads, 20 waiting tasks, name "default".
	 */
	public SimpleTaskQueue() throws Exception {
		this(MAX_THREAD, MAX_CORE_THREAD, MAX_QUEUE, "default");
	}

	public SimpleTaskQueue(int maxThreadCount, int maxCoreThreadCount, int maxQueueCount,
			String name) throws Exception {
		queueName = name;

		// Fixed capacity; a maxQueueCount below 1 makes the ArrayBlockingQueue constructor throw.
		worksQueue = new ArrayBlockingQueue<Runnable>(maxQueueCount);

		executionHandler = new SimpleTaskQueueRejectedExecutionHandeler();

		executor = new ThreadPoolExecutor(maxCoreThreadCount, maxThreadCount, KEEP_ALIVE_TIMEOUT,
				TimeUnit.SECONDS, worksQueue, executionHandler);

		// Lets even core threads end after KEEP_ALIVE_TIMEOUT seconds idle, so an unused queue
		// holds no threads.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Core size is set before the maximum; the executor refuses a maximum below the core size, and
	 * that IllegalArgumentException reaches the caller, so keep maxThreadCount at least
	 * maxCoreThreadCount.
	 */
	public void updateThreadPoolSize(int maxThreadCount, int maxCoreThreadCount) {
		executor.setCorePoolSize(maxCoreThreadCount);
		executor.setMaximumPoolSize(maxThreadCount);
	}

	/**
	 * Returns false only if execute throws; a task rejected because pool and queue are full still
	 * yields true, since the handler logs without throwing.
	 */
	public synchronized boolean addTask(Runnable task) {
		boolean result = false;
		try {
			Log.d(tag, "addTask, queueName: " + queueName);
			executor.execute(task);
			result = true;
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Empties the waiting queue, submits task, then re-submits the waiting tasks that
	 * executor.remove took out (not those a worker took meanwhile), so task goes ahead of them.
	 */
	public synchronized boolean addTaskFirst(Runnable task) {
		boolean result = false;
		try {
			// Copying into a list first lets the loop remove entries from the live queue without
			// iterating it. Example: with all threads busy and [A, B] waiting, adding C leaves [C,
			// A, B].
			List<Runnable> remainingList = new ArrayList<Runnable>(worksQueue.size());
			List<Runnable> toBeRunnableList = new ArrayList<Runnable>(worksQueue.size());
			remainingList.addAll(worksQueue);

			Runnable r;
			for (Iterator<Runnable> it = remainingList.iterator(); it.hasNext();) {
				r = it.next();
				if (executor.remove(r)) {
					toBeRunnableList.add(r);
				}
			}

			executor.execute(task);
			for (Iterator<Runnable> it = toBeRunnableList.iterator(); it.hasNext();) {
				executor.execute(it.next());
			}

			result = true;
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		return result;
	}

	public synchronized boolean addTaskAfterClearQueue(Runnable task) {
		boolean result = false;
		try {
			Log.d(tag, "addTaskAfterClearQueue, queueName: " + queueName);
			// Dropped tasks never run, and tasks already running are not stopped.
			worksQueue.clear();
			executor.execute(task);
			result = true;
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		return result;
	}

	public synchronized boolean removeTask(Runnable task) {
		boolean result = false;
		try {
			Log.d(tag, "removeTask, queueName: " + queueName);
			// Only a still-waiting task can be removed; a running or finished one yields false.
			result = executor.remove(task);
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		return result;
	}

	public synchronized void closeTaskQueue() {
		try {
			Log.d(tag, " closeTaskQueue, queueName: " + queueName);
			// Waiting tasks still run; later submissions go to the rejection handler.
			executor.shutdown();
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	public synchronized Queue<Runnable> getCurrentTasks() {
		Queue<Runnable> result = null;
		try {
			Log.d(tag, "getCurrentTasks, queueName: " + queueName);
			// This is the executor's live queue, not a copy, so changing it changes what runs.
			result = executor.getQueue();
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		return result;
	}

	public synchronized void clearTaskQueue() {
		try {
			Log.d(tag, " clearTaskQueue, queueName: " + queueName);
			Queue<Runnable> queue = executor.getQueue();
			// Polls until empty, discarding each waiting task without running it.
			while ((queue.poll()) != null)
				;
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	/**
	 * Blocks the caller until every queued and running task ends; an interruption is logged and
	 * yields false. Other callers are not locked out meanwhile.
	 */
	public boolean waitForTermination() {
		boolean result = false;
		try {
			Log.d(tag, "waitForTermination, queueName: " + queueName);
			executor.shutdown();
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			Log.e(tag, "waitForTermination, Exception: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Only logs pool counters; the rejected runnable is discarded and execute returns normally.
	 */
	class SimpleTaskQueueRejectedExecutionHandeler implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
			Log.e(tag, "RejectedExecutionHandler, Queue name: " + queueName);
			Log.e(tag, "RejectedExecutionHandler, getActiveCount: " + executor.getActiveCount());
			Log.e(tag, "RejectedExecutionHandler, getTaskCount: " + executor.getTaskCount());
			Log.e(tag, "RejectedExecutionHandler, getPoolSize: " + executor.getPoolSize());
		}
	}
}
