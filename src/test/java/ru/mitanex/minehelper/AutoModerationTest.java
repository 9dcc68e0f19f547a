/*
 * Feeds chat and game lines to auto-moderation in one shared game started with Premium and Auto
 * on, then checks the queued alerts: rule, label, trigger word, command with appeal suffix, and
 * screenshot evidence path. The cases cover suppressed repeats, each detection branch (insults,
 * relatives, caps, flood), ordinary words that hold a stem, learned words, line formats, and the
 * 200-alert cap. Alerts persist across cases; most cases go through detect, which dismisses the
 * alert it finds so that a later line from the same nick is judged alone.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-moderation behind the gate: the test marks access and Premium itself and turns Auto on. */
class AutoModerationTest {
    @TempDir
    static Path gameDir;
    static Main game;

    @BeforeAll
    static void startBehindTheGate() throws Exception {
        game = BehindTheGate.start(gameDir, true);
        assertTrue(AutoMuteManager.isEnabled());
    }

    @AfterAll
    static void letSavesFinish() {
        // Gives background saves 100 ms before the temporary directory is removed.
        game.run("wait 100");
    }

    @Test
    void chatQueuesAlertsWithCommandAppealAndEvidenceShownOnTheHud() throws Exception {
        game.run("chat Steve_1 твоя мама плохая");
        AutoMuteManager.AutoMuteAlert alert = alertFor("Steve_1");
        assertEquals(List.of("2.5", "ОСК/РОДНЫЕ", "мама", "твоя мама плохая", "/mute Steve_1 3h 2.5"),
                List.of(alert.ruleId(), alert.reasonLabel(), alert.triggerText(), alert.message(), alert.command()));
        assertEquals("/mute Steve_1 3h 2.5   Обжаловать мут https://appeals.example/r/admin", alert.packet());
        // Evidence is named auto_<rule>_<nick>_ followed by a timestamp of digits, underscores and
        // dashes.
        assertTrue(alert.evidencePath().matches("screenshots/minehelper/auto_2\\.5_Steve_1_[0-9_-]+\\.png"), alert.evidencePath());

        // None of the following adds an alert: the same line from the same nick, sent again at
        // once or after 500 ms; a harmless line; the mod's own notice; and a moderator's echoed
        // mute command.
        int pending = AutoMuteManager.getPendingCount();
        game.run("chat Steve_1 твоя мама плохая");
        Thread.sleep(500);
        game.run("chat Steve_1 твоя мама плохая");
        game.run("chat Kim_4 привет всем");
        game.run("game MineHelper: скрин сохранен, ты дебил");
        game.run("game [Moder] Moder » /mute Alex_2 1h 2.2 ты дебил");
        assertEquals(pending, AutoMuteManager.getPendingCount());

        // The screenshot is written after the alert is queued, so the file check waits first.
        game.run("wait 200");
        assertTrue(Files.exists(gameDir.resolve(alert.evidencePath())));
        String hud = game.run("screen");
        assertTrue(hud.contains("MineHelper Auto • ON") && hud.contains("Подозрений: " + pending)
                && hud.contains("Steve_1 • 2.5 • ОСК/РОДНЫЕ • мама"), hud);
    }

    @Test
    void eachDetectionBranchFindsItsTrigger() throws Exception {
        assertEquals("2.2:дебил", detect("Ins_1", "ты дебил"));
        // A Latin e in the word is normalized, so the Cyrillic stem still matches.
        assertEquals("2.2:дебил", detect("Ins_2", "ты дeбил"));
        assertEquals("2.5:мама", detect("Rel_1", "твоя m@ма"));
        assertEquals("2.5:мам", detect("Rel_2", "твою мамку"));
        // Letters separated by spaces are joined before matching.
        assertEquals("2.2:твар", detect("Ins_6", "ты т в а р ь"));
        assertEquals("2.2:сука", detect("Ins_3", "сука ты"));
        assertEquals("2.2:нах", detect("Ins_4", "иди ты нах"));
        // The same swear word not aimed at anyone raises nothing.
        assertEquals("none", detect("Ins_5", "сука, опять лаги"));
        assertEquals("2.1:ПРИВЕТ", detect("Caps_1", "ПРИВЕТ"));
        assertEquals("2.1:ВСЕМ", detect("Caps_2", "Привет ВСЕМ ребята"));
        // A short caps word such as ОК, or a word with only its first letter capitalized, is not
        // caps.
        assertEquals("none", detect("Caps_3", "ОК ну"));
        assertEquals("none", detect("Caps_4", "Привет Всем"));

        // Two near-identical lines (one differs only by a trailing !) raise nothing; the third
        // one, 850 ms later, raises 2.1 with the whole line as its trigger.
        assertEquals("none", detect("Flood_1", "кто идёт на арену"));
        assertEquals("none", detect("Flood_1", "кто идёт на арену!"));
        Thread.sleep(850);
        assertEquals("2.1:кто идёт на арену", detect("Flood_1", "кто идёт на арену"));
        // Flood_2 sends only two lines, so the third-line threshold is never reached.
        assertEquals("none", detect("Flood_2", "да да"));
        Thread.sleep(850);
        assertEquals("none", detect("Flood_2", "да да"));
    }

