/*
 * Starts the game and checks that the mod's entry points are wired up. The open-panel binding is
 * registered on right Alt and opens the entry screen. Chat and game lines produce alerts once
 * access, Premium and Auto are on, and the Fabric command-send event records punishments. A second
 * case checks the rules loaded from the mod's resources: their count, order, command types and
 * durations.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_304;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class LoadingTest {
    @TempDir
    Path gameDir;

    @Test
    void modLoadsFromFabricModJsonAndItsCallbacksAct() throws Exception {
        Main game = Main.start(gameDir, "Moder");

        // The binding is found by its translation key and its GLFW right Alt code.
        assertTrue(class_304.registered().stream().anyMatch(binding ->
                binding.method_1431().equals("key.minehelper.open") && binding.getCode() == GLFW.GLFW_KEY_RIGHT_ALT));
        // End-of-tick callback drains the key press.
        assertTrue(game.run("key ralt").contains("[screen] MineHelper • Вход"));
        game.run("key esc");

        AutoMuteManager.markAccessActivated("TEST-KEY");
        AutoMuteManager.markPremiumActivated("TEST-KEY");
        // toggle returns the new state, so true means Auto is now on.
        assertTrue(AutoMuteManager.toggle());
        game.run("chat Steve_1 твоя мама");
        game.run("game [VIP] Alex_2 » ты дебил");
        // Alerts are listed newest first, so the game line's 2.2 comes before the chat line's 2.5.
        assertEquals(List.of("2.2", "2.5"), AutoMuteManager.getAlertsSnapshot().stream().map(AutoMuteManager.AutoMuteAlert::ruleId).toList());
        Thread.sleep(200);
        assertTrue(game.run("screen").contains("MineHelper Auto • ON"));

        // Invoking the event directly stands for a sent command; the history stores it with a
        // leading slash.
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage("mute Bob_3 1h 2.2");
        assertEquals("/mute Bob_3 1h 2.2", MineHelperPunishHistory.getSnapshot(game.client()).get(0).command());
    }

    @Test
    void rulesComeFromTheModContainerSortedWithTheirCommands() {
        List<RuleEntry> rules = RulesRepository.getRules();

        List<String> ids = rules.stream().map(RuleEntry::id).toList();
        assertEquals(18, ids.size());
        // Ids sort numerically by part, so 1.10 comes after 1.5, not after 1.1.
        assertEquals(List.of("1.1", "1.2", "1.3", "1.4", "1.5", "1.10", "2.1"), ids.subList(0, 7));
        for (String mute : List.of("2.1", "2.2", "2.5")) {
            assertEquals("mute", rule(rules, mute).commandType());
        }
        RuleEntry bugs = rule(rules, "1.2");
        assertEquals("ban", bugs.commandType());
        assertEquals("30d", bugs.defaultDuration());
        // Rule 1.2 offers a permanent ban besides its 30d default; rule 1.10 cannot be punished,
        // and rule 3.4 has a single option.
        assertEquals(List.of("30d", "perm"), bugs.effectiveDurationOptions());
        assertEquals("Игровой процесс", bugs.categoryTitle());
        assertFalse(rule(rules, "1.10").punishable());
        assertEquals(List.of("2h"), rule(rules, "3.4").effectiveDurationOptions());
    }

    private static RuleEntry rule(List<RuleEntry> rules, String id) {
        return rules.stream().filter(rule -> rule.id().equals(id)).findFirst().orElseThrow();
    }
}
