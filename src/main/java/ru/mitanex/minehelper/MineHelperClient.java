/*
 * Client entry point that registers a Right Alt key binding and forwards chat messages, game
 * messages, outgoing commands and HUD rendering to AutoMuteManager and AutoMuteHudOverlay.
 * openMineHelperWithNick picks one of three screens: the moderator login when no moderator nick is
 * stored, the main panel when access is unlocked with a stored key, and the access-key screen
 * otherwise. Opening the main panel also starts async report and revalidation calls. The remaining
 * methods resolve a player nick from a text style, from the chat line under the mouse or from raw
 * text. All of them funnel into extractNickFromText, which sanitizes tokens and prefers players
 * currently online.
 */
package ru.mitanex.minehelper;

import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import org.lwjgl.glfw.GLFW;

import ru.mitanex.minehelper.mixin.ChatHudAccessor;

@Environment(EnvType.CLIENT)
public final class MineHelperClient implements ClientModInitializer {
    /**
     * A nick is 1 to 16 ASCII letters, digits or underscores.
     */
    private static final Pattern NICK_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    /**
     * Assigned in onInitializeClient; onEndClientTick relies on that having happened before the
     * first tick.
     */
    private static class_304 openKey;

    @Override
    public void onInitializeClient() {
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.minehelper.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_RIGHT_ALT,
            class_304.class_11900.field_62556
        ));

        ClientTickEvents.END_CLIENT_TICK.register(MineHelperClient::onEndClientTick);
        // Each listener fetches the client through method_1551 and passes only the plain string
        // form of the message.
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, timestamp) ->
            AutoMuteManager.onChatMessage(class_310.method_1551(), sender, message.getString()));
        ClientReceiveMessageEvents.GAME.register((message, overlay) ->
            AutoMuteManager.onGameMessage(class_310.method_1551(), message.getString()));
        ClientSendMessageEvents.COMMAND.register(command ->
            AutoMuteManager.onOutgoingCommand(class_310.method_1551(), command));
        HudRenderCallback.EVENT.register((drawContext, tickCounter) ->
            AutoMuteHudOverlay.render(class_310.method_1551(), drawContext));

        MineHelperMod.LOGGER.info("MineHelper client initialized");
    }

    private static void onEndClientTick(class_310 client) {
        // Drains every press queued this tick; a press while MineHelperScreen is showing passes
        // null to method_1507 instead of reopening the panel.
        while (openKey.method_1436()) {
            if (client.field_1755 instanceof MineHelperScreen) {
                client.method_1507(null);
                continue;
            }

            openMineHelperWithNick(client, "");
        }
    }

    public static void openMineHelperWithNick(class_310 client, String nick) {
        openMineHelperWithNick(client, nick, "");
    }

    public static void openMineHelperWithNick(class_310 client, String nick, String status) {
        if (client == null) {
            return;
        }

        // Sanitized once for all three branches, so an invalid nick reaches each screen as "".
        String safeNick = sanitizeNick(nick);
        String moderatorNick = AutoMuteManager.getModeratorNick();
        if (moderatorNick.isBlank()) {
            // Every screen change goes through client.execute rather than being set directly.
            client.execute(() -> client.method_1507(new MineHelperModeratorLoginScreen(safeNick, status)));
            return;
        }

        String accessKey = AutoMuteManager.getStoredAccessKey();
        // The panel needs both the unlocked flag and a non-blank stored key; failing either leads
        // to the access-key screen.
        if (AutoMuteManager.isAccessUnlocked() && !accessKey.isBlank()) {
            MineHelperLicenseService.reportPanelOpenAsync(client, accessKey, moderatorNick);
            MineHelperLicenseService.revalidateStoredAccessAsync(client);
            MineHelperLicenseService.revalidateStoredPremiumAsync(client);
            client.execute(() -> client.method_1507(new MineHelperScreen(safeNick, status)));
            return;
        }

        client.execute(() -> client.method_1507(new MineHelperAccessKeyScreen(safeNick, status)));
    }

    /**
     * Tries the insertion text, then two hover-event variants, then three click-event variants.
     * Insertion and hover results are used only when non-blank; a matching click variant returns
     * its result even when blank.
     */
    public static String extractNickFromStyle(class_310 client, class_2583 style) {
        if (style == null) {
            return "";
        }

        String fromInsertion = extractNickFromText(client, style.method_10955());
        if (!fromInsertion.isBlank()) {
            return fromInsertion;
        }

        class_2568 hoverEvent = style.method_10969();
        if (hoverEvent instanceof class_2568.class_10611 showEntity) {
            // A missing name maps to "", so the search moves on to the next hover variant.
            String fromEntity = showEntity.comp_3508().field_24353
                .map(class_2561::getString)
                .map(name -> extractNickFromText(client, name))
                .orElse("");
            if (!fromEntity.isBlank()) {
                return fromEntity;
            }
        }

        if (hoverEvent instanceof class_2568.class_10613 showText) {
            String fromHoverText = extractNickFromText(client, showText.comp_3510().getString());
            if (!fromHoverText.isBlank()) {
                return fromHoverText;
            }
        }

        class_2558 clickEvent = style.method_10970();
        if (clickEvent == null) {
            return "";
        }

        if (clickEvent instanceof class_2558.class_10610 suggestCommand) {
            return extractNickFromClickValue(client, suggestCommand.comp_3507());
        }
        if (clickEvent instanceof class_2558.class_10609 runCommand) {
            return extractNickFromClickValue(client, runCommand.comp_3506());
        }
        if (clickEvent instanceof class_2558.class_10606 clipboard) {
            return extractNickFromClickValue(client, clipboard.comp_3503());
        }

        return "";
    }

    public static String extractNickFromChatAt(class_310 client, double mouseX, double mouseY) {
        if (client == null || client.field_1705 == null) {
            return "";
        }

        class_338 chatHud = client.field_1705.method_1743();
        ChatHudAccessor accessor = (ChatHudAccessor) chatHud;

        double chatScale = accessor.minehelper$invokeGetChatScale();
        // A non-positive scale would make the divisions below meaningless.
        if (chatScale <= 0.0D) {
            return "";
        }

        // Convert screen coordinates into chat-local, unscaled coordinates (origin at the bottom-left of the chat)
        int chatLineX = class_3532.method_15375((float) ((mouseX - 4.0D) / chatScale));
        int scaledHeight = client.method_22683().method_4502();
        int chatLineY = class_3532.method_15375((float) ((scaledHeight - mouseY - 40.0D) / chatScale));
        if (chatLineX < 0 || chatLineY < 0) {
            return "";
        }

        // The width is divided by the scale so it is in the same unscaled units as chatLineX.
        int chatWidth = class_3532.method_15386((float) accessor.minehelper$invokeGetWidth() / (float) chatScale);
        if (chatLineX > chatWidth) {
            return "";
        }

        List<class_303.class_7590> visibleMessages = accessor.minehelper$getVisibleMessages();
        int scrolledLines = accessor.minehelper$getScrolledLines();
        // Limited both by method_1813 and by the messages left after scrolling, e.g. 100 messages
        // with 95 scrolled leave at most 5.
        int visibleLineCount = Math.min(chatHud.method_1813(), visibleMessages.size() - scrolledLines);
        int lineHeight = accessor.minehelper$invokeGetLineHeight();
        // A zero line height would divide by zero below; points above the drawn lines are
        // rejected.
        if (lineHeight <= 0 || chatLineY >= visibleLineCount * lineHeight) {
            return "";
        }

        int lineIndex = chatLineY / lineHeight + scrolledLines;
        // Guards the list access when the computed index falls outside the stored messages.
        if (lineIndex < 0 || lineIndex >= visibleMessages.size()) {
            return "";
        }

        class_5481 orderedText = visibleMessages.get(lineIndex).comp_896();
        String plainLine = orderedTextToPlain(orderedText);
        return extractNickFromText(client, plainLine);
    }

    public static String extractNickFromRawText(class_310 client, String raw) {
        return extractNickFromText(client, raw);
    }

    /**
     * For a command only the second word is examined, so "/msg Steve hi" yields Steve and "/spawn"
     * yields ""; any other text is examined whole.
     */
    private static String extractNickFromClickValue(class_310 client, String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.startsWith("/")) {
            String[] parts = trimmed.split("\\s+");
            if (parts.length >= 2) {
                return extractNickFromText(client, parts[1]);
            }
            return "";
        }

        return extractNickFromText(client, trimmed);
    }

    /**
     * The whole string is tried first when it sanitizes to an online nick, e.g. "<Steve>" gives
     * Steve. Otherwise the token passes run in order. For "[Mod] Alex_7: hello" with nobody
     * online, the tokens are "", Mod, Alex_7 and hello, and Alex_7 wins the second pass through
     * its underscore.
     */
    private static String extractNickFromText(class_310 client, String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }

        String direct = sanitizeNick(raw);
        if (!direct.isBlank() && isOnlineNick(client, direct)) {
            return direct;
        }

        // Prefer online players, then nick-like tokens (with '_' or digits), then any valid token
        String[] tokens = raw.split("[^A-Za-z0-9_]+");
        for (String token : tokens) {
            String nick = sanitizeNick(token);
            if (!nick.isBlank() && isOnlineNick(client, nick)) {
                return nick;
            }
        }

        for (String token : tokens) {
            String nick = sanitizeNick(token);
            if (!nick.isBlank() && (nick.contains("_") || nick.matches(".*\\d.*"))) {
                return nick;
            }
        }

        for (String token : tokens) {
            String nick = sanitizeNick(token);
            if (!nick.isBlank()) {
                return nick;
            }
        }

        return "";
    }

    /**
     * Appends every code point in visiting order and ignores styles; returning true keeps the
     * visit going.
     */
    private static String orderedTextToPlain(class_5481 text) {
        StringBuilder result = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            result.appendCodePoint(codePoint);
            return true;
        });
        return result.toString();
    }

    /**
     * Without a client or network handler, every valid nick counts as online, so the online pass
     * in extractNickFromText takes the first valid token.
     */
    private static boolean isOnlineNick(class_310 client, String nick) {
        if (nick == null || nick.isBlank()) {
            return false;
        }
        if (client == null) {
            return true;
        }

        class_634 networkHandler = client.method_1562();
        if (networkHandler == null) {
            return true;
        }

        // A nick counts as online when method_73471 returns non-null for it.
        return networkHandler.method_73471(nick) != null;
    }

    /**
     * Strips non-nick characters only at the ends, so "(Steve)." becomes Steve. Inner punctuation
     * or more than 16 characters gives "", e.g. "a.b".
     */
    private static String sanitizeNick(String raw) {
        if (raw == null) {
            return "";
        }

        String nick = raw.trim();
        nick = nick.replaceAll("^[^A-Za-z0-9_]+", "");
        nick = nick.replaceAll("[^A-Za-z0-9_]+$", "");

        if (!NICK_PATTERN.matcher(nick).matches()) {
            return "";
        }

        return nick;
    }
}
