/*
 * Loads rules from a rules.json bundled with the MineHelper mod, flattens its categories into one
 * sorted, immutable list of RuleEntry and caches that list. getRules loads it lazily once and then
 * serves the cache; reloadRules always reads the file again and replaces the cache. Any failure in
 * finding, reading or parsing the file is logged and yields an empty list. That empty list is
 * cached like a real result, so getRules does not retry. The nested data classes only mirror the
 * JSON shape for Gson.
 */
package ru.mitanex.minehelper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class RulesRepository {
    private static final Gson GSON = new Gson();
    /**
     * Volatile so that the unlocked read in getRules sees a list that was fully published under
     * the lock.
     */
    private static volatile List<RuleEntry> cachedRules;

    private RulesRepository() {
    }

    public static List<RuleEntry> getRules() {
        // The field is read once into a local variable, so the null check and the return use the
        // same value.
        List<RuleEntry> local = cachedRules;
        if (local != null) {
            return local;
        }

        synchronized (RulesRepository.class) {
            // This second check under the lock stops two threads that both saw null from loading
            // twice.
            if (cachedRules != null) {
                return cachedRules;
            }

            cachedRules = loadRules();
            return cachedRules;
        }
    }

    public static List<RuleEntry> reloadRules() {
        synchronized (RulesRepository.class) {
            cachedRules = loadRules();
            return cachedRules;
        }
    }

    private static List<RuleEntry> loadRules() {
        try {
            // If the mod container or the file is missing, orElseThrow throws. The catch below
            // turns that into an empty list.
            Path path = FabricLoader.getInstance()
                    .getModContainer(MineHelperMod.MOD_ID)
                    .orElseThrow()
                    .findPath("data/minehelper/rules.json")
                    .orElseThrow();

            try (Reader reader = Files.newBufferedReader(path)) {
                RootData root = GSON.fromJson(reader, RootData.class);
                // An empty file, or JSON without categories, gives an empty list without an error
                // log.
                if (root == null || root.categories == null) {
                    return List.of();
                }

                // Command data is keyed by rule id, so any rule without an entry here gets null
                // command fields and is not punishable.
                Map<String, CommandData> commands = root.commands == null ? Map.of() : root.commands;
                List<RuleEntry> flattened = new ArrayList<>();

                for (CategoryData category : root.categories) {
                    if (category == null || category.rules == null) {
                        continue;
                    }

                    for (RuleData rule : category.rules) {
                        // Rules without a usable id are skipped, which also keeps compareRuleIds
                        // from ever receiving a null id.
                        if (rule == null || rule.id == null || rule.id.isBlank()) {
                            continue;
                        }

                        CommandData command = commands.get(rule.id);
                        String commandType = command == null ? null : command.type;
                        String defaultDuration = command == null ? null : command.duration;
                        String reason = command == null ? null : command.reason;

                        List<String> durationOptions = command == null || command.durationOptions == null
                                ? List.of()
                                : command.durationOptions;

                        flattened.add(new RuleEntry(
                                rule.id,
                                category.id,
                                category.title,
                                category.emoji,
                                rule.text,
                                rule.punishment,
                                rule.keywords == null ? List.of() : rule.keywords,
                                commandType,
                                defaultDuration,
                                durationOptions,
                                reason
                        ));
                    }
                }

                // The rules are sorted across all categories, so rules from different categories
                // can interleave by id.
                flattened.sort(Comparator.comparing(RuleEntry::id, RulesRepository::compareRuleIds));
                MineHelperMod.LOGGER.info("Loaded {} rules", flattened.size());
                // Returns an immutable copy, so the cached list cannot be changed by callers.
                return List.copyOf(flattened);
            }
        } catch (Exception e) {
            MineHelperMod.LOGGER.error("Failed to load rules.json", e);
            return List.of();
        }
    }

    // Compares dotted ids segment by segment as numbers, then as plain strings.
    private static int compareRuleIds(String left, String right) {
        // Example: "1.10" against "1.2" compares 1 with 1, then 10 with 2, so "1.10" sorts after
        // "1.2".
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        int max = Math.max(l.length, r.length);

        for (int i = 0; i < max; i++) {
            // A missing segment counts as 0, so "1" and "1.0" tie here.
            int lv = i < l.length ? parseIntSafe(l[i]) : 0;
            int rv = i < r.length ? parseIntSafe(r[i]) : 0;
            if (lv != rv) {
                return Integer.compare(lv, rv);
            }
        }

        // Ties are broken as strings, so "1" comes before "1.0", and ids such as "a" and "b",
        // whose segments all parse to 0, fall back to plain string order.
        return left.compareTo(right);
    }

    private static int parseIntSafe(String value) {
        try {
            // Non-numeric text and values too large for an int both throw here and so count as 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RootData {
        List<CategoryData> categories;
        Map<String, CommandData> commands;
    }

    @Environment(EnvType.CLIENT)
    private static final class CategoryData {
        String id;
        String title;
        String emoji;
        List<RuleData> rules;
    }

    @Environment(EnvType.CLIENT)
    private static final class RuleData {
        String id;
        String text;
        String punishment;
        List<String> keywords;
    }

    @Environment(EnvType.CLIENT)
    private static final class CommandData {
        String type;
        String duration;
        String reason;
        /**
         * The JSON key uses an underscore, so this annotation is needed to map it onto the
         * camel-case field.
         */
        @SerializedName("duration_options")
        List<String> durationOptions;
    }
}
