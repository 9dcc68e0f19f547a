// Stand-in for Fabric API's ClientSendMessageEvents; the stand-in chat screen fires COMMAND when the player sends a command.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Only COMMAND exists here; Fabric API also has allow, modify and chat events.
 */
public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, callbacks -> command -> {
        for (Command callback : callbacks) {
            callback.onSendCommandMessage(command);
        }
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
