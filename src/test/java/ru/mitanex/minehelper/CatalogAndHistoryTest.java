/*
 * Exercises the rule catalog and punishment history screens and the history store. The game
 * directory is a run folder under the temporary root, and a history file is pre-written in the
 * root's config folder. Each case starts with an empty history and a freshly opened panel. The
 * cases cover paging 18 rules and 18 entries, clearing both history files, dropping repeated
 * entries, the 400-entry cap and its saved JSON, and recording outgoing punishment commands typed
 * in chat or passed directly, including the commands that are ignored.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogAndHistoryTest {
    @TempDir
    static Path gameDir;
    static Main game;

    @BeforeAll
    static void startBehindTheGate() throws Exception {
        // A history file in the config folder above the game directory is merged in on load.
        Files.createDirectories(gameDir.resolve("config"));
        // createdAtMs is an epoch millisecond timestamp for the one old entry.
        Files.writeString(gameDir.resolve("config/minehelper_punish_history.json"),
                "[{\"createdAtMs\":1700000000000,\"nick\":\"Old_1\",\"ruleId\":\"2.2\",\"command\":\"/mute Old_1 1h 2.2\"}]");
        // The game's own config folder is run/config, one level below the pre-written file;
        // passing false leaves Auto off.
        game = BehindTheGate.start(gameDir.resolve("run"), false);
    }

    @AfterAll
    static void letSavesFinish() {
        game.run("wait 100");
    }

    @BeforeEach
    void openPanelWithEmptyHistory() {
        // Clearing empties the history both in memory and in the files on disk, as the clearing
        // case shows.
        MineHelperPunishHistory.clearHistory(game.client());
        game.client().method_1507(new MineHelperScreen());
    }

    @Test
    void catalogPagesReloadsAndGoesBack() {
        assertTrue(game.run("click Все правила").contains("[screen] Все правила"));
        String first = game.run("screen");
        // 18 rules make two pages, and the back arrow is inactive on the first one.
        assertTrue(first.contains("Всего правил: 18") && first.contains("Страница: 1/2") && first.contains("[<] (inactive)"), first);
        game.run("click >");
        String second = game.run("screen");
        // The second page holds the later ids, such as 4.2, and none from the first page.
        assertTrue(second.contains("Страница: 2/2") && second.contains("4.2 • 🏷 Ники и скины") && !second.contains("1.1 •"), second);
        game.run("click Обновить");
        // Reloading keeps the current page.
        assertTrue(game.run("screen").contains("Страница: 2/2"));
        assertTrue(game.run("click Назад").contains("[screen] MineHelper\n"));
    }

    @Test
    void historyShowsNewestFirstPagesClearsAndGoesBack() throws Exception {
        for (int i = 1; i <= 18; i++) {
            MineHelperPunishHistory.recordPunishment(game.client(), "Nick_" + i, "2.1", "Капс", "/mute Nick_" + i + " 30m 2.1", "manual");
        }
        assertTrue(game.run("click Последние").contains("[screen] Последние наказания"));
        String first = game.run("screen");
        assertTrue(first.contains("Записей: 18") && first.contains("Страница: 1/2") && first.contains("[Очистить]"), first);
        // Entries are shown newest first, so Nick_18 precedes Nick_17 and the oldest, Nick_1,
        // falls to page 2.
        assertTrue(first.indexOf("• Nick_18 •") < first.indexOf("• Nick_17 •") && !first.contains("• Nick_1 •"), first);
        game.run("click >");
        assertTrue(game.run("screen").contains("• Nick_1 • 2.1"));
        game.run("click Обновить");
        assertTrue(game.run("screen").contains("История обновлена"));

        game.run("click Очистить");
        String cleared = game.run("screen");
        assertTrue(cleared.contains("История очищена") && cleared.contains("История пока пустая") && cleared.contains("[Очистить] (inactive)"), cleared);
        game.run("wait 100");
        // Clearing writes an empty array to both the run folder's file and the one above it.
        assertEquals("[]", Files.readString(gameDir.resolve("run/config/minehelper_punish_history.json")));
        assertEquals("[]", Files.readString(gameDir.resolve("config/minehelper_punish_history.json")));
        assertTrue(game.run("click Назад").contains("[screen] MineHelper\n"));
    }

    @Test
    void historyDropsRepeatsWithinTheWindowAndKeepsTheNewest400() throws Exception {
        // Three records for the same nick and rule in quick succession, differing in letter case,
        // source or duration, leave only two entries.
        MineHelperPunishHistory.recordPunishment(game.client(), "Steve_1", "2.2", "a", "/mute Steve_1 1h 2.2", "manual");
        MineHelperPunishHistory.recordPunishment(game.client(), "STEVE_1", "2.2", "b", "/MUTE Steve_1 1h 2.2", "auto");
        MineHelperPunishHistory.recordPunishment(game.client(), "Steve_1", "2.2", "a", "/mute Steve_1 2h 2.2", "manual");
        assertEquals(2, MineHelperPunishHistory.getSnapshot(game.client()).size());

        // 400 more entries push the Steve_1 records out, leaving the newest 400 with Nick_399
        // first, both in memory and in the saved JSON.
        for (int i = 0; i < 400; i++) {
            MineHelperPunishHistory.recordPunishment(game.client(), "Nick_" + i, "2.1", "", "/mute Nick_" + i + " 30m 2.1", "manual");
        }
        List<MineHelperPunishHistory.PunishEntry> entries = MineHelperPunishHistory.getSnapshot(game.client());
        assertEquals(400, entries.size());
        assertEquals("Nick_399", entries.get(0).nick());
        assertEquals("Nick_0", entries.get(399).nick());
        game.run("wait 100");
        MineHelperPunishHistory.PunishEntry[] saved = new Gson().fromJson(
                Files.readString(gameDir.resolve("run/config/minehelper_punish_history.json")), MineHelperPunishHistory.PunishEntry[].class);
        assertEquals(List.of(400, "Nick_399"), List.of(saved.length, saved[0].nick()));
    }

    @Test
    void outgoingPunishmentCommandsAreRecordedAndTaught() throws Exception {
        // toggle flips Auto, so it is called only when Auto is off.
        AutoMuteManager.markPremiumActivated("TEST-KEY");
        if (!AutoMuteManager.isEnabled()) {
            AutoMuteManager.toggle();
        }
        // The command is typed through the chat screen after an alert for Steve_1; it is recorded
        // as manual and teaches дебил under rule 2.2.
        game.run("chat Steve_1 ты дебил");
        game.run("key esc");
        game.run("key t");
        game.run("type /mute Steve_1 1h 2.2");
        game.run("enter");
        game.run("wait 100");

        MineHelperPunishHistory.PunishEntry entry = MineHelperPunishHistory.getSnapshot(game.client()).get(0);
        assertEquals(List.of("Steve_1", "2.2", "manual", "/mute Steve_1 1h 2.2"), List.of(entry.nick(), entry.ruleId(), entry.source(), entry.command()));
        assertTrue(Files.readString(gameDir.resolve("run/config/minehelper_punish_history.json")).contains("/mute Steve_1 1h 2.2"));
        String learning = Files.readString(gameDir.resolve("run/config/minehelper_auto_learning.json"));
        assertTrue(learning.contains("\"2.2\"") && learning.contains("\"дебил\": 1"), learning);

        int recorded = MineHelperPunishHistory.getSnapshot(game.client()).size();
        // A mute without a rule, a kick, and a bare ban are not recorded.
        AutoMuteManager.onOutgoingCommand(game.client(), "mute Kim_4 1h");
        AutoMuteManager.onOutgoingCommand(game.client(), "kick Kim_4 2.2");
        AutoMuteManager.onOutgoingCommand(game.client(), "ban");
        assertEquals(recorded, MineHelperPunishHistory.getSnapshot(game.client()).size());
        // An upper-case tempban with a leading slash and trailing reason text is recorded with its
        // nick and rule, and the command is kept as given.
        AutoMuteManager.onOutgoingCommand(game.client(), "/TEMPBAN Kim_4 3d 1.2 читы");
        entry = MineHelperPunishHistory.getSnapshot(game.client()).get(0);
        assertEquals(List.of("Kim_4", "1.2", "/TEMPBAN Kim_4 3d 1.2 читы"), List.of(entry.nick(), entry.ruleId(), entry.command()));
    }
}
