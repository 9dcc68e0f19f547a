/*
 * Checks the three ways the client takes a nick from chat: from a text style's insertion, hover
 * and click events tried in order; from raw text, preferring online player names over nick-like
 * tokens; and from a screen position inside the open chat. The shared game adds the player Alex,
 * the name the raw-text case finds first.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatNickTest {
    @TempDir
    static Path gameDir;
    static Main game;
    static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        game = Main.start(gameDir, "Moder");
        client = game.client();
        game.run("player Alex");
    }

    @Test
    void styleSourcesAreTriedInOrder() {
        class_2583 style = class_2583.field_24360;
        class_2568 entity = new class_2568.class_10611(new class_2568.class_5248(UUID.randomUUID(), Optional.of(class_2561.method_43470("Ent_2"))));
        // The insertion is tried first and is used when it looks like a nick.
        assertEquals("Ins_1", MineHelperClient.extractNickFromStyle(client, style.method_10975("Ins_1").method_10949(entity)));
        // An insertion of "[]" is not a nick, so the hover entity's name is used before the click
        // command.
        assertEquals("Ent_2", MineHelperClient.extractNickFromStyle(client, style.method_10975("[]").method_10949(entity)
                .method_10958(new class_2558.class_10610("/msg Sug_3"))));
        // For hover text, the last token is taken from "Игрок Txt_3".
        assertEquals("Txt_3", MineHelperClient.extractNickFromStyle(client, style.method_10949(new class_2568.class_10613(class_2561.method_43470("Игрок Txt_3")))));
        // Click commands give their argument, trimmed; copy text is trimmed too.
        assertEquals("Sug_4", MineHelperClient.extractNickFromStyle(client, style.method_10958(new class_2558.class_10610("/msg Sug_4 "))));
        assertEquals("Run_5", MineHelperClient.extractNickFromStyle(client, style.method_10958(new class_2558.class_10609("/tp Run_5"))));
        assertEquals("Cpy_6", MineHelperClient.extractNickFromStyle(client, style.method_10958(new class_2558.class_10606(" Cpy_6 "))));
        // A command without an argument, or a null style, gives an empty string.
        assertEquals("", MineHelperClient.extractNickFromStyle(client, style.method_10958(new class_2558.class_10609("/spawn"))));
        assertEquals("", MineHelperClient.extractNickFromStyle(client, null));
    }

    @Test
    void textPrefersOnlinePlayersThenNickLikeTokens() {
        // Alex is online, so Alex wins over Bob_2, which comes earlier in the line.
        assertEquals("Alex", MineHelperClient.extractNickFromRawText(client, "[Admin] Bob_2 Alex: привет"));
        assertEquals("Bob_2", MineHelperClient.extractNickFromRawText(client, "[Admin] Bob_2: привет"));
        // With no online name and no underscore-digit token, the bracketed tag is returned.
        assertEquals("Admin", MineHelperClient.extractNickFromRawText(client, "[Admin] Bob: привет"));
        assertEquals("", MineHelperClient.extractNickFromRawText(client, "привет всем"));
    }

    @Test
    void chatPositionCountsOnlyVisibleLinesInsideTheChat() {
        game.run("key t");
        for (int i = 1; i <= 25; i++) {
            game.run("game строка Line_" + i);
        }
        // Bottom line spans y 491..500 (window 540, chat baseline 40 px above its bottom), text from x 4.
        assertEquals("Line_25", MineHelperClient.extractNickFromChatAt(client, 10, 495));
        // Lines are 9 px tall, so y 486 falls on the line above the bottom one.
        assertEquals("Line_24", MineHelperClient.extractNickFromChatAt(client, 10, 486));
        // x = 325 lies right of the chat's text area, and x = 2 lies left of the text start.
        assertEquals("", MineHelperClient.extractNickFromChatAt(client, 4 + 321, 495));
        assertEquals("", MineHelperClient.extractNickFromChatAt(client, 2, 495));
        // Twenty lines fit: y 321 is inside the 20th line from the bottom (Line_6), while y 319 is
        // above the chat.
        assertEquals("Line_6", MineHelperClient.extractNickFromChatAt(client, 10, 500 - 20 * 9 + 1));
        assertEquals("", MineHelperClient.extractNickFromChatAt(client, 10, 500 - 20 * 9 - 1));

        // One wheel step scrolls 7 lines, held at the 5 lines that are hidden.
        game.run("scroll 10 400 1");
        // After the held scroll of 5 lines, the bottom shows Line_20 and the topmost visible line
        // is Line_1.
        assertEquals("Line_20", MineHelperClient.extractNickFromChatAt(client, 10, 495));
        assertEquals("Line_1", MineHelperClient.extractNickFromChatAt(client, 10, 500 - 20 * 9 + 1));
    }
}
