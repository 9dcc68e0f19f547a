// Stand-in for Minecraft's MinecraftClient (class_310): the singleton client with its screen, HUD, font,
// keyboard, game directory, local player and window. execute() runs at once on the client thread and
// otherwise queues the task until the next tick, as the real ReentrantThreadExecutor does.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_329 field_1705;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public final File field_1697;
    public class_746 field_1724;
    /** options.hudHidden (F1) */
    public boolean hudHidden;

    /**
     * The window and the framebuffer share one size, so scaled GUI coordinates equal framebuffer
     * pixels. In the game the framebuffer is the unscaled size.
     */
    private final class_1041 window = new class_1041(960, 540);
    private final class_276 framebuffer = new class_276(960, 540);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;

    public class_310(File runDirectory) {
        instance = this;
        this.thread = Thread.currentThread();
        this.field_1697 = runDirectory;
        this.field_1705 = new class_329(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: the new screen is initialised with the window's scaled size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(window.method_4486(), window.method_4502());
        }
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public static boolean method_1498() {
        return instance != null && !instance.hudHidden;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** send: always queued until the next tick. */
    public void method_18858(Runnable task) {
        tasks.add(task);
    }

    public boolean hasQueuedTasks() {
        return !tasks.isEmpty();
    }

    /** runTasks */
    public void method_5383() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: queued tasks, the HUD tick, then Fabric's end-of-tick event. */
    public void method_1574() {
        method_5383();
        field_1705.method_1821();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the HUD, then the open screen (background first), as text drawn at x,y. */
    public class_332 renderFrame() {
        class_332 context = new class_332(window.method_4486(), window.method_4502());
        field_1705.method_1753(context, () -> 0.0F);
        if (field_1755 != null) {
            field_1755.renderWithTooltip(context, -1, -1, 0.0F);
        }
        return context;
    }
}
