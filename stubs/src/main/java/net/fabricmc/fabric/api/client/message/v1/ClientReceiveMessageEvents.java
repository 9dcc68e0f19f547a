// Stand-in for Fabric API's ClientReceiveMessageEvents, fired by the stand-in game when chat or game messages arrive.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * This stub offers only CHAT and GAME; the Fabric API class also has ALLOW_CHAT, ALLOW_GAME,
 * MODIFY_GAME, CHAT_CANCELED and GAME_CANCELED.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = EventFactory.createArrayBacked(Chat.class, callbacks -> (message, signedMessage, sender, params, receptionTimestamp) -> {
        for (Chat callback : callbacks) {
            callback.onReceiveChatMessage(message, signedMessage, sender, params, receptionTimestamp);
        }
    });

    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, callbacks -> (message, overlay) -> {
        for (Game callback : callbacks) {
            callback.onReceiveGameMessage(message, overlay);
        }
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender, class_2556.class_7602 params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
