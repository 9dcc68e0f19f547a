/*
 * Checks how RuleEntry builds commands and falls back, on a rule with id 1.2 whose punishment
 * type, default term and term options vary per case.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RuleEntryTest {
    private static RuleEntry rule(String type, String duration, List<String> options) {
        return new RuleEntry("1.2", "game", "Игровой процесс", "🎮", "Баги", "—", List.of(), type, duration, options, "Баги");
    }

    @Test
    void commandUsesTheOverrideOrDefaultAndLeavesPermOut() {
        RuleEntry ban = rule(" BAN ", "30d", List.of("30d", "perm"));
        // ' BAN ' yields /ban, so the type is trimmed and lower-cased; a PERM override drops the
        // term, and a blank nick, no term from override or default, or a null type each give an
        // empty command.
        assertEquals("/ban Steve_1 30d 1.2", ban.generateCommand("Steve_1", null));
        assertEquals("/ban Steve_1 7d 1.2", ban.generateCommand("Steve_1", "7d"));
        assertEquals("/ban Steve_1 1.2", ban.generateCommand("Steve_1", "PERM"));
        assertEquals("", ban.generateCommand(" ", "7d"));
        assertEquals("", rule("ban", null, List.of()).generateCommand("Steve_1", " "));
        assertEquals("", rule(null, "30d", List.of()).generateCommand("Steve_1", "30d"));
    }

    @Test
    void durationOptionsAndPunishmentFallBack() {
        assertEquals(List.of("30d"), rule("ban", "30d", null).effectiveDurationOptions());
        assertEquals(List.of(), rule("ban", "", List.of()).effectiveDurationOptions());
        assertEquals("Не указано", rule("ban", "30d", List.of()).shortPunishment());
    }
}
