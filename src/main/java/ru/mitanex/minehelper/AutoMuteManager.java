/*
 * Watches incoming chat and game lines, pulls a nick and a message out of each, and runs heuristic
 * checks on the message in a fixed order: relatives, insults, learned tokens, repeated-line flood
 * and caps. A hit becomes a queued alert that carries a punishment command built from the matching
 * rule. If AI mode is on, a low-confidence hit first goes to MineHelperAiService on a background
 * executor, and the answer comes back through mc.execute. Alerts can be applied, dismissed, or
 * applied automatically, and each applied or typed punishment adds to per-rule token scores.
 * Settings and learned scores persist as JSON under config. All shared static state is guarded by
 * the class lock, either through synchronized methods or through synchronized blocks.
 */
package ru.mitanex.minehelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_634;

@Environment(EnvType.CLIENT)
public final class AutoMuteManager {
    /**
     * One queued suspicion. command is the rule's generated command, and packet is that command
     * plus three spaces and the appeal line. createdAt is the wall-clock millisecond at creation
     * and serves as the alert's identity for apply and remove.
     */
    @Environment(EnvType.CLIENT)
    public record AutoMuteAlert(
            String nick,
            String message,
            String command,
            String ruleId,
            String reasonLabel,
            String triggerText,
            String appealLine,
            String packet,
            String evidencePath,
            long createdAt
    ) {}

    /**
     * enabled is already the combined access, premium and enabled check. topAlerts is an immutable
     * copy of the newest alerts, newest first.
     */
    @Environment(EnvType.CLIENT)
    public record HudSnapshot(boolean enabled, int pendingCount, List<AutoMuteAlert> topAlerts) {}

    /**
     * Detector result. triggerText is the short fragment shown in the HUD status and may be blank.
     */
    @Environment(EnvType.CLIENT)
    private record Violation(String ruleId, String reasonLabel, String triggerText) {}
    @Environment(EnvType.CLIENT)
    private record ParsedLine(String nick, String message) {}
    /**
     * One entry of a nick's flood history. signature is the message after
     * normalizeForSpamSignature, so small punctuation or letter-run changes still compare equal.
     */
    @Environment(EnvType.CLIENT)
    private record RecentMessage(String signature, long timeMs) {}
    /**
     * One line of shared chat context for the AI prompt. nick keeps its display casing.
     */
    @Environment(EnvType.CLIENT)
    private record ChatContextLine(String nick, String message, long timeMs) {}
    /**
     * Rule ids only take effect when RulesRepository has a punishable mute rule with the same id
     * (see resolveRule); otherwise enqueueViolationAlert drops the alert.
     */
    private static final String RULE_CAPS_SPAM = "2.1";
    private static final String RULE_INSULT = "2.2";
    private static final String RULE_RELATIVES = "2.5";

    /**
     * The same nick, rule and message within 8 s produces one alert only.
     */
    private static final long DUPLICATE_WINDOW_MS = 8_000L;
    /**
     * A repeated line counts as flood when its predecessor from the same nick came no less than
     * 0.8 s and no more than 14 s earlier.
     */
    private static final long FLOOD_WINDOW_MS = 14_000L;
    private static final long FLOOD_MIN_REPEAT_INTERVAL_MS = 800L;
    private static final long BURST_WINDOW_MS = 5_500L;
    /**
     * While a nick|message pair waits for AI review, the same pair is not submitted again; entries
     * older than 25 s are pruned anyway.
     */
    private static final long AI_PENDING_TTL_MS = 25_000L;
    /**
     * The HUD notice that AI fell back to heuristics appears at most once per 45 s.
     */
    private static final long AI_FALLBACK_HUD_COOLDOWN_MS = 45_000L;
    /**
     * Catches the same line arriving through both chat and game hooks. Entries are kept six times
     * as long (2.7 s) before cleanup.
     */
    private static final long SOURCE_DUPLICATE_WINDOW_MS = 450L;
    /**
     * Alerts are inserted at index 0, so trimming from the end discards the oldest first.
     */
    private static final int MAX_ALERTS = 200;
    /**
     * Per-nick history used for AI context and as the fallback message for learning.
     */
    private static final int MAX_RECENT_PER_NICK = 8;
    /**
     * Global context is capped both by count (18) and by age (CHAT_CONTEXT_TTL_MS, 120 s).
     */
    private static final int MAX_GLOBAL_CONTEXT_LINES = 18;
    /**
     * Over this length the AI context keeps its tail, which holds the checked message.
     */
    private static final int AI_CONTEXT_MAX_CHARS = 1100;
    /**
     * Past 400 tokens for a rule, pruneTokenMap drops the lowest-scored tokens.
     */
    private static final int MAX_TOKENS_PER_RULE = 400;
    private static final int MAX_SPAM_HISTORY_PER_NICK = 10;
    private static final int BURST_MESSAGE_COUNT = 3;
    private static final int MIN_WORD_REPEAT_FOR_SPAM = 4;
    private static final int MIN_BIGRAM_REPEAT_FOR_SPAM = 3;
    private static final int MIN_MEANINGFUL_CHARS_FOR_FLOOD = 6;
    private static final long CHAT_CONTEXT_TTL_MS = 120_000L;

