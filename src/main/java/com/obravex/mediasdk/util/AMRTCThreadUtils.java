/*
 * Builds one-thread executors whose threads are daemons, so idle workers do not keep the process
 * from exiting, and are numbered per executor.
 */
package com.obravex.mediasdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors whose daemon threads are named prefix + number.
 */
public class AMRTCThreadUtils {

    public static ExecutorService createSingleThreadExecutors(String prefix) {
        return Executors.newSingleThreadExecutor(threadFactory(prefix));
    }

    public static ScheduledExecutorService createExecutors(String prefix) {
        return Executors.newScheduledThreadPool(1, threadFactory(prefix));
    }

    private static ThreadFactory threadFactory(final String prefix) {
        // Each factory has its own counter starting at 1, so two executors with the same prefix
        // both name their first thread prefix1.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
