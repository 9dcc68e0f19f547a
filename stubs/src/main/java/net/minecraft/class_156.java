// Stand-in for Minecraft's Util (class_156): the IO worker, here one daemon thread, so that background
// saves finish in the order they were queued.
package net.minecraft;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class class_156 {
    private static final class_10207 IO_WORKER = new class_10207(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "IO-Worker");
                thread.setDaemon(true);
                return thread;
            }));

    private class_156() {
    }

    public static class_10207 method_27958() {
        return IO_WORKER;
    }
}
