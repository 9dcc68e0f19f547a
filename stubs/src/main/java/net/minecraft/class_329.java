// Stand-in for Minecraft's InGameHud (class_329): the chat HUD, the HUD tick counter, and a render that
// draws the chat lines and then fires Fabric's HudRenderCallback.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private final class_310 client;
    private final class_338 chatHud;
    private int ticks;

    public class_329(class_310 client) {
        this.client = client;
        this.chatHud = new class_338(client);
    }

    public class_338 method_1743() {
        return chatHud;
    }

    public int method_1738() {
        return ticks;
    }

    /** tick */
    public void method_1821() {
        ticks++;
    }

    /** render */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (!class_310.method_1498()) {
            return;
        }
        boolean expanded = client.field_1755 instanceof class_408;
        chatHud.method_75803((x, y, text) -> context.method_35720(client.field_1772, text, x, y, 0xFFFFFFFF),
                context.method_51443(), ticks, expanded);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }
}
