/*
 * Checks that with AI mode on, a relatives insult (2.5) is queued at once, while the two caps
 * lines are held until the AI answers. After the wait, one caps line is confirmed with its
 * heuristic rule, label and trigger, and the other gets no alert.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiReviewTest {
    @TempDir
    Path gameDir;

    @Test
    void doubtfulViolationsGoToTheAiWhoseVerdictQueuesOrDropsThem() throws Exception {
        Main game = BehindTheGate.start(gameDir, true);
        // toggleAiMode returns the new state, so true means the mode is now on.
        assertTrue(AutoMuteManager.toggleAiMode());

        game.run("chat Ai_3 твоя мама");
        assertEquals("2.5", alertFor("Ai_3").ruleId());
        game.run("chat Ai_1 ПРИВЕТ всем");
        game.run("chat Ai_2 Привет ВСЕМ ребята");
        // The held caps lines are reviewed in the background; the wait lets the verdicts arrive.
        game.run("wait 100");

        AutoMuteManager.AutoMuteAlert confirmed = alertFor("Ai_1");
        assertEquals(List.of("2.1", "КАПС", "ПРИВЕТ"), List.of(confirmed.ruleId(), confirmed.reasonLabel(), confirmed.triggerText()));
        assertNull(alertFor("Ai_2"));
    }

    private static AutoMuteManager.AutoMuteAlert alertFor(String nick) {
        return AutoMuteManager.getAlertsSnapshot().stream().filter(alert -> alert.nick().equals(nick)).findFirst().orElse(null);
    }
}
