/*
 * Drives the panel's alert queue. Six insults fill it, then a numbered row applies its command, X
 * dismisses one alert, and a named button punishes another. With auto-punish turned on, a new
 * insult is muted straight from chat. Each command is checked against what the network handler
 * received, the history records the auto source, and the learning file counts the trigger words of
 * punished lines.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlertActionsTest {
    @TempDir
    Path gameDir;

    @Test
    void alertsAreAppliedDismissedAndAutoPunished() throws Exception {
        Main game = BehindTheGate.start(gameDir, true);
        // Opens the panel screen on the client.
        game.client().method_1507(new MineHelperScreen());
        for (String line : List.of("Ann_1 твоя мама", "Bob_2 ты дебил", "Cid_3 ты лох", "Dan_4 ты чмо", "Eve_5 ты мудак", "Fay_6 ты даун")) {
            game.run("chat " + line);
        }
        Thread.sleep(200);
        // The panel refreshes its alert rows after drawing them, at most every 140 ms: the next frame shows them.
        game.run("tick 1");
        String hud = game.run("screen");
        // The newest alert, Fay_6, heads the panel, and the count of rows that are not shown
        // appears after the shown ones.
        assertTrue(hud.contains("Подозрений: 6") && hud.contains("Fay_6 • 2.2 • ОСКОРБЛЕНИЕ • даун") && hud.contains("+2 ещё в очереди"), hud);
        assertTrue(hud.contains("[1) Fay_6 • 2.2 • ОСКОРБЛЕНИЕ • даун • ты даун]") && hud.contains("[Наказать Fay_6]"), hud);

        // Row 2) is Eve_5, the alert below the newest; its mute is sent with the appeal suffix.
        game.run("click 2)");
        String eveMute = "/mute Eve_5 1h 2.2   Обжаловать мут https://appeals.example/r/admin";
        assertEquals(List.of(eveMute), game.networkHandler().receivedCommands());
        MineHelperPunishHistory.PunishEntry entry = MineHelperPunishHistory.getSnapshot(game.client()).get(0);
        assertEquals(List.of("Eve_5", "2.2", "auto", eveMute), List.of(entry.nick(), entry.ruleId(), entry.source(), entry.command()));
        assertTrue(game.run("screen").contains("Авто-наказание отправлено: Eve_5 (2.2)"));

        // Waits past the 140 ms refresh so that the rows drawn next no longer hold Eve_5.
        Thread.sleep(150);
        game.run("tick 1");
        // X dismisses the top alert, Fay_6, without sending a command.
        game.run("click X");
        assertTrue(game.run("screen").contains("Подозрение снято"));
        game.run("click Наказать Dan_4");
        assertEquals("/mute Dan_4 1h 2.2   Обжаловать мут https://appeals.example/r/admin", game.networkHandler().receivedCommands().get(1));
        // After Fay_6, Eve_5 and Dan_4 have left the queue, the rest remain newest first.
        assertEquals(List.of("Cid_3", "Bob_2", "Ann_1"), AutoMuteManager.getAlertsSnapshot().stream().map(AutoMuteManager.AutoMuteAlert::nick).toList());

        AutoMuteManager.toggleAutoPunishEnabled();
        game.run("chat Gus_7 твой батя");
        // A relatives insult is muted for 3h at once and is not queued, so the pending count stays
        // at 3.
        assertEquals("/mute Gus_7 3h 2.5   Обжаловать мут https://appeals.example/r/admin", game.networkHandler().receivedCommands().get(2));
        assertEquals(3, AutoMuteManager.getPendingCount());

        game.run("wait 100");
        String learning = Files.readString(gameDir.resolve("config/minehelper_auto_learning.json"));
        // Each word is counted once: мудак from Eve_5's punished line and батя from the auto mute.
        assertTrue(learning.contains("\"мудак\": 1") && learning.contains("\"батя\": 1"), learning);
    }
}
