package com.selrovik.wdremote.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background tasks (image downloads, one-off posts) on a shared pool of threads.
 */
public class ThreadPool {
	/**
	 * Cached pool: idle threads are reused and new ones are made as needed, with no bound on their
	 * number.
	 */
	private static final ExecutorService SHORT_TASKS = Executors.newCachedThreadPool();

	public static void excuteShortTask(Runnable task) {
		SHORT_TASKS.execute(task);
	}
}
