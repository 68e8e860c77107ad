/*
 * Runs drag-move tasks one at a time on a single background thread. addTask puts a task at the
 * front of a shared queue, drops the oldest entries above the cap, wakes the worker and starts one
 * if none is alive. The worker waits while the queue is empty, takes the newest task that is not
 * already in flight, marks it as in flight, and hands it to the callback outside the queue lock.
 * The thread reference and both queues are static, so every instance shares them; only the
 * callback belongs to one instance. stop or cleanup ends the worker by interrupting it and waking
 * the queue lock.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol.position;

import com.selrovik.wdremote.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class DragInfoTaskManager {
    protected final static String tag = "DragInfoTaskManager";
    protected final static boolean DEBUG = true;

    // upper bound of queued tasks
    private final static int MAX_TASK_COUNT = 256;

    /**
     * Shared by all instances. A worker keeps looping only while this field still refers to it, so
     * replacing or nulling it makes the old worker leave its loop.
     */
    private static Thread taskThread;

    /**
     * Pending tasks, newest first. It also serves as the lock and wait/notify monitor for the
     * worker.
     */
    private static final LinkedList<DragInfo> downloadTaskStack = new LinkedList<DragInfo>();
    /**
     * Tasks currently being run, keyed by getTaskUUID; the worker uses it to skip a task that is
     * already in flight.
     */
    private static final HashMap<String, DragInfo> downloadingTaskStack = new HashMap<String, DragInfo>();
    private CallBack callback;

    public DragInfoTaskManager (CallBack callback) {
        Log.d(tag, "DragInfoTaskManager");
        this.callback = callback;
    }

    /**
     * The order matters: stop interrupts the worker, then nulling taskThread fails the worker's
     * loop check, and clearTasks empties the queue and wakes any worker still waiting.
     */
    public void cleanup () {
        Log.d(tag, "cleanup");
        stop();

        taskThread = null;
        callback = null;

        clearTasks();
    }

    public interface CallBack {
        public void runTask (DragInfo pageInfo);
    }

    /**
     * Creates a new worker only when there is none, or the current one is interrupted or finished,
     * so repeated calls do not stack up threads.
     */
    public synchronized void start (String name) {
        Log.d(tag, "start, name: " + name);
        if (taskThread == null || taskThread.isInterrupted() || !taskThread.isAlive()) {
            taskThread = new Thread(taskRunnable);
            taskThread.setName("DragInfoTaskManager"+"--> task thread : " + name);
            taskThread.start();
            Log.w(tag, "start thread: " + taskThread.toString());
        }
    }

    /**
     * Besides the interrupt, the notify on the queue lock wakes a worker blocked in wait so it can
     * see the stop.
     */
    public synchronized void stop () {
        if (taskThread != null && taskThread.isAlive() && !taskThread.isInterrupted()) {
            Log.d(tag, "interrupt " + taskThread.toString());
            taskThread.interrupt();

            synchronized (downloadTaskStack) {
                downloadTaskStack.notify();
            }
        }
    }

    /**
     * Only queued tasks are dropped; a task the worker has already taken still runs to the end.
     */
    public void clearTasks () {
        Log.d(tag, "clear tasks ...");
        synchronized (downloadTaskStack) {
            downloadTaskStack.clear();
            downloadTaskStack.notify();
        }
    }

    /**
     * Always returns true. contains and remove rely on DragInfo's equals, which is not overridden,
     * so only the same object counts as a duplicate. That object moves to the front instead of
     * appearing twice. With 256 tasks queued, a 257th add pushes the size to 257 and the oldest
     * one at the tail is removed.
     */
    public boolean addTask (DragInfo pageInfo) {
        Log.d (tag, "addTask ::: " + (pageInfo == null ? "Empty" : pageInfo.toString()) + " at " + Thread.currentThread().toString());
        synchronized (downloadTaskStack) {
            if (downloadTaskStack.contains(pageInfo)) {
                downloadTaskStack.remove(pageInfo);
            }
            downloadTaskStack.addFirst(pageInfo);
            while (downloadTaskStack.size() > MAX_TASK_COUNT) {
                downloadTaskStack.removeLast();
                Log.i(tag, "remove the last task. size=" + downloadTaskStack.size());
            }
            downloadTaskStack.notify();
        }

        // Starts the worker lazily, for example on the first add after the thread has ended.
        if (taskThread == null || taskThread.isAlive() == false) {
            Log.d(tag, "addTask, start new thread!!!");
            start("DragInfoTaskManager Thread");
        }

        return true;
    }

    private Runnable taskRunnable = new Runnable (){
        @Override
        public void run() {
            try {
                // Ends when taskThread points to another thread, which happens after a fresh
                // start, or when this thread is interrupted.
                while (taskThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()){
                    Log.d (tag, "DragInfoTaskManager thread running");

                    DragInfo pageInfo = null;

                    synchronized (downloadTaskStack) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }

                        while (downloadTaskStack.isEmpty()) {
                            try {
                                // Interrupted wait restores the flag and ends the worker.
                                downloadTaskStack.wait();
                            } catch (InterruptedException e) {
                                Log.w(tag, Thread.currentThread().toString() + " Interrupted the wait for empty task");
                                Thread.currentThread().interrupt();
                                return;
                            }

                            // A wake-up from stop or cleanup leaves the wait loop here, and the
                            // check below then returns.
                            if (taskThread == null || taskThread.isInterrupted()) {
                                if (DEBUG) {
                                    Log.d(tag, "Stop interrupted thread");
                                }

                                break;
                            }
                        }

                        if (taskThread == null || taskThread.isInterrupted()) {
                            if (DEBUG) {
                                Log.d(tag, "Stop interrupted thread _1_");
                            }

                            return;
                        }

                        // check if the task is downloading now
                        do {
                            if (downloadTaskStack.isEmpty()) {
                                pageInfo = null;
                                break;
                            }
                            pageInfo = downloadTaskStack.removeFirst();
                        } while (downloadingTaskStack.containsKey(getTaskUUID(pageInfo)));

                        if (pageInfo != null) {
                            downloadingTaskStack.put(getTaskUUID(pageInfo), pageInfo);
                        }
                    }

                    if (taskThread == null || taskThread.isInterrupted()) {
                        if (DEBUG) {
                            Log.d (tag, "Stop interrupted thread _2_");
                        }

                        return;
                    }

                    if (DEBUG) {
                        Log.d(tag, "get task ... " +  (pageInfo == null? "Empty": pageInfo.toString()));
                    }

                    // The callback runs outside the queue lock, so addTask and clearTasks are not
                    // blocked while a task runs.
                    try {
                        if (DEBUG) {
                            Log.d(tag, "get task _1_");
                        }

                        if (callback != null) {
                            if (DEBUG) {
                                Log.d(tag, "get task _2_");
                            }

                            callback.runTask(pageInfo);
                        }
                    } finally {
                        if (pageInfo != null) {
                            downloadingTaskStack.remove(getTaskUUID(pageInfo));
                        }
                        // An interrupt during this pause throws InterruptedException, which the
                        // outer catch logs before the thread ends.
                        Thread.sleep(5);
                    }
                }
            } catch (IllegalArgumentException iE) {
                Log.e(tag, "task thread IllegalArgumentException", iE);
            } catch (SecurityException sE) {
                Log.e(tag, "task thread SecurityException", sE);
            } catch (Exception ex) {
                Log.e(tag, "task thread Exception", ex);
            } finally {
                if (DEBUG) {
                    Log.d(tag,"finally, taskRunnable, taskThread is stopped");
                }
            }
        }
    };

    /**
     * DragInfo does not override toString, so the key is Object.toString: the class name plus the
     * object's hash code.
     */
    private static String getTaskUUID (DragInfo task) {
        return task.toString();
    }

}
