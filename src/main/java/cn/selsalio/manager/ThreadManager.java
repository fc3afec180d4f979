/*
 * A lazily created singleton that owns a fixed pool of three daemon threads named task-1, task-2
 * and so on. addTask wraps each Runnable so that a thrown exception is logged instead of ending
 * the worker thread.
 */
package cn.selsalio.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small pool that runs the app's background tasks.
 */
public class ThreadManager {

	private static final int POOL_SIZE = 3;

	private static ThreadManager instance;

	private final ExecutorService pool;

	private ThreadManager() {
		final AtomicInteger count = new AtomicInteger();
		pool = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "task-" + count.incrementAndGet());
				// Daemon threads do not keep the process's JVM alive on their own.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * synchronized so that concurrent first calls still create only one pool.
	 */
	public static synchronized ThreadManager getInstance() {
		if (instance == null) {
			instance = new ThreadManager();
		}
		return instance;
	}

	/** Runs task on a pool thread; a failing task is logged and does not stop the pool. */
	public void addTask(final Runnable task) {
		if (task == null) {
			return;
		}
		// When all three threads are busy, further tasks wait in the pool's queue.
		pool.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					LogManager.e("ThreadManager", "task failed: " + e);
					e.printStackTrace();
				}
			}
		});
	}
}
