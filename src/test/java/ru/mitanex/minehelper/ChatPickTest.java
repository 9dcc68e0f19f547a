package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_408;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Right click in the open chat, through the woven ChatScreen and ChatHud. */
class ChatPickTest {
    @TempDir
    Path gameDir;

    @Test
    void rightClickOnAChatLineOpensMineHelperWithThatNick() throws Exception {
        Main game = Main.start(gameDir, "Moder");
        game.run("player Steve_1");
        game.run("key t");
        game.run("chat Steve_1 привет");
        game.run("game [Admin] Alex_2 » hello");

        // A left click on the name, or a right click on empty chat, is left to the chat screen.
        class_408 chat = (class_408) game.client().field_1755;
        // A left click is handled by the chat itself, which puts the tell command into the input.
        assertTrue(chat.method_25402(new class_11909(12, 486, new class_11910(0, 0)), false));
        assertEquals("/tell Steve_1 ", chat.getChatText());
        // A right click above the chat or on empty chat keeps the chat open and saves no
        // screenshot.
        game.run("rclick 12 200");
        game.run("rclick 700 495");
        assertTrue(game.client().field_1755 == chat);
        assertEquals(List.of(), screenshots());

        // Without access the pick opens the login screen; the screenshot is saved after the wait.
        String styled = game.run("rclick 12 486");
        assertTrue(styled.contains("[screen] MineHelper • Вход"), styled);
        String saved = game.run("wait 200");
        assertTrue(saved.matches("(?s)\\[chat\\] MineHelper: скрин сохранен -> screenshots/minehelper/minehelper_Steve_1_[0-9_-]+\\.png\n"), saved);
        assertEquals(1, screenshots().size());

        // With a moderator nick and access set, the next pick opens the main panel.
        AutoMuteManager.setModeratorNick("Moder_1");
        AutoMuteManager.markAccessActivated("TEST-KEY");
        game.run("key esc");
        game.run("key t");
        // The notice took three lines: the game line is now the fourth from the bottom.
        assertTrue(game.run("rclick 40 468").contains("[screen] MineHelper\n"));
        String panel = game.run("screen");
        // The nick comes from the raw line "[Admin] Alex_2 » hello".
        assertTrue(panel.contains("{Alex_2}") && panel.matches("(?s).*Ник из чата: Alex_2 • Скрин: screenshots/minehelper/minehelper_Alex_2_[0-9_-]+\\.png.*"), panel);
        game.run("wait 100");
    }

    private List<String> screenshots() {
        String[] names = new File(gameDir.toFile(), "screenshots/minehelper").list();
        return names == null ? List.of() : Arrays.asList(names);
    }
}
