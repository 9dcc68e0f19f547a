// Stand-in for Minecraft's ScreenshotRecorder (class_318): the copy of the framebuffer is handed to the
// consumer later on the client thread, as a blank image of the framebuffer's size.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    private class_318() {
    }

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> consumer) {
        class_310.method_1551().method_18858(() -> consumer.accept(new class_1011(framebuffer.field_1482, framebuffer.field_1481)));
    }
}
