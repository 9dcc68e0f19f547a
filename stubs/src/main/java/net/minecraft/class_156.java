// Stand-in for Minecraft's Util (class_156): the shared IO worker pool, here four daemon threads.
package net.minecraft;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * Four fixed threads here; Minecraft's IO worker is a cached pool that grows as needed.
     */
    private static final class_10207 IO_WORKER = new class_10207(new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "IO-Worker-" + WORKERS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }));

    private class_156() {
    }

    public static class_10207 method_27958() {
        return IO_WORKER;
    }
}
