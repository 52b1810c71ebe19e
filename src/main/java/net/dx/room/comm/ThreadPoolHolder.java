/*
 * One cached thread pool, created at class load and shared as a static executor.
 */
package net.dx.room.comm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolHolder {
    public static final ExecutorService EXECUTOR;

    static {
        EXECUTOR = Executors.newCachedThreadPool();

    }
}
