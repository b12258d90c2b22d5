/*
 * Holds one process-wide fixed thread pool, created with the class, and runs background tasks on
 * it. Tasks beyond the thread count wait in the executor's queue.
 */
package com.galravo.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared pool for background work.
 */
public final class StThreadPoolUtil {
    /**
     * Twice the core count with a floor of four: 1 or 2 cores give 4 threads, 8 cores give 16.
     */
    private static final int POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    private static final StThreadPoolUtil INSTANCE = new StThreadPoolUtil();

    private final AtomicInteger mThreadCount = new AtomicInteger();
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE, runnable -> {
        // The counter names threads st-pool-1, st-pool-2 and so on, in order of creation.
        Thread thread = new Thread(runnable, "st-pool-" + mThreadCount.incrementAndGet());
        // Pool threads never keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    });

    private StThreadPoolUtil() {
    }

    public static StThreadPoolUtil getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
