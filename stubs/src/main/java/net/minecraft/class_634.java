// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634) and the server behind it: the tab list,
// commands and chat the client sends (printed as the server received them), and incoming chat and game
// messages shown in the chat HUD and passed to Fabric's receive events.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

public class class_634 {
    private final class_310 client;
    private final Map<String, class_640> playerList = new LinkedHashMap<>();
    private final List<String> receivedCommands = new ArrayList<>();

    public class_634(class_310 client) {
        this.client = client;
    }

    public static GameProfile profileOf(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A player joins the tab list. */
    public void addPlayer(GameProfile profile) {
        // The game keys entries by UUID; here a player whose name differs only in case replaces
        // the earlier one.
        playerList.put(profile.name().toLowerCase(Locale.ROOT), new class_640(profile));
    }

    /** getCaseInsensitivePlayerInfo */
    public class_640 method_73471(String name) {
        return name == null ? null : playerList.get(name.toLowerCase(Locale.ROOT));
    }

    /** sendChatCommand: the command, without its slash, reaches the server. */
    public void method_45730(String command) {
        synchronized (receivedCommands) {
            receivedCommands.add("/" + command);
        }
        System.out.println("[server] received command: /" + command);
    }

    /** sendChatMessage: the server broadcasts it back to everyone, this client included. */
    public void method_45729(String message) {
        System.out.println("[server] received chat: " + message);
        onChatMessage(((class_746) client.field_1724).getGameProfile(), message);
    }

    public List<String> receivedCommands() {
        synchronized (receivedCommands) {
            return List.copyOf(receivedCommands);
        }
    }

    /** A player's chat message arrives, decorated "<Nick> text" with the name styled as the game styles it. */
    public void onChatMessage(GameProfile sender, String text) {
        class_2583 nameStyle = class_2583.field_24360
                .method_10975(sender.name())
                .method_10949(new class_2568.class_10611(new class_2568.class_5248(sender.id(), Optional.of(class_2561.method_43470(sender.name())))))
                .method_10958(new class_2558.class_10610("/tell " + sender.name() + " "));
        class_5250 decorated = class_2561.method_43470("<")
                .method_10852(class_2561.method_43470(sender.name()).method_10862(nameStyle))
                .method_10852(class_2561.method_43470("> " + text));
        client.field_1705.method_1743().method_1812(decorated);
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(decorated, null, sender,
                new class_2556.class_7602(class_2561.method_43470(sender.name())), Instant.now());
    }

    /** A server (system) message arrives, shown plain. */
    public void onGameMessage(String text) {
        class_5250 message = class_2561.method_43470(text);
        client.field_1705.method_1743().method_1812(message);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
    }
}
