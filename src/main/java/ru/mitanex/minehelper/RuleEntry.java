/*
 * Holds one rule together with its category and its punishment-command data, and can turn it into
 * a chat command string. The compact constructor gives both list fields non-null unmodifiable
 * copies, so the methods call isEmpty on them without null checks. punishable gates
 * generateCommand, and shortPunishment gives the text the catalog shows.
 */
package ru.mitanex.minehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record RuleEntry(
        String id,
        String categoryId,
        String categoryTitle,
        String categoryEmoji,
        String text,
        String punishment,
        List<String> keywords,
        String commandType,
        String defaultDuration,
        List<String> durationOptions,
        String reason
) {
    public RuleEntry {
        // A null list becomes empty. Otherwise the list is copied first, so later changes to the
        // caller's list do not show through.
        keywords = keywords == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(keywords));
        durationOptions = durationOptions == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(durationOptions));
    }

    public boolean punishable() {
        return commandType != null && !commandType.isBlank();
    }

    public List<String> effectiveDurationOptions() {
        // Explicit options come first. If there are none, a non-blank defaultDuration becomes the
        // only option; otherwise the result is empty.
        if (!durationOptions.isEmpty()) {
            return durationOptions;
        }

        if (defaultDuration != null && !defaultDuration.isBlank()) {
            return List.of(defaultDuration);
        }

        return List.of();
    }

    public String shortPunishment() {
        // Null, blank or the dash placeholder all fall back to "Не указано".
        if (punishment == null || punishment.isBlank() || "—".equals(punishment)) {
            return "Не указано";
        }

        return punishment;
    }

    public String generateCommand(String nick, String durationOverride) {
        if (!punishable()) {
            return "";
        }

        if (nick == null || nick.isBlank()) {
            return "";
        }

        // A blank override counts as no override and falls back to defaultDuration. Any result
        // that stays blank makes the method return an empty string.
        String selectedDuration = (durationOverride == null || durationOverride.isBlank())
                ? defaultDuration
                : durationOverride;

        if (selectedDuration == null || selectedDuration.isBlank()) {
            return "";
        }

        String normalizedType = commandType.trim().toLowerCase();

        // With commandType " Mute ", nick "Steve" and id "2.3": duration "1h" gives "/mute Steve
        // 1h 2.3", while "perm" in any case leaves the duration out and gives "/mute Steve 2.3".
        if ("perm".equalsIgnoreCase(selectedDuration)) {
            return "/" + normalizedType + " " + nick + " " + id;
        }

        return "/" + normalizedType + " " + nick + " " + selectedDuration + " " + id;
    }
}
