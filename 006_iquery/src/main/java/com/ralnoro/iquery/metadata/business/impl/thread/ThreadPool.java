package com.ralnoro.iquery.metadata.business.impl.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool of daemon threads on which model reading runs work in the background
 * (e.g. the resolution of an information map's external resources).
 */
public final class ThreadPool {

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService _executor;

    private ThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        _executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "iquery-pool-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** @return the pool shared by the process. */
    public static ThreadPool instance() {
        return INSTANCE;
    }

    /** Runs the work on a pool thread and returns at once. */
    public void executeAsynchronously(Runnable work) {
        _executor.execute(work);
    }
}
