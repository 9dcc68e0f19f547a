// Stand-in for Minecraft's NameableExecutor (class_10207).
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record class_10207(ExecutorService service) implements Executor {
    @Override
    public void execute(Runnable command) {
        service.execute(command);
    }
}
