// Stand-in for Minecraft's ChatScreen (class_408): the chat field, a left click acting on the clicked chat
// style, the wheel scrolling the chat, and sending (a /command fires Fabric's COMMAND event and goes to the
// server through the network handler).
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_408 extends class_437 {
    private final String originalChatText;
    private final boolean draft;
    protected class_342 field_2382;

    public class_408(String text, boolean draft) {
        super(class_2561.method_43470("Chat screen"));
        this.originalChatText = text == null ? "" : text;
        this.draft = draft;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_48265(field_2382);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // The chat screen has no menu background: the world and the chat stay visible.
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public String getChatText() {
        return field_2382 == null ? originalChatText : field_2382.method_1882();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() == 0) {
            class_12225.class_12226 handler = new class_12225.class_12226(field_22793, (int) click.comp_4798(), (int) click.comp_4799());
            class_329 hud = field_22787.field_1705;
            hud.method_1743().method_75803(handler, field_22790, hud.method_1738(), true);
            class_2583 style = handler.method_75777();
            if (style != null && handleClickEvent(style.method_10970())) {
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The game's chat screen clamps the amount to -1..1 before scaling by 7, so a larger
        // amount scrolls further here than in the game.
        field_22787.field_1705.method_1743().method_1802((int) (verticalAmount * 7));
        return true;
    }

    private boolean handleClickEvent(class_2558 event) {
        if (event instanceof class_2558.class_10610 suggest) {
            field_2382.method_1852(suggest.comp_3507());
        } else if (event instanceof class_2558.class_10609 run) {
            method_44056(run.comp_3506());
        } else if (event instanceof class_2558.class_10606 copy) {
            field_22787.field_1774.method_1455(copy.comp_3503());
        } else {
            return false;
        }
        return true;
    }

    /** sendMessage: a command goes without its slash; plain text is chat. */
    public void method_44056(String text) {
        String message = text == null ? "" : text.trim();
        class_634 handler = field_22787.method_1562();
        if (message.isEmpty() || handler == null) {
            return;
        }
        if (message.startsWith("/")) {
            String command = message.substring(1);
            // Fabric fires this event from the network handler, so a direct call to method_45730
            // skips it here.
            ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
            handler.method_45730(command);
        } else {
            handler.method_45729(message);
        }
    }
}
