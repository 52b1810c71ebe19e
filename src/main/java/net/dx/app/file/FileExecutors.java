/*
 * Holds one shared static pool with five core threads for file tasks, typed as a plain
 * ExecutorService.
 */
package net.dx.app.file;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 文件类线程池。 */
public class FileExecutors {
    public static final ExecutorService executor =
            Executors.newScheduledThreadPool(5);
}