    @Test
    void ordinaryWordsHoldingAWordOrStemRaiseNothing() {
        // Stems inside longer words, such as лох in плохо or мать in понимать, do not match.
        assertEquals("none", detect("Ok_1", "ты плохо играешь"));
        assertEquals("none", detect("Ok_2", "дома мало места"));
        assertEquals("none", detect("Ok_3", "надо понимать"));
    }

    @Test
    void learnedWordsComeFromThePunishedLineAndCountOnlyFromAScoreOfThree() {
        assertEquals("none", detect("Lea_1", "привет всем как дела"));
        assertEquals("none", detect("Lea_1", "твоя бабушка старая"));
        // A 2.5 mute of Lea_1 teaches the words of Lea_1's latest line only, not its earlier one.
        AutoMuteManager.onOutgoingCommand(game.client(), "mute Lea_1 3h 2.5");
        // Two learned words fall short; the next line holds three and alerts 2.5 with an empty
        // trigger.
        assertEquals("none", detect("Lea_2", "твоя бабушка"));
        assertEquals("2.5:", detect("Lea_3", "ну твоя бабушка старая"));
        assertEquals("none", detect("Lea_4", "привет всем как дела"));
    }

    @Test
    void lineParsersFindNickAndMessage() {
        // Sets the player name Alex, which the ➜ line below uses as its nick.
        game.run("player Alex");
        AutoMuteManager.onGameMessage(game.client(), "<Par_1> ты дебил");
        assertEquals("ты дебил", alertFor("Par_1").message());
        AutoMuteManager.onGameMessage(game.client(), "[VIP] Par_2 » ты лох");
        assertEquals("ты лох", alertFor("Par_2").message());
        AutoMuteManager.onGameMessage(game.client(), "[Mod] Alex ➜ ты мудак");
        assertEquals("ты мудак", alertFor("Alex").message());
        AutoMuteManager.onGameMessage(game.client(), "Par_3: ты чмо");
        assertEquals("ты чмо", alertFor("Par_3").message());
        AutoMuteManager.onChatMessage(game.client(), null, "[Гость] Par_4 → твоя мама");
        assertEquals("2.5", alertFor("Par_4").ruleId());
        // A server notice without a nick separator gives no alert, not even for its first word.
        AutoMuteManager.onGameMessage(game.client(), "Сервер перезапустится через 5 минут");
        assertNull(alertFor("Сервер"));
    }

    @Test
    void queueKeepsTheNewest200Alerts() {
        for (int i = 0; i < 205; i++) {
            AutoMuteManager.onGameMessage(game.client(), "<Cap_" + i + "> ты дебил");
        }
        List<AutoMuteManager.AutoMuteAlert> alerts = AutoMuteManager.getAlertsSnapshot();
        // 205 alerts keep only the newest 200, newest first, and the HUD snapshot is limited to
        // the size asked for.
        assertEquals(200, alerts.size());
        assertEquals("Cap_204", alerts.get(0).nick());
        assertEquals(5, AutoMuteManager.getHudSnapshot(5).topAlerts().size());
    }

    /**
     * Returns "rule:trigger" or "none", and dismisses the alert it found by its index in the
     * snapshot.
     */
    private static String detect(String nick, String message) {
        game.run("chat " + nick + " " + message);
        AutoMuteManager.AutoMuteAlert alert = alertFor(nick);
        if (alert == null) {
            return "none";
        }
        AutoMuteManager.dismissAlertAt(AutoMuteManager.getAlertsSnapshot().indexOf(alert));
        return alert.ruleId() + ":" + alert.triggerText();
    }

    private static AutoMuteManager.AutoMuteAlert alertFor(String nick) {
        return AutoMuteManager.getAlertsSnapshot().stream().filter(alert -> alert.nick().equals(nick)).findFirst().orElse(null);
    }
}
