/*
 * Keeps a newest-first list of recorded punishments, capped at 400, in memory and in a JSON file
 * in the config folder of the client's run directory. Every public method is synchronized on the
 * class and first calls ensureLoaded. On the first call, ensureLoaded merges the primary file with
 * copies in config folders one and two levels above the run directory, dropping repeats.
 * recordPunishment skips a repeat of the same nick, rule and command within 2.5 s, prepends the
 * entry, trims the oldest and queues a background save of the whole list. clearHistory empties
 * memory, the primary file and every other candidate file that exists.
 */
package ru.mitanex.minehelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MineHelperPunishHistory {
    /**
     * Cap on entries both in memory and on disk. The oldest entries past it are dropped when
     * recording and when loading.
     */
    private static final int MAX_ENTRIES = 400;
    /**
     * Window for skipping repeats. Fingerprints older than twice this are pruned on each accepted
     * record.
     */
    private static final long DEDUP_WINDOW_MS = 2500L;
    private static final Type LIST_TYPE = new TypeToken<List<PunishEntry>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<PunishEntry> entries = new ArrayList<>();
    /**
     * Maps each lowercased "nick|rule|command" fingerprint to the time it was last accepted.
     */
    private static final Map<String, Long> recentFingerprints = new HashMap<>();
    /**
     * Set before any file is read, so a file that fails to parse is not read again on later calls.
     */
    private static boolean loaded = false;
    /**
     * The list most recently handed to a save. A queued save whose snapshot is no longer this one
     * writes nothing.
     */
    private static List<PunishEntry> pendingSave;

    private MineHelperPunishHistory() {
    }

    public static synchronized List<PunishEntry> getSnapshot(class_310 client) {
        ensureLoaded(client);
        return List.copyOf(entries);
    }

    public static synchronized void recordPunishment(class_310 client, String nick, String ruleId, String reason, String command, String source) {
        if (nick == null || nick.isBlank()) {
            return;
        }
        ensureLoaded(client);

        long now = System.currentTimeMillis();
        String normalizedRule = safe(ruleId);
        String normalizedCommand = safe(command);
        // Reason and source are not part of the key, and case is ignored. So "Steve", "r1", "/mute
        // Steve" followed 1 s later by "steve", "R1", "/MUTE steve" gives the same key, and the
        // second call is skipped. The nick is not trimmed here, though it is trimmed in the stored
        // entry.
        String fingerprint = (nick + "|" + normalizedRule + "|" + normalizedCommand).toLowerCase(Locale.ROOT);
        Long prev = recentFingerprints.get(fingerprint);
        if (prev != null && now - prev < DEDUP_WINDOW_MS) {
            return;
        }

        recentFingerprints.put(fingerprint, now);
        // Keeps the map small: any key last accepted more than 5000 ms ago is removed.
        recentFingerprints.entrySet().removeIf(entry -> now - entry.getValue() > DEDUP_WINDOW_MS * 2);

        // Index 0 holds the newest entry. Its timestamp is the time of this call.
        entries.add(0, new PunishEntry(now, nick.trim(), normalizedRule, safe(reason), normalizedCommand, safe(source)));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        saveAsync(client);
    }

    public static synchronized void clearHistory(class_310 client) {
        ensureLoaded(client);
        entries.clear();
        recentFingerprints.clear();
        saveAsync(client);
        // Loading merges every candidate file, so the others are emptied too, or the cleared
        // entries would come back on the next start.
        Path primary = primaryHistoryFile(client);
        for (Path file : historyFileCandidates(client)) {
            if (!file.equals(primary) && Files.exists(file)) {
                try {
                    Files.writeString(file, "[]");
                } catch (IOException e) {
                    MineHelperMod.LOGGER.warn("Failed to clear MineHelper punishment history in {}", file, e);
                }
            }
        }
    }

    private static void ensureLoaded(class_310 client) {
        if (loaded) {
            return;
        }
        loaded = true;

        List<PunishEntry> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (Path file : historyFileCandidates(client)) {
            if (file == null || !Files.exists(file)) {
                continue;
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                List<PunishEntry> loadedData = GSON.fromJson(reader, LIST_TYPE);
                if (loadedData == null || loadedData.isEmpty()) {
                    continue;
                }
                for (PunishEntry entry : loadedData) {
                    // Two entries count as one when their time, trimmed nick and trimmed command
                    // match, so the same record found in several files is kept once. The primary
                    // file is read first, so its copy is the one kept.
                    String key = entry.createdAtMs() + "|" + safe(entry.nick()) + "|" + safe(entry.command());
                    if (seen.add(key)) {
                        merged.add(entry);
                    }
                }
            } catch (Exception e) {
                MineHelperMod.LOGGER.warn("Failed to load MineHelper punishment history from {}", file, e);
            }
        }

        // If no file yields an entry, the in-memory list is left as it was.
        if (merged.isEmpty()) {
            return;
        }
        // Entries from different files interleave, so they are sorted newest first before the cap
        // drops the tail, which holds the oldest.
        merged.sort(Comparator.comparingLong(PunishEntry::createdAtMs).reversed());
        entries.clear();
        entries.addAll(merged);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
    }

    private static void saveAsync(class_310 client) {
        Path file = primaryHistoryFile(client);
        if (file == null) {
            return;
        }
        // Later changes to entries do not alter what this save writes.
        List<PunishEntry> snapshot = List.copyOf(entries);
        pendingSave = snapshot;
        class_156.method_27958().execute(() -> {
            // Saves run one at a time under the class lock, and a save that a newer one has replaced
            // writes nothing, so the file always ends with the newest list.
            synchronized (MineHelperPunishHistory.class) {
                if (pendingSave != snapshot) {
                    return;
                }
                try {
                    Files.createDirectories(file.getParent());
                    // The file is truncated and rewritten whole each time.
                    try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                        GSON.toJson(snapshot, writer);
                    }
                } catch (IOException e) {
                    MineHelperMod.LOGGER.warn("Failed to save MineHelper punishment history", e);
                }
            }
        });
    }

    private static Path primaryHistoryFile(class_310 client) {
        // With a null argument the static method_1551 supplies the instance. A null result here
        // means nothing is saved and there are no candidate files to load or clear.
        class_310 use = client != null ? client : class_310.method_1551();
        if (use == null || use.field_1697 == null) {
            return null;
        }
        return use.field_1697.toPath().resolve("config").resolve("minehelper_punish_history.json");
    }

    private static List<Path> historyFileCandidates(class_310 client) {
        List<Path> out = new ArrayList<>();
        Path primary = primaryHistoryFile(client);
        if (primary != null) {
            out.add(primary);
            // Primary is runDir/config/file, so going up twice from it reaches the run directory.
            Path runDir = primary.getParent() == null ? null : primary.getParent().getParent();
            if (runDir != null) {
                Path parent = runDir.getParent();
                if (parent != null) {
                    Path candidateParentConfig = parent.resolve("config").resolve("minehelper_punish_history.json");
                    if (!out.contains(candidateParentConfig)) {
                        out.add(candidateParentConfig);
                    }
                    Path root = parent.getParent();
                    if (root != null) {
                        Path candidateRootConfig = root.resolve("config").resolve("minehelper_punish_history.json");
                        if (!out.contains(candidateRootConfig)) {
                            out.add(candidateRootConfig);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    @Environment(EnvType.CLIENT)
    public record PunishEntry(
            long createdAtMs,
            String nick,
            String ruleId,
            String reason,
            String command,
            String source
    ) {
    }
}
