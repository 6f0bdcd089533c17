package com.weldero.mediamanager.server.scheduler.jobs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the one executor that runs the media-analysis request submitters.
 */
public class MediaAnalysisThreadPool {

    private static final MediaAnalysisThreadPool instance = new MediaAnalysisThreadPool();

    private volatile ThreadPoolExecutor threadPoolExecutor;

    public static MediaAnalysisThreadPool getInstance() {
        return instance;
    }

    /**
     * Sets the core and maximum size of the executor. A new executor is made where there is none
     * or the last one was shut down. The maximum is never set below the core size or the other
     * way round, so the order of the two calls follows the direction of the change.
     */
    public static synchronized void setPoolSize(int poolSize) {
        ThreadPoolExecutor executor = instance.threadPoolExecutor;
        if (executor == null || executor.isShutdown()) {
            instance.threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        } else if (poolSize > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(poolSize);
            executor.setCorePoolSize(poolSize);
        } else {
            executor.setCorePoolSize(poolSize);
            executor.setMaximumPoolSize(poolSize);
        }
    }

    /**
     * @return the threadPoolExecutor
     */
    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }
}
