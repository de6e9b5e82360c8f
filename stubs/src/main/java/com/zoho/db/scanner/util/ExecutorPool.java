// Stand-in for the framework's scanner worker pool (com.zoho.db.scanner.util.ExecutorPool): a fixed thread pool.
package com.zoho.db.scanner.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecutorPool implements AutoCloseable {

    private final ExecutorService pool;
    private final List<Future<?>> tasks = new ArrayList<>();

    public ExecutorPool(int workers) {
        pool = Executors.newFixedThreadPool(workers);
    }

    public void submitTaskForWorker(Callable<?> task) {
        tasks.add(pool.submit(task));
    }

    /** Waits for every task submitted; a task's failure is thrown. */
    public void waitForTaskCompletion() throws Exception {
        for (Future<?> task : tasks) {
            task.get();
        }
    }

    public void waitForWorkerPoolShutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(1, TimeUnit.HOURS);
    }

    @Override
    public void close() {
        pool.shutdownNow();
    }
}