    /**
     * 2 to 16 ASCII letters, digits or underscores; used both to validate the moderator nick and
     * to pick nick candidates from chat prefixes.
     */
    private static final Pattern NICK_TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_]{2,16}$");
    /**
     * Matches the plain "<Nick> text" form; group 1 is the nick and group 2 the message.
     */
    private static final Pattern VANILLA_CHAT_PATTERN = Pattern.compile("^<([A-Za-z0-9_]{2,16})>\\s*(.+)$");

    /**
     * Separators with surrounding spaces are tried first, because they are less likely to occur
     * inside a prefix or message than the bare symbols below.
     */
    private static final String[] CHAT_SEPARATORS_SPACED = new String[]{
            " » ", " › ", " > ", " : ", " -> ", " => ",
            " → ", " ↦ ", " ↠ ", " ⇢ ", " ⇨ ", " ⇒ ", " ➜ ", " ➤ ", " ➥ ", " ➔ ", " ⟶ ", " \u2b95 ", " • ", " ● ", " ◦ "
    };
    /**
     * Bare-symbol separators, tried only when no spaced separator splits the line.
     */
    private static final String[] CHAT_SEPARATORS_FALLBACK = new String[]{
            "»", "›", "→", "↦", "↠", "⇢", "⇨", "⇒", "➜", "➤", "➥", "➔", "⟶", "\u2b95"
    };

    private static final String APPEAL_URL = "https://appeals.example/r/admin";
    private static final Pattern RULE_ID_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+){1,2}$");
    // Compacting drops only the gaps between single letters, as in "т в а р ь", so words keep
    // their bounds and a stem cannot match across two words.
    private static final String SPACED_LETTER_GAP = "(?<=^[\\p{L}\\p{N}]|[^\\p{L}\\p{N}][\\p{L}\\p{N}])[^\\p{L}\\p{N}]+(?=[\\p{L}\\p{N}](?:[^\\p{L}\\p{N}]|$))";
    /**
     * JSON shape of the learning file: rule id to token to score.
     */
    private static final Type LEARNED_TYPE = new TypeToken<Map<String, Map<String, Integer>>>() {}.getType();
    /**
     * Pretty-printed Gson, shared by the settings and learning files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Whole words checked with startsAWord against the lowercased and lookalike-normalized text.
     */
    private static final String[] RELATIVE_WORDS = new String[]{
            "мама", "мамка", "маму", "мать",
            "папа", "папу", "батя",
            "родители", "родных", "родня", "семью", "семья"
    };

    /**
     * Checked like RELATIVE_WORDS. Entries that contain a space can match only in the uncompacted
     * forms, because the stem search runs on compacted text.
     */
    private static final String[] INSULT_WORDS = new String[]{
            "иди нах", "долбоеб", "дебил", "еблан", "пидор", "мудак", "мраз", "твар", "даун", "чмо",
            "гандон", "пидар", "пидарас", "пидорас", "пидер" + "ас", "пидр", "лох"
    };

    /**
     * Profanity alone is not enough; detectInsultTrigger reports it only when
     * isDirectedInsultContext also holds.
     */
    private static final String[] PROFANITY_WORDS = new String[]{
            "нахуй", "нахер", "сука", "блять", "бляд", "уеб", "хуй"
    };
    /**
     * Stems are searched in compacted text, so letters spread out with spaces still match at the
     * start of a word.
     */
    private static final String[] RELATIVE_STEMS = new String[]{
            "мам", "пап", "бат", "родител", "родн", "семь"
    };
    private static final String[] INSULT_STEMS = new String[]{
            "пидар", "пидарас", "пидор", "пидорас", "ебл", "ебан", "мудак", "долбоеб", "мраз", "твар", "чмо", "гандон", "лох", "дебил"
    };
    private static final String[] PROFANITY_STEMS = new String[]{
            "бля", "сук", "нах", "хуй", "уеб"
    };
    /**
     * Second-person words, matched as whole tokens, that mark profanity as aimed at someone.
     */
    private static final String[] TARGET_MARKERS = new String[]{
            "ты", "тебя", "тебе", "твой", "твоя", "твое", "твоё", "твои",
            "вы", "вас", "вам", "ваш", "ваша", "ваше", "ваши"
    };

    /**
     * Pending alerts, newest at index 0, at most MAX_ALERTS.
     */
    private static final List<AutoMuteAlert> alerts = new ArrayList<>();
    /**
     * Key nick|rule|message (lowercased) to the time the alert was queued; drives the 8 s
     * duplicate check in enqueueViolationAlert.
     */
    private static final Map<String, Long> recentFingerprints = new HashMap<>();
    /**
     * Key nick|message (lowercased) to the time it was first seen; stops the same line from being
     * processed twice.
     */
    private static final Map<String, Long> recentSourceFingerprints = new HashMap<>();
    private static final Map<String, Long> pendingAiChecks = new HashMap<>();
    /**
     * Per lowercased nick. detectFloodRepeatTrigger clears the deque on each call, so after each
     * call it holds exactly one entry.
     */
    private static final Map<String, ArrayDeque<RecentMessage>> recentSpamMessagesByNick = new HashMap<>();
    /**
     * Holds only successful lookups; ids with no matching rule are searched again on every call.
     */
    private static final Map<String, RuleEntry> ruleCache = new HashMap<>();
    /**
     * Lowercased nick to that player's last MAX_RECENT_PER_NICK normalized messages, oldest first.
     */
    private static final Map<String, ArrayDeque<String>> recentMessagesByNick = new HashMap<>();
    private static final ArrayDeque<ChatContextLine> recentChatContext = new ArrayDeque<>();
    /**
     * Rule id to token score. Filled from the learning file once, then incremented by
     * learnFromPunishment.
     */
    private static final Map<String, Map<String, Integer>> learnedTokenScoresByRule = new HashMap<>();
    /**
     * Earliest time the next AI-fallback HUD notice may be shown.
     */
    private static long nextAiFallbackHudAt = 0L;

    /**
     * Default true, but ensureSettingsLoaded forces it and the other two modes off whenever
     * premium is not unlocked.
     */
    private static boolean enabled = true;
    private static boolean aiModeEnabled = false;
    private static boolean autoPunishEnabled = false;
    /**
     * accessUnlocked and premiumUnlocked are recomputed on load from whether the stored keys are
     * non-blank.
     */
    private static boolean accessUnlocked = false;
    private static String accessKey = "";
    private static boolean premiumUnlocked = false;
    private static String premiumKey = "";
    private static String moderatorNick = "";
    /**
     * Set to true before the file is read, so a load happens once even if it fails or no path can
     * be resolved.
     */
    private static boolean settingsLoaded = false;
    private static boolean learningLoaded = false;
    /**
     * Newest snapshot waiting to be written. Background saves compare against it by identity.
     */
    private static Map<String, Map<String, Integer>> pendingLearningSave;
    private static SettingsData pendingSettingsSave;

    private AutoMuteManager() {}

    /**
     * All three flags must hold; enabled on its own does not activate detection.
     */
    public static synchronized boolean isEnabled() {
        ensureSettingsLoaded(clientSafe());
        return accessUnlocked && premiumUnlocked && enabled;
    }

    /**
     * Without both access and premium, this turns all three modes off in memory and returns false
     * without saving.
     */
    public static synchronized boolean toggle() {
        ensureSettingsLoaded(clientSafe());
        if (!accessUnlocked || !premiumUnlocked) {
            enabled = false;
            aiModeEnabled = false;
            autoPunishEnabled = false;
            return false;
        }
        enabled = !enabled;
        saveSettingsAsync(clientSafe());
        return enabled;
    }

    public static synchronized boolean isAiModeEnabled() {
        ensureSettingsLoaded(clientSafe());
        return accessUnlocked && premiumUnlocked && aiModeEnabled;
    }

    /**
     * Same gate as toggle, but only aiModeEnabled is forced off when locked.
     */
    public static synchronized boolean toggleAiMode() {
        ensureSettingsLoaded(clientSafe());
        if (!accessUnlocked || !premiumUnlocked) {
            aiModeEnabled = false;
            return false;
        }
        aiModeEnabled = !aiModeEnabled;
        saveSettingsAsync(clientSafe());
        return aiModeEnabled;
    }

    public static synchronized boolean isAutoPunishEnabled() {
        ensureSettingsLoaded(clientSafe());
        return accessUnlocked && premiumUnlocked && autoPunishEnabled;
    }

    /**
     * Same gate as toggle, but only autoPunishEnabled is forced off when locked.
     */
    public static synchronized boolean toggleAutoPunishEnabled() {
        ensureSettingsLoaded(clientSafe());
        if (!accessUnlocked || !premiumUnlocked) {
            autoPunishEnabled = false;
            return false;
        }
        autoPunishEnabled = !autoPunishEnabled;
        saveSettingsAsync(clientSafe());
        return autoPunishEnabled;
    }

    public static synchronized boolean isAccessUnlocked() {
        ensureSettingsLoaded(clientSafe());
        return accessUnlocked;
    }

    public static synchronized String getStoredAccessKey() {
        ensureSettingsLoaded(clientSafe());
        return accessKey == null ? "" : accessKey;
    }

    /**
     * Only rejects blank input. Any non-blank key is stored uppercased and unlocks access, and the
     * change is saved.
     */
    public static synchronized void markAccessActivated(String rawKey) {
        ensureSettingsLoaded(clientSafe());
        String normalized = normalizePremiumKey(rawKey);
        if (normalized.isBlank()) {
            return;
        }
        accessKey = normalized;
        accessUnlocked = true;
        saveSettingsAsync(clientSafe());
    }

    /**
     * Clears both keys, the moderator nick and every mode, then saves. The reason is only logged,
     * and only when non-blank.
     */
    public static synchronized void disableAccess(String reason) {
        ensureSettingsLoaded(clientSafe());
        accessUnlocked = false;
        accessKey = "";
        premiumUnlocked = false;
        premiumKey = "";
        moderatorNick = "";
        enabled = false;
        aiModeEnabled = false;
        autoPunishEnabled = false;
        saveSettingsAsync(clientSafe());
        if (reason != null && !reason.isBlank()) {
            MineHelperMod.LOGGER.info("MineHelper access disabled: {}", reason);
        }
    }

    public static synchronized boolean isPremiumUnlocked() {
        ensureSettingsLoaded(clientSafe());
        return premiumUnlocked;
    }

    /**
     * Normalizes the key and unlocks premium only when it is non-blank and isValidPremiumKey
     * accepts it; otherwise nothing changes.
     */
    public static synchronized boolean activatePremiumKey(String rawKey) {
        ensureSettingsLoaded(clientSafe());
        String normalized = normalizePremiumKey(rawKey);
        if (normalized.isBlank()) {
            return false;
        }
        if (!isValidPremiumKey(normalized)) {
            return false;
        }
        premiumUnlocked = true;
        premiumKey = normalized;
        saveSettingsAsync(clientSafe());
        return true;
    }

    /**
     * Unlike activatePremiumKey, this skips isValidPremiumKey and unlocks for any non-blank key.
     */
    public static synchronized void markPremiumActivated(String rawKey) {
        ensureSettingsLoaded(clientSafe());
        String normalized = normalizePremiumKey(rawKey);
        if (normalized.isBlank()) {
            return;
        }
        premiumUnlocked = true;
        premiumKey = normalized;
        saveSettingsAsync(clientSafe());
    }

    /**
     * Turns premium and all modes off and saves. Unlike disableAccess, it leaves accessKey,
     * premiumKey and moderatorNick as they are.
     */
    public static synchronized void disablePremium(String reason) {
        ensureSettingsLoaded(clientSafe());
        premiumUnlocked = false;
        enabled = false;
        aiModeEnabled = false;
        autoPunishEnabled = false;
        saveSettingsAsync(clientSafe());
        if (reason != null && !reason.isBlank()) {
            MineHelperMod.LOGGER.info("MineHelper premium disabled: {}", reason);
        }
    }

    public static synchronized String getStoredPremiumKey() {
        ensureSettingsLoaded(clientSafe());
        return premiumKey == null ? "" : premiumKey;
    }

    public static synchronized String getModeratorNick() {
        ensureSettingsLoaded(clientSafe());
        return moderatorNick == null ? "" : moderatorNick;
    }

    /**
     * Rejects anything that is not 2 to 16 ASCII letters, digits or underscores after trimming;
     * the stored nick keeps its casing.
     */
    public static synchronized boolean setModeratorNick(String rawNick) {
        ensureSettingsLoaded(clientSafe());
        String normalized = normalizeNick(rawNick);
        if (normalized.isBlank()) {
            return false;
        }
        moderatorNick = normalized;
        saveSettingsAsync(clientSafe());
        return true;
    }

    /**
     * Newlines become spaces, then the key is trimmed and uppercased: " ab-12\n" becomes "AB-12".
     * null becomes "".
     */
    private static String normalizePremiumKey(String rawKey) {
        if (rawKey == null) {
            return "";
        }
        return rawKey.replace('\n', ' ').replace('\r', ' ').trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns "" for null or for a trimmed value that fails NICK_TOKEN_PATTERN, so callers can
     * treat blank as invalid.
     */
    private static String normalizeNick(String rawNick) {
        if (rawNick == null) {
            return "";
        }
        String nick = rawNick.trim();
        if (!NICK_TOKEN_PATTERN.matcher(nick).matches()) {
            return "";
        }
        return nick;
    }

    private static boolean isValidPremiumKey(String key) {
        return false;
    }

    /**
     * Does not trigger the settings load, unlike most getters here.
     */
    public static synchronized int getPendingCount() {
        return alerts.size();
    }

    /**
     * A negative limit is treated as 0. With 5 alerts and limit 3, topAlerts holds alerts 0 to 2,
     * the three newest.
     */
    public static synchronized HudSnapshot getHudSnapshot(int limit) {
        ensureSettingsLoaded(clientSafe());
        int safeLimit = Math.max(0, limit);
        List<AutoMuteAlert> topAlerts = safeLimit == 0 || alerts.isEmpty()
                ? List.of()
                : List.copyOf(alerts.subList(0, Math.min(safeLimit, alerts.size())));
        return new HudSnapshot(accessUnlocked && premiumUnlocked && enabled, alerts.size(), topAlerts);
    }

    public static synchronized List<AutoMuteAlert> getAlertsSnapshot() {
        return List.copyOf(alerts);
    }

    public static synchronized AutoMuteAlert peekLatestAlert() {
        return alerts.isEmpty() ? null : alerts.get(0);
    }

    /**
     * Goes through createdAt rather than index 0, so the alert is found again by identity under
     * the same lock.
     */
    public static synchronized boolean applyLatestAlert(class_310 client) {
        AutoMuteAlert latest = alerts.isEmpty() ? null : alerts.get(0);
        if (latest == null) {
            return false;
        }
        return applyAlertByCreatedAt(client, latest.createdAt());
    }

    /**
     * Prefers the packet (command plus appeal line) over the bare command. The line must start
     * with "/", and it is passed to method_45730 without the slash. It also records history,
     * learns from the alert's own message and removes the alert. Returns false if there is no
     * handler.
     */
    public static synchronized boolean applyAlertAt(class_310 client, int index) {
        if (client == null || index < 0 || index >= alerts.size()) {
            return false;
        }
        AutoMuteAlert alert = alerts.get(index);
        class_634 handler = client.method_1562();
        if (handler == null) {
            return false;
        }

        String command = alert.command();
        String packet = alert.packet() == null ? "" : alert.packet().trim();
        String commandLine = packet.isBlank() ? command : packet;
        if (commandLine == null || commandLine.isBlank() || !commandLine.startsWith("/")) {
            return false;
        }
        handler.method_45730(commandLine.substring(1));
        MineHelperPunishHistory.recordPunishment(client, alert.nick(), alert.ruleId(), alert.reasonLabel(), commandLine, "auto");
        learnFromPunishment(client, alert.nick(), alert.ruleId(), alert.message());
        long punishedCreatedAt = alert.createdAt();
        // Removes by createdAt, so every alert created in the same millisecond goes along with
        // this one.
        alerts.removeIf(entry -> entry.createdAt() == punishedCreatedAt);
        AutoMuteHudOverlay.pushStatus("Наказание отправлено: " + alert.nick() + " (" + alert.ruleId() + ")", 0x8EFFA0, 2800L);
        return true;
    }

    /**
     * Finds the first alert with this createdAt. Zero or negative values are rejected outright.
     */
    public static synchronized boolean applyAlertByCreatedAt(class_310 client, long createdAt) {
        if (client == null || createdAt <= 0L) {
            return false;
        }
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).createdAt() == createdAt) {
                return applyAlertAt(client, i);
            }
        }
        return false;
    }

    /**
     * Drops the alert without recording history or learning from it.
     */
    public static synchronized boolean dismissAlertAt(int index) {
        if (index < 0 || index >= alerts.size()) {
            return false;
        }
        alerts.remove(index);
        return true;
    }

    /**
     * Reacts to a punishment the user typed. For "/tempmute Steve 1h 2.2 spam": cmd is "tempmute",
     * nick is "Steve" and ruleId is "2.2". The last token that matches RULE_ID_PATTERN wins.
     * Commands with no rule id are ignored. Learning gets an empty message, so learnFromPunishment
     * falls back to that player's latest remembered line.
     */
    public static void onOutgoingCommand(class_310 client, String commandRaw) {
        if (client == null || commandRaw == null || commandRaw.isBlank()) {
            return;
        }
        String command = commandRaw.startsWith("/") ? commandRaw.substring(1) : commandRaw;
        String[] parts = command.trim().split("\\s+");
        if (parts.length < 2) {
            return;
        }
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        if (!cmd.equals("mute") && !cmd.equals("tempmute") && !cmd.equals("ban") && !cmd.equals("tempban")) {
            return;
        }
        String nick = parts[1];
        String ruleId = "";
        for (String part : parts) {
            if (RULE_ID_PATTERN.matcher(part).matches()) {
                ruleId = part;
            }
        }
        if (ruleId.isBlank()) {
            return;
        }
        String commandWithSlash = "/" + command.trim();
        String reasonLabel = ruleReasonLabel(ruleId);
        MineHelperPunishHistory.recordPunishment(client, nick, ruleId, reasonLabel, commandWithSlash, "manual");
        learnFromPunishment(client, nick, ruleId, "");
    }

    /**
     * Uses the profile name when present and otherwise parses the raw text. The message is
     * remembered before processing, so the AI context already contains it.
     */
    public static void onChatMessage(class_310 client, GameProfile profile, String messageText) {
        if (!isEnabled() || client == null || messageText == null || messageText.isBlank()) {
            return;
        }
        String nick = profile == null ? "" : profile.name();
        String message = normalizeMessage(messageText);
        if (nick.isBlank()) {
            ParsedLine parsed = parseRawLine(client, messageText);
            if (parsed == null) {
                return;
            }
            nick = parsed.nick();
            message = parsed.message();
        }

        rememberMessage(nick, message);
        processCandidate(client, nick, message);
    }

    /**
     * Tries the nick/separator parser first, then the looser fallback parser that asks
     * MineHelperClient for a nick.
     */
    public static void onGameMessage(class_310 client, String rawText) {
        if (!isEnabled() || client == null || rawText == null || rawText.isBlank()) {
            return;
        }
        ParsedLine parsed = parseRawLine(client, rawText);
        if (parsed == null) {
            parsed = fallbackParseRawLine(client, rawText);
        }
        if (parsed == null) {
            return;
        }

        rememberMessage(parsed.nick(), parsed.message());
        processCandidate(client, parsed.nick(), parsed.message());
    }

    /**
     * The order of steps matters. Sanitize and filter come first, then the source-duplicate check
     * under the lock, then detection, and finally either a direct alert or AI review. The
     * duplicate check runs before detectViolation, so a line that arrives twice does not update
     * the flood history twice.
     */
    private static void processCandidate(class_310 client, String nickRaw, String messageRaw) {
        String nick = nickRaw == null ? "" : nickRaw.trim();
        String message = sanitizeMessageForModeration(nick, normalizeMessage(messageRaw));
        if (nick.isBlank() || message.isBlank()) {
            return;
        }
        if (shouldIgnoreModerationCandidate(client, nick, message)) {
            return;
        }

        long now = System.currentTimeMillis();
        String sourceFingerprint = (nick + "|" + message).toLowerCase(Locale.ROOT);
        synchronized (AutoMuteManager.class) {
            cleanupOldFingerprints(now);
            Long prevSource = recentSourceFingerprints.get(sourceFingerprint);
            if (prevSource != null && now - prevSource <= SOURCE_DUPLICATE_WINDOW_MS) {
                return;
            }
            recentSourceFingerprints.put(sourceFingerprint, now);
        }

        Violation violation = detectViolation(nick, message, now);
        if (violation == null) {
            return;
        }

        boolean aiEnabledNow;
        synchronized (AutoMuteManager.class) {
            aiEnabledNow = aiModeEnabled;
        }

        if (aiEnabledNow) {
            if (isHighConfidenceViolation(violation, message)) {
                enqueueViolationAlert(client, nick, message, violation, now);
                return;
            }
            submitAiReview(client, nick, message, violation, now);
        } else {
            enqueueViolationAlert(client, nick, message, violation, now);
        }
    }

    /**
     * Filters lines that must never become alerts: appeal notices, the mod's own status lines,
     * typed punishment commands and unknown-command feedback. Checks run on the normalized,
     * lowercased text.
     */
    private static boolean shouldIgnoreModerationCandidate(class_310 client, String nick, String message) {
        String lower = normalizeMessage(message).toLowerCase(Locale.ROOT);
        if (lower.isBlank()) {
            return true;
        }

        if (isAppealServiceMessage(lower)) {
            return true;
        }

        // Internal MineHelper status lines must never be parsed as moderation candidates.
        if (lower.startsWith("minehelper:")) {
            return true;
        }

        // Client-issued commands should never become moderation alerts.
        if (lower.startsWith("/mute ")
                || lower.startsWith("/tempmute ")
                || lower.startsWith("/ban ")
                || lower.startsWith("/tempban ")) {
            return true;
        }

        // Avoid false positives from help/system command suggestions.
        if (lower.contains("неизвестная или неполная команда") || lower.contains("unknown or incomplete command")) {
            return true;
        }

        if (client != null && client.field_1724 != null && client.field_1724.method_5477() != null) {
            String selfNick = normalizeMessage(client.field_1724.method_5477().getString()).toLowerCase(Locale.ROOT);
            String otherNick = normalizeMessage(nick).toLowerCase(Locale.ROOT);
            if (!selfNick.isBlank() && selfNick.equals(otherNick) && isAppealServiceMessage(lower)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whitespace is collapsed first, so appeal lines match regardless of spacing. A line counts if
     * it starts with one of the two appeal phrases or contains the appeal address anywhere.
     */
    private static boolean isAppealServiceMessage(String lowerText) {
        if (lowerText == null || lowerText.isBlank()) {
            return false;
        }
        String compact = lowerText.replaceAll("\\s+", " ").trim();
        if (compact.isBlank()) {
            return false;
        }
        return compact.startsWith("обжаловать мут")
                || compact.startsWith("обжаловать бан")
                || compact.contains(APPEAL_URL.toLowerCase(Locale.ROOT));
    }

    /**
     * The context is built before the dedupe check. The same nick|message is skipped while an
     * earlier review is younger than AI_PENDING_TTL_MS. The review runs on the
     * class_156.method_27958() executor, and its result is handled inside mc.execute. The pending
     * entry is removed on every path. If mc is null, the result is discarded.
     */
    private static void submitAiReview(class_310 client, String nick, String message, Violation heuristicViolation, long now) {
        String aiContext = buildAiContext(nick, message);
        String aiFingerprint = (nick + "|" + message).toLowerCase(Locale.ROOT);
        synchronized (AutoMuteManager.class) {
            cleanupOldFingerprints(now);
            Long pendingAt = pendingAiChecks.get(aiFingerprint);
            if (pendingAt != null && now - pendingAt < AI_PENDING_TTL_MS) {
                return;
            }
            pendingAiChecks.put(aiFingerprint, now);
        }

        class_156.method_27958().execute(() -> {
            MineHelperAiService.AiReviewResult aiResult = MineHelperAiService.review(
                    client,
                    nick,
                    message,
                    heuristicViolation.ruleId(),
                    heuristicViolation.reasonLabel(),
                    aiContext
            );
            class_310 mc = clientSafe();
            if (mc == null) {
                synchronized (AutoMuteManager.class) {
                    pendingAiChecks.remove(aiFingerprint);
                }
                return;
            }
            mc.execute(() -> {
                synchronized (AutoMuteManager.class) {
                    pendingAiChecks.remove(aiFingerprint);
                }
                // An undecided result falls back to the heuristic alert, plus a throttled HUD
                // notice whose text depends on whether the reason mentions missing_api_key.
                if (!aiResult.decided()) {
                    String reason = aiResult.reasonLabel();
                    enqueueViolationAlert(mc, nick, message, heuristicViolation, System.currentTimeMillis());
                    long nowTs = System.currentTimeMillis();
                    boolean showHud;
                    synchronized (AutoMuteManager.class) {
                        showHud = nowTs >= nextAiFallbackHudAt;
                        if (showHud) {
                            nextAiFallbackHudAt = nowTs + AI_FALLBACK_HUD_COOLDOWN_MS;
                        }
                    }
                    if (showHud) {
                        String text = "AI временно недоступен, работает обычный режим";
                        if (reason != null && reason.toLowerCase(Locale.ROOT).contains("missing_api_key")) {
                            text = "AI выключен: не задан ключ API";
                        }
                        AutoMuteHudOverlay.pushStatus(text, 0xFFC98A, 2800L);
                    }
                    return;
                }
                // A decided "no violation" drops the heuristic hit entirely.
                if (!aiResult.violation()) {
                    return;
                }

                // Blank AI fields fall back to the heuristic rule and reason. The trigger is
                // recomputed because the AI may have chosen a different rule.
                String ruleId = aiResult.ruleId().isBlank() ? heuristicViolation.ruleId() : aiResult.ruleId();
                String reason = aiResult.reasonLabel().isBlank() ? heuristicViolation.reasonLabel() : aiResult.reasonLabel();
                String trigger = extractTriggerForRule(ruleId, reason, message);
                enqueueViolationAlert(mc, nick, message, new Violation(ruleId, reason, trigger), System.currentTimeMillis());
            });
        });
    }

    /**
     * Given the labels detectViolation produces ("ОСК/РОДНЫЕ", "ОСКОРБЛЕНИЕ", "ФЛУД", "КАПС"),
     * every relatives, insult and flood hit is high confidence. Only a caps hit that isStrongCaps
     * rejects goes on to AI review.
     */
    private static boolean isHighConfidenceViolation(Violation violation, String message) {
        if (violation == null) {
            return false;
        }
        String ruleId = violation.ruleId();
        String reason = violation.reasonLabel() == null ? "" : violation.reasonLabel().toLowerCase(Locale.ROOT);
        if (RULE_RELATIVES.equals(ruleId)) {
            return true;
        }
        if (RULE_INSULT.equals(ruleId)) {
            return reason.contains("оск") || reason.contains("мат");
        }
        if (RULE_CAPS_SPAM.equals(ruleId)) {
            if (reason.contains("капс")) {
                return isStrongCaps(message);
            }
            if (reason.contains("спам") || reason.contains("флуд")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stricter than detectCapsTrigger. "ПРИВЕТ" passes as one pure-caps word. "ЭЙ ТЫ ЧТО" passes
     * at 7 of 7 letters upper, which meets the 92% bar. "Привет ВСЕМ" fails: 5 of 10 letters are
     * upper, and only one word is at least 95% upper.
     */
    private static boolean isStrongCaps(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        int letters = 0;
        int upper = 0;
        int strongUpperWords = 0;
        int pureUpperWords = 0;
        int meaningfulWords = 0;
        for (String token : message.split("\\s+")) {
            int tokenLetters = 0;
            int tokenUpper = 0;
            for (int cp : token.codePoints().toArray()) {
                if (Character.isLetter(cp)) {
                    letters++;
                    tokenLetters++;
                    if (Character.isUpperCase(cp)) {
                        upper++;
                        tokenUpper++;
                    }
                }
            }
            if (tokenLetters >= 2) {
                meaningfulWords++;
            }
            if (tokenLetters >= 3 && tokenUpper == tokenLetters) {
                pureUpperWords++;
            }
            if (tokenLetters >= 3 && tokenUpper * 100 >= tokenLetters * 95) {
                strongUpperWords++;
            }
        }
        if (letters < 3) {
            return false;
        }
        if (pureUpperWords >= 1 && meaningfulWords <= 1 && upper == letters) {
            return true;
        }
        if (letters < 5) {
            return false;
        }
        if (upper * 100 >= letters * 92) {
            return true;
        }
        return strongUpperWords >= 2;
    }

    /**
     * Drops the hit if no punishable mute rule exists or the rule yields a blank command. Dedupe,
     * evidence capture and insertion all happen under one lock. The HUD push and any auto-apply
     * happen after that lock is released.
     */
    private static void enqueueViolationAlert(
            class_310 client,
            String nick,
            String message,
            Violation violation,
            long now
    ) {
        RuleEntry rule = resolveRule(violation.ruleId());
        if (rule == null) {
            return;
        }
        String command = rule.generateCommand(nick, null);
        if (command.isBlank()) {
            return;
        }
        String appeal = appealLine(rule);
        String packet = command + "   " + appeal;

        String fingerprint = (nick + "|" + violation.ruleId() + "|" + message).toLowerCase(Locale.ROOT);
        boolean shouldAutoPunish;
        synchronized (AutoMuteManager.class) {
            cleanupOldFingerprints(now);
            Long prev = recentFingerprints.get(fingerprint);
            if (prev != null && now - prev < DUPLICATE_WINDOW_MS) {
                return;
            }
            recentFingerprints.put(fingerprint, now);

            // Evidence is captured only for alerts that pass dedupe, so duplicates create no
            // evidence files.
            String evidence = MineHelperEvidence.captureAutoAlert(client, nick, violation.ruleId());
            long createdAt = System.currentTimeMillis();
            // autoPunishEnabled is read under the same lock that inserted the alert, so the
            // decision matches the state at queue time.
            shouldAutoPunish = autoPunishEnabled;
            alerts.add(0, new AutoMuteAlert(
                    nick,
                    message,
                    command,
                    violation.ruleId(),
                    violation.reasonLabel(),
                    violation.triggerText(),
                    appeal,
                    packet,
                    evidence,
                    createdAt
            ));
            while (alerts.size() > MAX_ALERTS) {
                alerts.remove(alerts.size() - 1);
            }
        }
        String trigger = violation.triggerText() == null ? "" : violation.triggerText().trim();
        String triggerTail = trigger.isBlank() ? "" : (" • " + trigger);
        AutoMuteHudOverlay.pushStatus(
                "Подозрение: " + nick + " -> " + violation.reasonLabel() + triggerTail + " (" + violation.ruleId() + ")",
                0xFFD86B,
                3200L
        );
        if (shouldAutoPunish) {
            // applyLatestAlert picks index 0, which is this alert unless another thread inserted
            // one in between.
            applyLatestAlert(client);
        }
    }

    /**
     * Builds four forms of the text: lowercased, lookalike-normalized, and compacted versions of
     * both. For "М а м а", the lowercase form is "м а м а" and the compact form is "мама". Checks
     * run in priority order, and the first hit returns. A message caught by relatives or insult
     * therefore never reaches the flood history.
     */
    private static Violation detectViolation(String nick, String message, long now) {
        String lower = message.toLowerCase(Locale.ROOT);
        String normalized = normalizeForAbuseDetection(lower);
        String compactLower = lower.replaceAll(SPACED_LETTER_GAP, "");
        String compactNormalized = normalized.replaceAll(SPACED_LETTER_GAP, "");

        String relativesWord = firstNonBlank(
                findMatchedWord(lower, RELATIVE_WORDS),
                findMatchedWord(normalized, RELATIVE_WORDS),
                findMatchedStem(compactLower, RELATIVE_STEMS),
                findMatchedStem(compactNormalized, RELATIVE_STEMS)
        );
        if (!relativesWord.isBlank()) {
            return new Violation(RULE_RELATIVES, "ОСК/РОДНЫЕ", relativesWord);
        }

        String insultWord = detectInsultTrigger(lower, normalized, compactLower, compactNormalized);
        if (!insultWord.isBlank()) {
            return new Violation(RULE_INSULT, "ОСКОРБЛЕНИЕ", insultWord);
        }

        Violation learned = detectLearnedViolation(clientSafe(), lower);
        if (learned != null) {
            return learned;
        }

        String floodTrigger = detectFloodRepeatTrigger(nick, lower, now);
        if (!floodTrigger.isBlank()) {
            return new Violation(RULE_CAPS_SPAM, "ФЛУД", floodTrigger);
        }

        String capsTrigger = detectCapsTrigger(message);
        if (!capsTrigger.isBlank()) {
            return new Violation(RULE_CAPS_SPAM, "КАПС", capsTrigger);
        }
        return null;
    }

    private static boolean containsAny(String lower, String[] words) {
        for (String word : words) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first list entry that begins a word in the text, in list order, or "" for blank
     * text.
     */
    private static String findMatchedWord(String lower, String[] words) {
        if (lower == null || lower.isBlank()) {
            return "";
        }
        for (String word : words) {
            if (startsAWord(lower, word)) {
                return word;
            }
        }
        return "";
    }

    private static String findMatchedStem(String compactText, String[] stems) {
        if (compactText == null || compactText.isBlank()) {
            return "";
        }
        for (String stem : stems) {
            if (startsAWord(compactText, stem)) {
                return stem;
            }
        }
        return "";
    }

    // A word or stem counts only where a word begins with it, so "лох" is not found in "плохо".
    private static boolean startsAWord(String text, String word) {
        // Every occurrence is tried. In "плохо лох", "лох" first appears after "п", which is
        // rejected; the next occurrence follows a space, so the result is true.
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
            if (at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first argument that is non-null and non-blank, or "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null || values.length == 0) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Direct insults win outright. Profanity counts only in a directed context, and the profanity
     * word itself becomes the trigger.
     */
    private static String detectInsultTrigger(String lower, String normalized, String compactLower, String compactNormalized) {
        String directInsult = firstNonBlank(
                findMatchedWord(lower, INSULT_WORDS),
                findMatchedWord(normalized, INSULT_WORDS),
                findMatchedStem(compactLower, INSULT_STEMS),
                findMatchedStem(compactNormalized, INSULT_STEMS)
        );
        if (!directInsult.isBlank()) {
            return directInsult;
        }

        String profanity = firstNonBlank(
                findMatchedWord(lower, PROFANITY_WORDS),
                findMatchedWord(normalized, PROFANITY_WORDS),
                findMatchedStem(compactLower, PROFANITY_STEMS),
                findMatchedStem(compactNormalized, PROFANITY_STEMS)
        );
        if (profanity.isBlank()) {
            return "";
        }
        return isDirectedInsultContext(lower, normalized) ? profanity : "";
    }

    /**
     * Directed means a second-person token in either form, or the text "иди " anywhere. The latter
     * is a plain substring test, not a token match.
     */
    private static boolean isDirectedInsultContext(String lower, String normalized) {
        if (hasAnyTokenInText(lower, TARGET_MARKERS) || hasAnyTokenInText(normalized, TARGET_MARKERS)) {
            return true;
        }
        return lower.contains("иди ") || normalized.contains("иди ");
    }

    /**
     * Splits on anything other than letters, digits and underscore, then requires an exact token
     * match, so a marker inside a longer word does not count.
     */
    private static boolean hasAnyTokenInText(String text, String[] tokens) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String[] parts = text.split("[^\\p{L}\\p{N}_]+");
        if (parts.length == 0) {
            return false;
        }
        Set<String> words = new HashSet<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                words.add(part);
            }
        }
        for (String token : tokens) {
            if (words.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps Latin lookalikes to Cyrillic, turns non-alphanumerics into spaces and cuts runs of
     * three or more down to two. For example, "mamaaa!!" becomes "мамааа  ", then "мамаа", which
     * still starts with "мама".
     */
    private static String normalizeForAbuseDetection(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        // The (char) cast keeps only the low 16 bits of each lowercased code point.
        for (int cp : text.codePoints().toArray()) {
            char ch = (char) Character.toLowerCase(cp);
            char mapped = mapLookalike(ch);
            if (Character.isLetterOrDigit(mapped)) {
                out.append(mapped);
            } else {
                out.append(' ');
            }
        }
        String normalized = out.toString().replaceAll("(.)\\1{2,}", "$1$1").replaceAll("\\s+", " ").trim();
        return normalized.isBlank() ? "" : normalized;
    }

    // Maps Latin letters and symbols that look like Cyrillic ones to their Cyrillic counterparts.
    private static char mapLookalike(char ch) {
        // Only lowercase keys are listed, because the caller lowercases each code point first.
        return switch (ch) {
            case '@' -> 'а';
            case 'a' -> 'а';
            case 'o' -> 'о';
            case '0' -> 'о';
            case 'p' -> 'р';
            case 'c' -> 'с';
            case '$' -> 'с';
            case 'x' -> 'х';
            case 'y' -> 'у';
            case 'k' -> 'к';
            case 'h' -> 'н';
            case 'e' -> 'е';
            case '3' -> 'е';
            case 't' -> 'т';
            case 'b' -> 'в';
            case 'm' -> 'м';
            default -> ch;
        };
    }

    /**
     * Only the immediately previous line from the nick counts, because the history is cleared and
     * replaced on every call. "привет всем!!!" at t=0 and again at t=3000 gives the signature
     * "привет всем", which has at least 8 letters, with a 3000 ms gap inside the 800 to 14000 ms
     * band, so it is flagged. Signatures under 8 letters or digits are never flagged.
     */
    private static String detectFloodRepeatTrigger(String nick, String lowerMessage, long now) {
        String compact = lowerMessage.replaceAll("\\s+", " ").trim();
        if (compact.isBlank()) {
            return "";
        }

        String signature = normalizeForSpamSignature(compact);
        if (signature.isBlank()) {
            return "";
        }
        if (countLettersAndDigits(signature) < 8) {
            return "";
        }

        String nickKey = nick.toLowerCase(Locale.ROOT);
        synchronized (AutoMuteManager.class) {
            ArrayDeque<RecentMessage> history = recentSpamMessagesByNick.computeIfAbsent(nickKey, ignored -> new ArrayDeque<>());
            // Discards entries older than the window before the previous entry is compared.
            while (!history.isEmpty() && now - history.peekFirst().timeMs() > FLOOD_WINDOW_MS) {
                history.removeFirst();
            }

            RecentMessage previous = history.peekLast();
            boolean isFloodRepeat = previous != null
                    && signature.equals(previous.signature())
                    && now - previous.timeMs() >= FLOOD_MIN_REPEAT_INTERVAL_MS
                    && now - previous.timeMs() <= FLOOD_WINDOW_MS;

            // A repeat faster than 0.8 s is not flagged, but it becomes the new baseline, so a
            // third copy 0.9 s later is flagged.
            history.clear();
            history.addLast(new RecentMessage(signature, now));

            return isFloodRepeat ? shortenTrigger(signature, 24) : "";
        }
    }

    private static boolean hasLongRepeatingChars(String text) {
        int run = 1;
        int prev = -1;
        for (int cp : text.codePoints().toArray()) {
            if (cp == prev) {
                run++;
                if (run >= 6) {
                    return true;
                }
            } else {
                run = 1;
                prev = cp;
            }
        }
        return false;
    }

    private static boolean hasWordOrPhraseSpam(String compact) {
        String[] words = compact.split("[^\\p{L}\\p{N}_]+");
        List<String> tokens = new ArrayList<>();
        for (String word : words) {
            String token = word.trim();
            if (token.length() >= 2) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            return false;
        }

        Map<String, Integer> singleCounts = new HashMap<>();
        int maxSingleRepeat = 0;
        for (String token : tokens) {
            int next = singleCounts.merge(token, 1, Integer::sum);
            if (next > maxSingleRepeat) {
                maxSingleRepeat = next;
            }
        }
        if (maxSingleRepeat >= MIN_WORD_REPEAT_FOR_SPAM) {
            return true;
        }

        if (tokens.size() >= 6) {
            Map<String, Integer> phraseCounts = new HashMap<>();
            int maxBigramRepeat = 0;
            for (int i = 0; i + 1 < tokens.size(); i++) {
                String phrase = tokens.get(i) + " " + tokens.get(i + 1);
                int next = phraseCounts.merge(phrase, 1, Integer::sum);
                if (next > maxBigramRepeat) {
                    maxBigramRepeat = next;
                }
            }
            if (maxBigramRepeat >= MIN_BIGRAM_REPEAT_FOR_SPAM) {
                return true;
            }
        }

        if (tokens.size() >= 8) {
            Set<String> unique = new HashSet<>(tokens);
            int maxAllowedUnique = Math.max(2, tokens.size() / 4);
            if (unique.size() <= maxAllowedUnique) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPunctuationFlood(String compact) {
        int punctCount = 0;
        int repeatedRun = 1;
        int previous = -1;
        for (int cp : compact.codePoints().toArray()) {
            boolean punctuation = !Character.isLetterOrDigit(cp) && !Character.isWhitespace(cp) && cp != '_';
            if (punctuation) {
                punctCount++;
            }
            if (cp == previous && punctuation) {
                repeatedRun++;
                if (repeatedRun >= 5) {
                    return true;
                }
            } else {
                repeatedRun = 1;
                previous = cp;
            }
        }
        int length = compact.length();
        return length >= 14 && punctCount >= 7 && punctCount * 100 / Math.max(1, length) >= 35;
    }

    private static boolean hasLinkSpam(String compact) {
        return compact.contains("http://")
                || compact.contains("https://")
                || compact.contains("www.")
                || compact.contains(".ru/")
                || compact.contains(".com/");
    }

    /**
     * Counts code points, not chars, so a character outside the basic plane counts once.
     */
    private static int countLettersAndDigits(String text) {
        int result = 0;
        for (int cp : text.codePoints().toArray()) {
            if (Character.isLetterOrDigit(cp)) {
                result++;
            }
        }
        return result;
    }

    private static boolean isOverlyLongMessage(String compact) {
        if (compact.length() >= 110) {
            return true;
        }
        int words = 0;
        for (String token : compact.split("[^\\p{L}\\p{N}_]+")) {
            if (!token.isBlank()) {
                words++;
            }
        }
        return words >= 18;
    }

    /**
     * Cuts runs of three or more to two, turns punctuation into spaces and collapses whitespace:
     * "привет всем!!!" becomes "привет всем".
     */
    private static String normalizeForSpamSignature(String compact) {
        return compact
                .replaceAll("(.)\\1{2,}", "$1$1")
                .replaceAll("[^\\p{L}\\p{N}\\s_]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static boolean isSimilarSpamSignature(String left, String right) {
        if (left.equals(right)) {
            return true;
        }

        if (left.length() >= 8 && right.length() >= 8) {
            if (left.startsWith(right) || right.startsWith(left)) {
                return true;
            }
        }

        List<String> leftTokens = new ArrayList<>();
        for (String token : left.split(" ")) {
            if (!token.isBlank()) {
                leftTokens.add(token);
            }
        }

        List<String> rightTokens = new ArrayList<>();
        for (String token : right.split(" ")) {
            if (!token.isBlank()) {
                rightTokens.add(token);
            }
        }

        if (leftTokens.isEmpty() || rightTokens.isEmpty()) {
            return false;
        }

        Set<String> leftSet = new HashSet<>(leftTokens);
        Set<String> rightSet = new HashSet<>(rightTokens);
        int common = 0;
        for (String token : leftSet) {
            if (rightSet.contains(token)) {
                common++;
            }
        }

        int minSize = Math.min(leftSet.size(), rightSet.size());
        return minSize >= 3 && common >= minSize - 1;
    }

    /**
     * Per-token checks return immediately, so a single word of 3 or more letters that is at least
     * 90% upper triggers, even in an otherwise lowercase message. Whole-message checks follow. The
     * last check needs at least two words that are 85% or more upper, making up at least half of
     * the words. For "OK HI", neither message rule applies with 4 letters, but the two strong
     * words give 2*2 >= 2, so the trigger is "OK".
     */
    private static String detectCapsTrigger(String message) {
        String[] tokens = message.split("\\s+");
        int strongUpperWords = 0;
        int normalWords = 0;
        String firstStrongToken = "";
        for (String token : tokens) {
            int letters = 0;
            int upper = 0;
            for (int cp : token.codePoints().toArray()) {
                if (Character.isLetter(cp)) {
                    letters++;
                    if (Character.isUpperCase(cp)) {
                        upper++;
                    }
                }
            }
            if (letters >= 2) {
                normalWords++;
            }
            if (letters >= 3 && upper == letters) {
                return shortenTrigger(cleanTokenForTrigger(token), 18);
            }
            if (letters >= 3 && upper * 100 >= letters * 90) {
                return shortenTrigger(cleanTokenForTrigger(token), 18);
            }
            if (letters >= 2 && upper * 100 >= letters * 85) {
                strongUpperWords++;
                if (firstStrongToken.isBlank()) {
                    firstStrongToken = cleanTokenForTrigger(token);
                }
            }
        }

        int letters = 0;
        int upper = 0;
        for (int cp : message.codePoints().toArray()) {
            if (Character.isLetter(cp)) {
                letters++;
                if (Character.isUpperCase(cp)) {
                    upper++;
                }
            }
        }

        // A short shout of one word with 3 or more letters, all upper, returns the whole message
        // as preview.
        if (letters >= 3 && normalWords <= 1 && upper == letters) {
            String preview = shortenTrigger(message.replaceAll("\\s+", " ").trim(), 24);
            return preview.isBlank() ? firstStrongToken : preview;
        }
        // 85% upper across 5 or more letters returns a preview of the whole message. If the
        // preview is blank, the first strong token is used instead.
        if (letters >= 5 && upper * 100 >= letters * 85) {
            String preview = shortenTrigger(message.replaceAll("\\s+", " ").trim(), 24);
            return preview.isBlank() ? firstStrongToken : preview;
        }
        if (strongUpperWords >= 2 && strongUpperWords * 2 >= Math.max(2, normalWords)) {
            return shortenTrigger(firstStrongToken, 18);
        }
        return "";
    }

    /**
     * ruleId must be non-null, since a cache miss calls ruleId.equals. Only rules that are
     * punishable and of the mute command type are found; others return null.
     */
    private static RuleEntry resolveRule(String ruleId) {
        RuleEntry cached = ruleCache.get(ruleId);
        if (cached != null) {
            return cached;
        }
        for (RuleEntry rule : RulesRepository.getRules()) {
            if (ruleId.equals(rule.id()) && rule.punishable() && "mute".equalsIgnoreCase(rule.commandType())) {
                ruleCache.put(ruleId, rule);
                return rule;
            }
        }
        return null;
    }

    /**
     * Each rule's score is the sum of learned token scores whose token begins a word in the
     * message. The highest score wins, with ties kept by whichever comes first in map order, and
     * at least 3 is needed. Learned tokens {a:2, b:1} both present give 3, which qualifies. A 2.2
     * winner still needs detectInsultTrigger to find a trigger. Rule ids other than 2.2 and 2.5
     * yield null.
     */
    private static Violation detectLearnedViolation(class_310 client, String lowerMessage) {
        ensureLearningLoaded(client);
        String bestRule = "";
        int bestScore = 0;
        synchronized (AutoMuteManager.class) {
            for (Map.Entry<String, Map<String, Integer>> entry : learnedTokenScoresByRule.entrySet()) {
                int score = 0;
                for (Map.Entry<String, Integer> tokenEntry : entry.getValue().entrySet()) {
                    if (startsAWord(lowerMessage, tokenEntry.getKey())) {
                        score += tokenEntry.getValue();
                    }
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestRule = entry.getKey();
                }
            }
        }
        if (bestRule.isBlank() || bestScore < 3) {
            return null;
        }
        return switch (bestRule) {
            // The trigger is a relatives word if one is present, else blank; the alert is still
            // raised.
            case RULE_RELATIVES -> new Violation(RULE_RELATIVES, "ОСК/РОДНЫЕ", findMatchedWord(lowerMessage, RELATIVE_WORDS));
            case RULE_INSULT -> {
                String normalized = normalizeForAbuseDetection(lowerMessage);
                String compactLower = lowerMessage.replaceAll(SPACED_LETTER_GAP, "");
                String compactNormalized = normalized.replaceAll(SPACED_LETTER_GAP, "");
                String trigger = detectInsultTrigger(lowerMessage, normalized, compactLower, compactNormalized);
                yield trigger.isBlank() ? null : new Violation(RULE_INSULT, "ОСКОРБЛЕНИЕ", trigger);
            }
            default -> null;
        };
    }

    /**
     * Recomputes a HUD trigger for the rule the AI chose. Unknown rules, and 2.1 with a reason
     * other than caps or flood, give "".
     */
    private static String extractTriggerForRule(String ruleId, String reason, String message) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        String safeReason = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (RULE_CAPS_SPAM.equals(ruleId) && safeReason.contains("капс")) {
            return detectCapsTrigger(message);
        }
        if (RULE_CAPS_SPAM.equals(ruleId) && safeReason.contains("флуд")) {
            return shortenTrigger(normalizeForSpamSignature(lower), 24);
        }
        if (RULE_INSULT.equals(ruleId)) {
            String normalized = normalizeForAbuseDetection(lower);
            String compactLower = lower.replaceAll(SPACED_LETTER_GAP, "");
            String compactNormalized = normalized.replaceAll(SPACED_LETTER_GAP, "");
            return detectInsultTrigger(lower, normalized, compactLower, compactNormalized);
        }
        if (RULE_RELATIVES.equals(ruleId)) {
            return findMatchedWord(lower, RELATIVE_WORDS);
        }
        return "";
    }

    /**
     * A mute rule gets the mute wording; any other command type gets the ban wording.
     */
    private static String appealLine(RuleEntry rule) {
        String noun = "mute".equalsIgnoreCase(rule.commandType()) ? "мут" : "бан";
        return "Обжаловать " + noun + " " + APPEAL_URL;
    }

    /**
     * Uses the rule text collapsed to one line and cut to 48 characters plus "…". Because
     * resolveRule finds only mute rules, ban-type or unknown ids fall back to the id itself.
     */
    private static String ruleReasonLabel(String ruleId) {
        RuleEntry rule = resolveRule(ruleId);
        if (rule == null) {
            return ruleId;
        }
        String text = rule.text();
        if (text == null || text.isBlank()) {
            return ruleId;
        }
        String compact = text.replaceAll("\\s+", " ").trim();
        if (compact.length() <= 48) {
            return compact;
        }
        return compact.substring(0, 48) + "…";
    }

    /**
     * Vanilla "<Nick> text" is tried first. If that match yields a blank nick or message, it falls
     * through to separator parsing rather than failing.
     */
    private static ParsedLine parseRawLine(class_310 client, String raw) {
        String text = normalizeMessage(raw);
        if (text.isBlank()) {
            return null;
        }
        Matcher vanilla = VANILLA_CHAT_PATTERN.matcher(text);
        if (vanilla.matches()) {
            String nick = vanilla.group(1);
            String message = normalizeMessage(vanilla.group(2));
            if (!nick.isBlank() && !message.isBlank()) {
                return new ParsedLine(nick, message);
            }
        }

        return parseBySeparators(client, text);
    }

    /**
     * Accepts the line only if MineHelperClient returns a non-blank nick. The message is the text
     * after the first separator, or the whole line if there is no usable separator.
     */
    private static ParsedLine fallbackParseRawLine(class_310 client, String raw) {
        String text = normalizeMessage(raw);
        if (text.isBlank()) {
            return null;
        }
        String nick = MineHelperClient.extractNickFromRawText(client, text);
        if (nick.isBlank()) {
            return null;
        }
        String tail = extractTailMessage(text);
        String message = normalizeMessage(tail.isBlank() ? text : tail);
        if (message.isBlank()) {
            return null;
        }
        return new ParsedLine(nick, message);
    }

    /**
     * The first separator that both splits the line and yields a nick wins. In "[VIP] Steve_2 » hi
     * there", the split at " » " leaves "[VIP] Steve_2" and "hi there".
     */
    private static ParsedLine parseBySeparators(class_310 client, String text) {
        for (String separator : CHAT_SEPARATORS_SPACED) {
            ParsedLine parsed = trySplitBySeparator(client, text, separator);
            if (parsed != null) {
                return parsed;
            }
        }
        for (String separator : CHAT_SEPARATORS_FALLBACK) {
            ParsedLine parsed = trySplitBySeparator(client, text, separator);
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * Only the first occurrence of the separator is tried. It must have text on both sides: idx 0
     * and a separator at the very end are both rejected.
     */
    private static ParsedLine trySplitBySeparator(class_310 client, String text, String separator) {
        int idx = text.indexOf(separator);
        if (idx <= 0 || idx >= text.length() - separator.length()) {
            return null;
        }
        String left = text.substring(0, idx).trim();
        String right = text.substring(idx + separator.length()).trim();
        if (right.isBlank()) {
            return null;
        }

        String nick = extractLikelyNick(client, left);
        if (nick.isBlank()) {
            // If the prefix holds no usable nick, the whole line is searched instead.
            nick = MineHelperClient.extractNickFromRawText(client, text);
        }
        if (nick.isBlank()) {
            return null;
        }
        return new ParsedLine(nick, right);
    }

    /**
     * Uses the same separator order and the same edges as trySplitBySeparator. Returns the input
     * unchanged when nothing splits it.
     */
    private static String extractTailMessage(String text) {
        for (String separator : CHAT_SEPARATORS_SPACED) {
            int idx = text.indexOf(separator);
            if (idx > 0 && idx < text.length() - separator.length()) {
                return text.substring(idx + separator.length()).trim();
            }
        }
        for (String separator : CHAT_SEPARATORS_FALLBACK) {
            int idx = text.indexOf(separator);
            if (idx > 0 && idx < text.length() - separator.length()) {
                return text.substring(idx + separator.length()).trim();
            }
        }
        return text;
    }

    /**
     * Candidates are the nick-shaped tokens of the prefix, checked from right to left. The order
     * of preference is an online nick, then one with an underscore or digit, then the rightmost
     * candidate. For "[VIP] Steve_2", the candidates are "VIP" and "Steve_2". isOnlineNick returns
     * true without a client or handler, and then the rightmost candidate wins at once.
     */
    private static String extractLikelyNick(class_310 client, String leftPart) {
        String[] tokens = leftPart.split("[^A-Za-z0-9_]+");
        List<String> candidates = new ArrayList<>();
        for (String token : tokens) {
            String trimmed = token.trim();
            if (!NICK_TOKEN_PATTERN.matcher(trimmed).matches()) {
                continue;
            }
            candidates.add(trimmed);
        }
        if (!candidates.isEmpty()) {
            for (int i = candidates.size() - 1; i >= 0; i--) {
                String candidate = candidates.get(i);
                if (isOnlineNick(client, candidate)) {
                    return candidate;
                }
            }
        } else {
            // With no nick-shaped token, the lookup is left to MineHelperClient.
            return MineHelperClient.extractNickFromRawText(client, leftPart);
        }

        for (int i = candidates.size() - 1; i >= 0; i--) {
            String candidate = candidates.get(i);
            if (candidate.contains("_") || candidate.matches(".*\\d.*")) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * The caller must hold the class lock; every call in this class is made inside a synchronized
     * block. Entries are kept as follows: alert fingerprints 8 s, source fingerprints 2.7 s,
     * pending AI checks 25 s, chat context 120 s, flood history 28 s. Empty flood deques are
     * removed.
     */
    private static void cleanupOldFingerprints(long now) {
        recentFingerprints.entrySet().removeIf(entry -> now - entry.getValue() > DUPLICATE_WINDOW_MS);
        recentSourceFingerprints.entrySet().removeIf(entry -> now - entry.getValue() > (SOURCE_DUPLICATE_WINDOW_MS * 6L));
        pendingAiChecks.entrySet().removeIf(entry -> now - entry.getValue() > AI_PENDING_TTL_MS);
        while (!recentChatContext.isEmpty() && now - recentChatContext.peekFirst().timeMs() > CHAT_CONTEXT_TTL_MS) {
            recentChatContext.removeFirst();
        }
        recentSpamMessagesByNick.entrySet().removeIf(entry -> {
            ArrayDeque<RecentMessage> history = entry.getValue();
            while (!history.isEmpty() && now - history.peekFirst().timeMs() > (FLOOD_WINDOW_MS * 2L)) {
                history.removeFirst();
            }
            return history.isEmpty();
        });
    }

    /**
     * Keys the per-nick queue by lowercased nick but keeps the original casing for the shared
     * context. "Steve" is stored under "steve" and shown as "Steve".
     */
    private static void rememberMessage(String nickRaw, String messageRaw) {
        String nick = nickRaw == null ? "" : nickRaw.trim().toLowerCase(Locale.ROOT);
        String displayNick = nickRaw == null ? nick : nickRaw.trim();
        String message = normalizeMessage(messageRaw);
        if (nick.isBlank() || message.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (AutoMuteManager.class) {
            cleanupOldFingerprints(now);
            ArrayDeque<String> queue = recentMessagesByNick.computeIfAbsent(nick, k -> new ArrayDeque<>());
            queue.addLast(message);
            while (queue.size() > MAX_RECENT_PER_NICK) {
                queue.removeFirst();
            }
            recentChatContext.addLast(new ChatContextLine(displayNick.isBlank() ? nick : displayNick, message, now));
            while (recentChatContext.size() > MAX_GLOBAL_CONTEXT_LINES) {
                recentChatContext.removeFirst();
            }
        }
    }

    /**
     * Lists up to 5 of the player's recent lines, then up to 10 shared lines, then the checked
     * message. The caller has usually remembered the checked line already, so it tends to appear
     * in those lists as well. A 1500-character result loses its first 400 characters.
     */
    private static String buildAiContext(String nick, String message) {
        String nickKey = nick == null ? "" : nick.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        synchronized (AutoMuteManager.class) {
            ArrayDeque<String> sameNick = recentMessagesByNick.get(nickKey);
            if (sameNick != null && !sameNick.isEmpty()) {
                out.append("Последние сообщения игрока ").append(nick).append(":\n");
                int skip = Math.max(0, sameNick.size() - 5);
                int index = 0;
                for (String line : sameNick) {
                    if (index++ < skip) {
                        continue;
                    }
                    out.append("- ").append(line).append('\n');
                }
            }
            if (!recentChatContext.isEmpty()) {
                out.append("Последние строки общего чата:\n");
                int skip = Math.max(0, recentChatContext.size() - 10);
                int index = 0;
                for (ChatContextLine line : recentChatContext) {
                    if (index++ < skip) {
                        continue;
                    }
                    out.append('<').append(line.nick()).append("> ").append(line.message()).append('\n');
                }
            }
        }
        if (message != null && !message.isBlank()) {
            out.append("Проверяемое сообщение: ").append(message).append('\n');
        }
        String context = out.toString().trim();
        if (context.length() <= AI_CONTEXT_MAX_CHARS) {
            return context;
        }
        return context.substring(context.length() - AI_CONTEXT_MAX_CHARS);
    }

    /**
     * Learns only for rules 2.2 and 2.5 and only from one message. Each distinct token of that
     * message adds 1 to its score. The learning file is loaded before any score changes, because
     * the load replaces the whole map and would otherwise wipe the new increments.
     */
    private static void learnFromPunishment(class_310 client, String nickRaw, String ruleId, String directMessage) {
        if (!RULE_ID_PATTERN.matcher(ruleId).matches()) {
            return;
        }
        if (!RULE_INSULT.equals(ruleId) && !RULE_RELATIVES.equals(ruleId)) {
            return;
        }
        ensureLearningLoaded(client);
        String nick = nickRaw == null ? "" : nickRaw.trim().toLowerCase(Locale.ROOT);
        List<String> messages = new ArrayList<>();
        if (directMessage != null && !directMessage.isBlank()) {
            messages.add(directMessage);
        }
        synchronized (AutoMuteManager.class) {
            ArrayDeque<String> recent = recentMessagesByNick.get(nick);
            // Only the punished message is learned: the alert's own, else the player's latest line.
            // The player's other recent lines are ordinary chat and would teach common words.
            if (messages.isEmpty() && recent != null && !recent.isEmpty()) {
                messages.add(recent.getLast());
            }
        }
        if (messages.isEmpty()) {
            return;
        }

        synchronized (AutoMuteManager.class) {
            Map<String, Integer> scores = learnedTokenScoresByRule.computeIfAbsent(ruleId, k -> new HashMap<>());
            for (String msg : messages) {
                for (String token : tokenizeForLearning(msg)) {
                    scores.merge(token, 1, Integer::sum);
                }
            }
            pruneTokenMap(scores);
        }
        saveLearningAsync(client);
    }

    /**
     * Keeps lowercase tokens of 3 to 20 characters that are not all digits, without repeats, and
     * at most 8 of them. "ты ты урод 123 ok" gives ["урод"], since "ты" and "ok" are too short and
     * "123" is all digits.
     */
    private static List<String> tokenizeForLearning(String message) {
        String lower = normalizeMessage(message).toLowerCase(Locale.ROOT);
        String[] raw = lower.split("[^\\p{L}\\p{N}_]+");
        List<String> result = new ArrayList<>();
        Set<String> uniq = new HashSet<>();
        for (String token : raw) {
            if (token.length() < 3 || token.length() > 20) {
                continue;
            }
            if (token.chars().allMatch(Character::isDigit)) {
                continue;
            }
            if (uniq.add(token)) {
                result.add(token);
            }
            if (result.size() >= 8) {
                break;
            }
        }
        return result;
    }

    /**
     * Keeps the 400 highest-scored tokens. Ties at the cut are decided by map iteration order, so
     * with 401 entries one of the lowest-scored tokens goes. The keys are collected into a list
     * before removal because the map cannot be modified while it is being streamed.
     */
    private static void pruneTokenMap(Map<String, Integer> scores) {
        if (scores.size() <= MAX_TOKENS_PER_RULE) {
            return;
        }
        scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .skip(MAX_TOKENS_PER_RULE)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(scores::remove);
    }

    /**
     * The file is read outside the lock. A caller that arrives during the read sees learningLoaded
     * already set and works with the map as it stands. A file that cannot be read or parsed is
     * logged once and never retried.
     */
    private static void ensureLearningLoaded(class_310 client) {
        synchronized (AutoMuteManager.class) {
            if (learningLoaded) {
                return;
            }
            learningLoaded = true;
        }
        Path file = learningFile(client);
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, Map<String, Integer>> loaded = GSON.fromJson(reader, LEARNED_TYPE);
            if (loaded == null) {
                return;
            }
            synchronized (AutoMuteManager.class) {
                learnedTokenScoresByRule.clear();
                for (Map.Entry<String, Map<String, Integer>> entry : loaded.entrySet()) {
                    // Each inner map is copied, so the scores live in mutable HashMaps that
                    // learnFromPunishment can merge into.
                    learnedTokenScoresByRule.put(entry.getKey(), new HashMap<>(entry.getValue()));
                }
            }
        } catch (Exception e) {
            MineHelperMod.LOGGER.warn("Failed to load MineHelper learning file", e);
        }
    }

    /**
     * Takes a deep copy under the lock and marks it as the newest pending save. Later edits do not
     * reach this snapshot.
     */
    private static void saveLearningAsync(class_310 client) {
        Path file = learningFile(client);
        if (file == null) {
            return;
        }
        Map<String, Map<String, Integer>> snapshot = new HashMap<>();
        synchronized (AutoMuteManager.class) {
            for (Map.Entry<String, Map<String, Integer>> entry : learnedTokenScoresByRule.entrySet()) {
                snapshot.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
            pendingLearningSave = snapshot;
        }
        class_156.method_27958().execute(() -> {
            // Saves run one at a time under the class lock, and a save that a newer one has replaced
            // writes nothing, so the file always ends with the newest scores.
            synchronized (AutoMuteManager.class) {
                if (pendingLearningSave != snapshot) {
                    return;
                }
                try {
                    Files.createDirectories(file.getParent());
                    try (Writer writer = Files.newBufferedWriter(
                            file,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE
                    )) {
                        GSON.toJson(snapshot, writer);
                    }
                } catch (IOException e) {
                    MineHelperMod.LOGGER.warn("Failed to save MineHelper learning file", e);
                }
            }
        });
    }

    /**
     * Resolves config/minehelper_auto_learning.json under the directory from field_1697. Returns
     * null when neither the given nor the current class_310 has it, and callers then skip the load
     * or save.
     */
    private static Path learningFile(class_310 client) {
        class_310 use = client != null ? client : clientSafe();
        if (use == null || use.field_1697 == null) {
            return null;
        }
        return use.field_1697.toPath().resolve("config").resolve("minehelper_auto_learning.json");
    }

    /**
     * With a file, Boolean fields that are null keep their current values, the access key falls
     * back to the premium key, and the unlocked flags follow non-blank keys. Without premium, all
     * modes go off. A read error leaves the defaults as they were.
     */
    private static void ensureSettingsLoaded(class_310 client) {
        synchronized (AutoMuteManager.class) {
            if (settingsLoaded) {
                return;
            }
            settingsLoaded = true;
        }
        Path file = settingsFile(client);
        if (file != null && Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                SettingsData loaded = GSON.fromJson(reader, SettingsData.class);
                if (loaded == null) {
                    return;
                }
                synchronized (AutoMuteManager.class) {
                    if (loaded.autoMode != null) {
                        enabled = loaded.autoMode;
                    }
                    if (loaded.aiMode != null) {
                        aiModeEnabled = loaded.aiMode;
                    }
                    if (loaded.autoPunishMode != null) {
                        autoPunishEnabled = loaded.autoPunishMode;
                    }
                    accessKey = normalizePremiumKey(loaded.accessKey);
                    premiumKey = normalizePremiumKey(loaded.premiumKey);
                    if (accessKey.isBlank() && !premiumKey.isBlank()) {
                        accessKey = premiumKey;
                    }
                    moderatorNick = normalizeNick(loaded.moderatorNick);
                    accessUnlocked = !accessKey.isBlank();
                    premiumUnlocked = !premiumKey.isBlank();
                    if (!premiumUnlocked) {
                        enabled = false;
                        aiModeEnabled = false;
                        autoPunishEnabled = false;
                    }
                }
            } catch (Exception e) {
                MineHelperMod.LOGGER.warn("Failed to load MineHelper auto settings", e);
            }
            return;
        }
        // Without a file, the same rules apply to the in-memory defaults. Both keys start blank,
        // so premium stays locked and the default enabled=true becomes false.
        synchronized (AutoMuteManager.class) {
            accessKey = normalizePremiumKey(accessKey);
            premiumKey = normalizePremiumKey(premiumKey);
            if (accessKey.isBlank() && !premiumKey.isBlank()) {
                accessKey = premiumKey;
            }
            accessUnlocked = !accessKey.isBlank();
            premiumUnlocked = !premiumKey.isBlank();
            moderatorNick = normalizeNick(moderatorNick);
            if (!premiumUnlocked) {
                enabled = false;
                aiModeEnabled = false;
                autoPunishEnabled = false;
            }
        }
    }

    /**
     * Copies every setting into a fresh SettingsData under the lock. Only the newest copy is
     * written, through the same identity check used for learning.
     */
    private static void saveSettingsAsync(class_310 client) {
        Path file = settingsFile(client);
        if (file == null) {
            return;
        }
        SettingsData data = new SettingsData();
        synchronized (AutoMuteManager.class) {
            data.autoMode = enabled;
            data.aiMode = aiModeEnabled;
            data.autoPunishMode = autoPunishEnabled;
            data.accessKey = accessKey;
            data.premiumKey = premiumKey;
            data.moderatorNick = moderatorNick;
            pendingSettingsSave = data;
        }
        class_156.method_27958().execute(() -> {
            // As with the learning file: one save at a time, and only the newest one writes.
            synchronized (AutoMuteManager.class) {
                if (pendingSettingsSave != data) {
                    return;
                }
                try {
                    Files.createDirectories(file.getParent());
                    try (Writer writer = Files.newBufferedWriter(
                            file,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE
                    )) {
                        GSON.toJson(data, writer);
                    }
                } catch (IOException e) {
                    MineHelperMod.LOGGER.warn("Failed to save MineHelper auto settings", e);
                }
            }
        });
    }

    private static Path settingsFile(class_310 client) {
        class_310 use = client != null ? client : clientSafe();
        if (use == null || use.field_1697 == null) {
            return null;
        }
        return use.field_1697.toPath().resolve("config").resolve("minehelper_auto_settings.json");
    }

    /**
     * Gson mapping of the settings file; the field names are the JSON keys. The Boolean wrappers
     * let a missing key read as null, so the current value is kept rather than forced to false.
     */
    @Environment(EnvType.CLIENT)
    private static final class SettingsData {
        Boolean autoMode;
        Boolean aiMode;
        Boolean autoPunishMode;
        String accessKey;
        String premiumKey;
        String moderatorNick;
    }

    private static class_310 clientSafe() {
        return class_310.method_1551();
    }

    /**
     * Treats the nick as online when there is no client or no handler, so extractLikelyNick can
     * still choose. Otherwise the nick counts as online when method_73471 returns non-null for it.
     */
    private static boolean isOnlineNick(class_310 client, String nick) {
        if (nick == null || nick.isBlank()) {
            return false;
        }
        if (client == null) {
            return true;
        }
        class_634 networkHandler = client.method_1562();
        if (networkHandler == null) {
            return true;
        }
        return networkHandler.method_73471(nick) != null;
    }

    /**
     * Strips leading and trailing characters other than letters, digits and underscore, keeping
     * inner ones: "(ЭТО!!)" becomes "ЭТО".
     */
    private static String cleanTokenForTrigger(String token) {
        if (token == null) {
            return "";
        }
        return token.replaceAll("^[^\\p{L}\\p{N}_]+", "")
                .replaceAll("[^\\p{L}\\p{N}_]+$", "")
                .trim();
    }

    /**
     * Collapses whitespace, then cuts at limit characters and appends "…". A 30-character text
     * with limit 24 becomes its first 24 characters plus "…".
     */
    private static String shortenTrigger(String raw, int limit) {
        if (raw == null) {
            return "";
        }
        String text = raw.replaceAll("\\s+", " ").trim();
        if (text.isBlank()) {
            return "";
        }
        if (text.length() <= limit) {
            return text;
        }
        return text.substring(0, limit) + "…";
    }

    private static String normalizeMessage(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace('\u00A0', ' ')
                .replaceAll("(?i)§[0-9A-FK-ORX]", "")
                .replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\u2060]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Removes a leading "<Nick>", a "[tag] Nick:" prefix or a bare "Nick:" prefix,
     * case-insensitively, so the nick does not feed the detectors. The nick is regex-quoted, so
     * underscores and other characters match literally. "[VIP] Steve » hi" with nick Steve becomes
     * "hi".
     */
    private static String sanitizeMessageForModeration(String nick, String message) {
        if (message == null) {
            return "";
        }
        String out = message.trim();
        if (nick != null && !nick.isBlank()) {
            String quotedNick = Pattern.quote(nick.trim());
            out = out.replaceFirst("(?i)^<\\s*" + quotedNick + "\\s*>\\s*", "");
            out = out.replaceFirst("(?i)^\\[.*?\\]\\s*" + quotedNick + "\\s*[:>»→\\-]+\\s*", "");
            out = out.replaceFirst("(?i)^" + quotedNick + "\\s*[:>»→\\-]+\\s*", "");
        }
        return normalizeMessage(out);
    }
}
