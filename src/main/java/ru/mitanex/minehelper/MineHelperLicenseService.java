/*
 * Checks a license key and moderator nick against a remote HTTP license API and keeps the latest
 * outcome in two static snapshots, one for premium and one for access. Each check loads optional
 * overrides from a config file once and resolves a client id. It then posts the same JSON body to
 * each API base in turn until one gives a definite answer. The base that accepts the key becomes
 * apiBase, so it is tried first next time. The async revalidation methods run at most once per two
 * minutes each, run the check on the executor from class_156.method_27958(), and hand the result
 * to AutoMuteManager through mc.execute.
 */
package ru.mitanex.minehelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * Premium and access gate backed by the MineHelper license API.
 * API can be overridden via config/minehelper_license.json:
 * {
 *   "api_base": "...",
 *   "timeout_ms": 5000
 * }
 * timeout_ms is only accepted between 1500 and 20000.
 */
@Environment(EnvType.CLIENT)
public final class MineHelperLicenseService {
    /**
     * Starting value of apiBase, so before any override or success it heads the candidate list.
     * Afterwards it is tried second, unless it is again the current apiBase.
     */
    private static final String DEFAULT_API_BASE = "http://203.0.113.10/minehelper-api";
    /**
     * Tried after the primary and default bases, in array order. apiBaseCandidates drops any entry
     * that, with a trailing slash removed, is already in the list.
     */
    private static final String[] API_BASE_FALLBACKS = new String[] {
            "https://admin.license-host.example/minehelper-api",
            "http://admin.license-host.example/minehelper-api",
            "https://license-host.example/minehelper-api",
            "http://license-host.example/minehelper-api"
    };
    /**
     * Per-request limit on the whole exchange. It is separate from the fixed 3000 ms connect
     * timeout set on HTTP below.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * 2 * 60 * 1000 = 120000 ms, the minimum gap between two runs of the same revalidation method.
     */
    private static final long REVALIDATE_TTL_MS = 2 * 60 * 1000L;
    private static final Gson GSON = new Gson();
    /**
     * One client shared by every request, including those sent from executor tasks.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(3000))
            .build();

    /**
     * Set on the first ensureLoaded call even when no file is read, so the config is read at most
     * once per process.
     */
    private static boolean loaded;
    /**
     * Replaced by ensureLoaded from the config and by any base that returns an accepting 2xx
     * answer.
     */
    private static String apiBase = DEFAULT_API_BASE;
    private static int timeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * Throttle timestamps for the two revalidation methods, each read and written only under the
     * class lock.
     */
    private static long lastAccessRevalidateAt = 0L;
    private static long lastRevalidateAt = 0L;
    /**
     * Volatile because the validate methods can write these from executor threads while the
     * getters read them elsewhere.
     */
    private static volatile PremiumStatusSnapshot lastStatus = PremiumStatusSnapshot.unknown();
    private static volatile AccessStatusSnapshot lastAccessStatus = AccessStatusSnapshot.unknown();

    private MineHelperLicenseService() {
    }

    /**
     * Succeeds only when a base answers 2xx with ok, access and premium all true. A blank key or
     * an invalid nick fails at once with no request. Every outcome also overwrites lastStatus, and
     * every path except those two early ones overwrites lastAccessStatus.
     */
    public static LicenseCheckResult validatePremium(class_310 client, String rawKey, String moderatorNick) {
        ensureLoaded(client);
        // Line breaks become spaces, the ends are trimmed and letters are uppercased, so "
        // abc-12\n" is sent as "ABC-12".
        String key = normalize(rawKey).toUpperCase(Locale.ROOT);
        String nick = sanitizeNick(moderatorNick);
        if (key.isBlank()) {
            lastStatus = PremiumStatusSnapshot.failed("missing_key");
            return LicenseCheckResult.fail("missing_key");
        }
        if (nick.isBlank()) {
            lastStatus = PremiumStatusSnapshot.failed("missing_moderator_nick");
            return LicenseCheckResult.fail("missing_moderator_nick");
        }

        // May create the client id file on first use.
        String hwid = resolveClientId(client);
        // The list is taken once, so an apiBase change during the loop does not reorder this
        // attempt.
        List<String> bases = apiBaseCandidates();
        String lastNetworkError = "";
        for (String base : bases) {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", key);
            req.addProperty("moderator_nick", nick);
            req.addProperty("hwid", hwid);
            req.addProperty("client_version", "0.1.0");

            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v1/client/license/validate"))
                        .timeout(Duration.ofMillis(timeoutMs))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(req)))
                        .build();
                HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                int code = response.statusCode();
                String body = response.body() == null ? "" : response.body().trim();
                // An empty body moves to the next base without setting lastNetworkError. If every
                // base answers empty, the final reason is "network_error".
                if (body.isBlank()) {
                    continue;
                }
                // A body that is not a JSON object throws here and is handled like a network
                // failure.
                JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                boolean ok = obj.has("ok") && obj.get("ok").getAsBoolean();
                // If access is absent it follows ok, premium defaults to false, and a missing
                // reason becomes "active" or "rejected" depending on ok.
                boolean access = obj.has("access") ? obj.get("access").getAsBoolean() : ok;
                boolean premium = obj.has("premium") && obj.get("premium").getAsBoolean();
                String reason = obj.has("reason") ? obj.get("reason").getAsString() : (ok ? "active" : "rejected");
                String expiresAt = obj.has("expires_at") && !obj.get("expires_at").isJsonNull()
                        ? obj.get("expires_at").getAsString() : "";
                String remainingHuman = obj.has("remaining_human") && !obj.get("remaining_human").isJsonNull()
                        ? obj.get("remaining_human").getAsString() : "";
                // Stays null when the field is absent, JSON null or not readable as a long.
                Long remainingSeconds = null;
                if (obj.has("remaining_seconds") && !obj.get("remaining_seconds").isJsonNull()) {
                    try {
                        remainingSeconds = obj.get("remaining_seconds").getAsLong();
                    } catch (Exception ignored) {
                        remainingSeconds = null;
                    }
                }
                String plan = obj.has("plan") && !obj.get("plan").isJsonNull() ? obj.get("plan").getAsString() : "";
                String rank = obj.has("rank") && !obj.get("rank").isJsonNull() ? obj.get("rank").getAsString() : "";

                if (code >= 200 && code < 300 && ok && access && premium) {
                    apiBase = base;
                    lastAccessStatus = AccessStatusSnapshot.active(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank, base, true);
                    lastStatus = PremiumStatusSnapshot.active(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank, base);
                    return LicenseCheckResult.ok(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank);
                }
                // The key grants access but no premium. The access snapshot is recorded as active
                // with premium false, while this call fails with "not_premium_plan" and tries no
                // further base.
                if (code >= 200 && code < 300 && ok && access && !premium) {
                    apiBase = base;
                    lastAccessStatus = AccessStatusSnapshot.active(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank, base, false);
                    lastStatus = PremiumStatusSnapshot.failed("not_premium_plan");
                    return LicenseCheckResult.fail("not_premium_plan");
                }
                // Codes below 200 or from 500 up count as transient. For example 503 is recorded
                // as "http_503" and the next base is tried.
                if (code < 200 || code >= 500) {
                    lastNetworkError = "http_" + code;
                    continue;
                }
                // A 2xx with ok or access false, or a 3xx or 4xx with a body, is a final rejection
                // and no further base is tried. The snapshots keep the reason as given, but a
                // blank one is returned as the code. For example a 403 with reason "" returns
                // "http_403".
                lastAccessStatus = AccessStatusSnapshot.failed(reason);
                lastStatus = PremiumStatusSnapshot.failed(reason);
                return LicenseCheckResult.fail(reason.isBlank() ? ("http_" + code) : reason);
            } catch (Exception e) {
                lastNetworkError = "network_error";
                MineHelperMod.LOGGER.debug("MineHelper license validation failed on {}: {}", base, e.toString());
            }
        }
        // Reached only when no base gave a final answer. The reason is the last transient error
        // recorded, or "network_error".
        String reason = lastNetworkError.isBlank() ? "network_error" : lastNetworkError;
        lastAccessStatus = AccessStatusSnapshot.failed(reason);
        lastStatus = PremiumStatusSnapshot.failed(reason);
        return LicenseCheckResult.fail(reason);
    }

    /**
     * Same request and base loop as validatePremium, but any 2xx with ok and access true is
     * accepted, with premium reported as a flag. This method reads and writes only
     * lastAccessStatus; lastStatus is left as it was.
     */
    public static AccessCheckResult validateAccess(class_310 client, String rawKey, String moderatorNick) {
        ensureLoaded(client);
        String key = normalize(rawKey).toUpperCase(Locale.ROOT);
        String nick = sanitizeNick(moderatorNick);
        if (key.isBlank()) {
            lastAccessStatus = AccessStatusSnapshot.failed("missing_key");
            return AccessCheckResult.fail("missing_key");
        }
        if (nick.isBlank()) {
            lastAccessStatus = AccessStatusSnapshot.failed("missing_moderator_nick");
            return AccessCheckResult.fail("missing_moderator_nick");
        }

        String hwid = resolveClientId(client);
        List<String> bases = apiBaseCandidates();
        String lastNetworkError = "";
        for (String base : bases) {
            JsonObject req = new JsonObject();
            req.addProperty("license_key", key);
            req.addProperty("moderator_nick", nick);
            req.addProperty("hwid", hwid);
            req.addProperty("client_version", "0.1.0");

            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v1/client/license/validate"))
                        .timeout(Duration.ofMillis(timeoutMs))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(req)))
                        .build();
                HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                int code = response.statusCode();
                String body = response.body() == null ? "" : response.body().trim();
                if (body.isBlank()) {
                    continue;
                }
                JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
                boolean ok = obj.has("ok") && obj.get("ok").getAsBoolean();
                boolean access = obj.has("access") ? obj.get("access").getAsBoolean() : ok;
                boolean premium = obj.has("premium") && obj.get("premium").getAsBoolean();
                String reason = obj.has("reason") ? obj.get("reason").getAsString() : (ok ? "active" : "rejected");
                String expiresAt = obj.has("expires_at") && !obj.get("expires_at").isJsonNull()
                        ? obj.get("expires_at").getAsString() : "";
                String remainingHuman = obj.has("remaining_human") && !obj.get("remaining_human").isJsonNull()
                        ? obj.get("remaining_human").getAsString() : "";
                Long remainingSeconds = null;
                if (obj.has("remaining_seconds") && !obj.get("remaining_seconds").isJsonNull()) {
                    try {
                        remainingSeconds = obj.get("remaining_seconds").getAsLong();
                    } catch (Exception ignored) {
                        remainingSeconds = null;
                    }
                }
                String plan = obj.has("plan") && !obj.get("plan").isJsonNull() ? obj.get("plan").getAsString() : "";
                String rank = obj.has("rank") && !obj.get("rank").isJsonNull() ? obj.get("rank").getAsString() : "";

                // A key without premium still succeeds here; the result and the snapshot carry
                // premium false.
                if (code >= 200 && code < 300 && ok && access) {
                    apiBase = base;
                    lastAccessStatus = AccessStatusSnapshot.active(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank, base, premium);
                    return AccessCheckResult.ok(reason, expiresAt, remainingHuman, remainingSeconds, plan, rank, premium);
                }
                if (code < 200 || code >= 500) {
                    lastNetworkError = "http_" + code;
                    continue;
                }
                // 2xx answers with ok or access false, and 3xx or 4xx answers with a body, end the
                // loop. A blank reason is returned as "http_" plus the code.
                lastAccessStatus = AccessStatusSnapshot.failed(reason);
                return AccessCheckResult.fail(reason.isBlank() ? ("http_" + code) : reason);
            } catch (Exception e) {
                lastNetworkError = "network_error";
                MineHelperMod.LOGGER.debug("MineHelper access validation failed on {}: {}", base, e.toString());
            }
        }
        String reason = lastNetworkError.isBlank() ? "network_error" : lastNetworkError;
        lastAccessStatus = AccessStatusSnapshot.failed(reason);
        return AccessCheckResult.fail(reason);
    }

    /**
     * Posts to /v1/client/panel/open and reports nothing back. An invalid nick returns before the
     * config is loaded, while a blank key is still sent. Key, client id and the candidate list are
     * computed on the calling thread. The task tries the bases until one returns 2xx.
     */
    public static void reportPanelOpenAsync(class_310 client, String rawKey, String moderatorNick) {
        String nick = sanitizeNick(moderatorNick);
        if (nick.isBlank()) {
            return;
        }
        ensureLoaded(client);
        String key = normalize(rawKey).toUpperCase(Locale.ROOT);
        String hwid = resolveClientId(client);
        List<String> bases = apiBaseCandidates();

        class_156.method_27958().execute(() -> {
            for (String base : bases) {
                try {
                    JsonObject req = new JsonObject();
                    req.addProperty("license_key", key);
                    req.addProperty("moderator_nick", nick);
                    req.addProperty("hwid", hwid);
                    req.addProperty("client_version", "0.1.0");
                    HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v1/client/panel/open"))
                            .timeout(Duration.ofMillis(timeoutMs))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(req)))
                            .build();
                    // The response body is discarded; only the status code decides the outcome.
                    HttpResponse<Void> response = HTTP.send(request, HttpResponse.BodyHandlers.discarding());
                    // A non-2xx status moves on to the next base without logging, and apiBase
                    // changes only on a 2xx.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        continue;
                    }
                    apiBase = base;
                    return;
                } catch (Exception e) {
                    MineHelperMod.LOGGER.debug("MineHelper panel open report skipped on {}: {}", base, e.toString());
                }
            }
        });
    }

    /**
     * Runs validatePremium at most once per REVALIDATE_TTL_MS. For example, after a run at t=0, a
     * call at t=90000 returns and a call at t=120000 runs again. The timestamp is taken before the
     * stored key is checked, so a call with no key still starts a new window.
     */
    public static void revalidateStoredPremiumAsync(class_310 client) {
        long now = System.currentTimeMillis();
        synchronized (MineHelperLicenseService.class) {
            if (now - lastRevalidateAt < REVALIDATE_TTL_MS) {
                return;
            }
            lastRevalidateAt = now;
        }

        // Read on the calling thread before the task is queued.
        String key = AutoMuteManager.getStoredPremiumKey();
        String nick = AutoMuteManager.getModeratorNick();
        if (key.isBlank() || nick.isBlank()) {
            return;
        }

        class_156.method_27958().execute(() -> {
            // Blocks the executor thread while every candidate base may be tried.
            LicenseCheckResult result = validatePremium(client, key, nick);
            // Falls back to class_310.method_1551() when no client was passed. If that is null
            // too, the result is dropped, but the snapshots were already updated by
            // validatePremium.
            class_310 mc = client != null ? client : class_310.method_1551();
            if (mc == null) {
                return;
            }
            mc.execute(() -> {
                // Any result other than premium disables premium and shows the reason, including
                // "network_error" when no base answered.
                if (result.premium()) {
                    AutoMuteManager.markPremiumActivated(key);
                } else {
                    AutoMuteManager.disablePremium(result.reason());
                    AutoMuteHudOverlay.pushStatus("Premium отключен сервером: " + result.reason(), 0xFF9D9D, 3200L);
                }
            });
        });
    }

    /**
     * Uses its own timestamp, so premium and access revalidation each run at most once per window,
     * independently of each other.
     */
    public static void revalidateStoredAccessAsync(class_310 client) {
        long now = System.currentTimeMillis();
        synchronized (MineHelperLicenseService.class) {
            if (now - lastAccessRevalidateAt < REVALIDATE_TTL_MS) {
                return;
            }
            lastAccessRevalidateAt = now;
        }

        String accessKey = AutoMuteManager.getStoredAccessKey();
        String nick = AutoMuteManager.getModeratorNick();
        if (accessKey.isBlank() || nick.isBlank()) {
            return;
        }

        class_156.method_27958().execute(() -> {
            AccessCheckResult result = validateAccess(client, accessKey, nick);
            class_310 mc = client != null ? client : class_310.method_1551();
            if (mc == null) {
                return;
            }
            mc.execute(() -> {
                // A premium flag on the access result also marks premium active under the access
                // key. An access result without premium leaves the premium state unchanged.
                if (result.access()) {
                    AutoMuteManager.markAccessActivated(accessKey);
                    if (result.premium()) {
                        AutoMuteManager.markPremiumActivated(accessKey);
                    }
                } else {
                    // A failed access check turns off both access and premium.
                    AutoMuteManager.disableAccess(result.reason());
                    AutoMuteManager.disablePremium(result.reason());
                    AutoMuteHudOverlay.pushStatus("Ключ доступа отключен: " + result.reason(), 0xFF9D9D, 3000L);
                }
            });
        });
    }

    /**
     * Synchronized so that concurrent first calls read the file once. A missing api_base, or one
     * that is blank after normalizing, keeps the current value. A timeout_ms outside 1500 to 20000
     * is ignored, for example 1000 keeps 5000. A first call with a null client marks the config as
     * loaded without reading any file.
     */
    private static synchronized void ensureLoaded(class_310 client) {
        if (loaded) {
            return;
        }
        loaded = true;
        Path file = configFile(client);
        if (file == null || !Files.exists(file)) {
            return;
        }
        // On a parse error, values applied before the failure stay in place; for example a valid
        // api_base is kept when timeout_ms is not a number.
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            if (obj.has("api_base")) {
                String custom = normalizeApiBase(obj.get("api_base").getAsString());
                if (!custom.isBlank()) {
                    apiBase = custom;
                }
            }
            if (obj.has("timeout_ms")) {
                int custom = obj.get("timeout_ms").getAsInt();
                if (custom >= 1500 && custom <= 20000) {
                    timeoutMs = custom;
                }
            }
        } catch (Exception e) {
            MineHelperMod.LOGGER.warn("Failed to load minehelper license config", e);
        }
    }

    /**
     * Returns the first candidate that exists, otherwise the first candidate, which does not
     * exist, or null when there are no candidates.
     */
    private static Path configFile(class_310 client) {
        List<Path> candidates = configFileCandidates(client);
        for (Path file : candidates) {
            if (Files.exists(file)) {
                return file;
            }
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Looks in config under the directory from client.field_1697, then under its parent, then
     * under its grandparent. For example, /a/b/c gives /a/b/c/config, /a/b/config and /a/config.
     * The list is empty when the client or field_1697 is null.
     */
    private static List<Path> configFileCandidates(class_310 client) {
        List<Path> out = new ArrayList<>();
        if (client != null && client.field_1697 != null) {
            Path runDir = client.field_1697.toPath();
            out.add(runDir.resolve("config").resolve("minehelper_license.json"));
            Path parent = runDir.getParent();
            if (parent != null) {
                out.add(parent.resolve("config").resolve("minehelper_license.json"));
                Path root = parent.getParent();
                if (root != null) {
                    out.add(root.resolve("config").resolve("minehelper_license.json"));
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Prefers the id persisted in the run directory. Without one, it hashes user name, OS name,
     * architecture and home directory, joined with '|', using SHA-256. The same user on the same
     * machine then gets the same id. If hashing throws, a random "fallback-" id is returned, and
     * it differs on every call.
     */
    private static String resolveClientId(class_310 client) {
        String persisted = loadOrCreateClientId(client);
        if (!persisted.isBlank()) {
            return persisted;
        }
        try {
            String raw = System.getProperty("user.name", "") + "|" + System.getProperty("os.name", "") + "|"
                    + System.getProperty("os.arch", "") + "|" + System.getProperty("user.home", "");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Keeps the first 12 hash bytes, giving 24 lowercase hex characters.
            for (int i = 0; i < 12 && i < hash.length; i++) {
                out.append(String.format("%02x", hash[i]));
            }
            return out.toString();
        } catch (Exception e) {
            return "fallback-" + UUID.randomUUID();
        }
    }

    /**
     * Reads config/minehelper_client_id.txt only under the directory from client.field_1697. A
     * missing or blank file is replaced with a new 32-character id, a UUID without dashes. Read or
     * write errors return "", which makes resolveClientId fall back to hashing.
     */
    private static String loadOrCreateClientId(class_310 client) {
        if (client == null || client.field_1697 == null) {
            return "";
        }
        Path file = client.field_1697.toPath().resolve("config").resolve("minehelper_client_id.txt");
        try {
            if (Files.exists(file)) {
                String stored = normalize(Files.readString(file));
                if (!stored.isBlank()) {
                    return stored;
                }
            }
            Files.createDirectories(file.getParent());
            String created = UUID.randomUUID().toString().replace("-", "");
            Files.writeString(file, created, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return created;
        } catch (IOException e) {
            MineHelperMod.LOGGER.warn("Failed to read/write minehelper client id", e);
            return "";
        }
    }

    /**
     * Returns the normalized nick only if it has 2 to 16 ASCII letters, digits or underscores,
     * otherwise "". For example "Steve " gives "Steve", while "ab-c" and "x" give "".
     */
    private static String sanitizeNick(String raw) {
        String nick = normalize(raw);
        if (nick.isBlank()) {
            return "";
        }
        if (!nick.matches("^[A-Za-z0-9_]{2,16}$")) {
            return "";
        }
        return nick;
    }

    /**
     * Null becomes "". Inner line breaks turn into spaces instead of being removed, so "a\nb"
     * gives "a b".
     */
    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Removes only one trailing slash: "x/" gives "x", while "x//" gives "x/".
     */
    private static String normalizeApiBase(String raw) {
        String base = normalize(raw);
        if (base.endsWith("/")) {
            return base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Builds a distinct ordered list: the current apiBase, then the default, then the fallbacks.
     * For example, after a success on the third fallback that base comes first, followed by the
     * default and the remaining fallbacks.
     */
    private static List<String> apiBaseCandidates() {
        List<String> out = new ArrayList<>();
        String primary = normalizeApiBase(apiBase);
        if (!primary.isBlank()) {
            out.add(primary);
        }
        String def = normalizeApiBase(DEFAULT_API_BASE);
        if (!def.isBlank() && !out.contains(def)) {
            out.add(def);
        }
        for (String fallback : API_BASE_FALLBACKS) {
            String normalized = normalizeApiBase(fallback);
            if (!normalized.isBlank() && !out.contains(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Until a check runs, returns the unknown snapshot with reason "not_checked".
     */
    public static PremiumStatusSnapshot getLastStatus() {
        return lastStatus;
    }

    public static AccessStatusSnapshot getLastAccessStatus() {
        return lastAccessStatus;
    }

    /**
     * checkedAtMs is 0 only in unknown(); active and failed stamp the current time. The factories
     * replace null strings with "" or a default reason, but remainingSeconds may stay null.
     */
    @Environment(EnvType.CLIENT)
    public record PremiumStatusSnapshot(
            boolean premium,
            String reason,
            String expiresAt,
            String remainingHuman,
            Long remainingSeconds,
            String plan,
            String rank,
            String apiBase,
            long checkedAtMs
    ) {
        public static PremiumStatusSnapshot unknown() {
            return new PremiumStatusSnapshot(false, "not_checked", "", "", null, "", "", "", 0L);
        }

        public static PremiumStatusSnapshot active(String reason, String expiresAt, String remainingHuman, Long remainingSeconds, String plan, String rank, String apiBase) {
            return new PremiumStatusSnapshot(
                    true,
                    reason == null ? "active" : reason,
                    expiresAt == null ? "" : expiresAt,
                    remainingHuman == null ? "" : remainingHuman,
                    remainingSeconds,
                    plan == null ? "" : plan,
                    rank == null ? "" : rank,
                    apiBase == null ? "" : apiBase,
                    System.currentTimeMillis()
            );
        }

        /**
         * Keeps only the reason, with null becoming "rejected"; every detail field is cleared.
         */
        public static PremiumStatusSnapshot failed(String reason) {
            return new PremiumStatusSnapshot(
                    false,
                    reason == null ? "rejected" : reason,
                    "",
                    "",
                    null,
                    "",
                    "",
                    "",
                    System.currentTimeMillis()
            );
        }
    }

    /**
     * Like PremiumStatusSnapshot, but it also carries the premium flag reported with access. The
     * flag is false in unknown and failed.
     */
    @Environment(EnvType.CLIENT)
    public record AccessStatusSnapshot(
            boolean access,
            String reason,
            String expiresAt,
            String remainingHuman,
            Long remainingSeconds,
            String plan,
            String rank,
            String apiBase,
            boolean premium,
            long checkedAtMs
    ) {
        public static AccessStatusSnapshot unknown() {
            return new AccessStatusSnapshot(false, "not_checked", "", "", null, "", "", "", false, 0L);
        }

        public static AccessStatusSnapshot active(String reason, String expiresAt, String remainingHuman, Long remainingSeconds, String plan, String rank, String apiBase, boolean premium) {
            return new AccessStatusSnapshot(
                    true,
                    reason == null ? "active" : reason,
                    expiresAt == null ? "" : expiresAt,
                    remainingHuman == null ? "" : remainingHuman,
                    remainingSeconds,
                    plan == null ? "" : plan,
                    rank == null ? "" : rank,
                    apiBase == null ? "" : apiBase,
                    premium,
                    System.currentTimeMillis()
            );
        }

        public static AccessStatusSnapshot failed(String reason) {
            return new AccessStatusSnapshot(
                    false,
                    reason == null ? "rejected" : reason,
                    "",
                    "",
                    null,
                    "",
                    "",
                    "",
                    false,
                    System.currentTimeMillis()
            );
        }
    }

    /**
     * Result of validatePremium; premium is true only when built through ok().
     */
    @Environment(EnvType.CLIENT)
    public record LicenseCheckResult(
            boolean premium,
            String reason,
            String expiresAt,
            String remainingHuman,
            Long remainingSeconds,
            String plan,
            String rank
    ) {
        public static LicenseCheckResult ok(String reason, String expiresAt, String remainingHuman, Long remainingSeconds, String plan, String rank) {
            return new LicenseCheckResult(
                    true,
                    reason == null ? "active" : reason,
                    expiresAt == null ? "" : expiresAt,
                    remainingHuman == null ? "" : remainingHuman,
                    remainingSeconds,
                    plan == null ? "" : plan,
                    rank == null ? "" : rank
            );
        }

        /**
         * A null reason becomes "rejected", and every detail field is empty or null.
         */
        public static LicenseCheckResult fail(String reason) {
            return new LicenseCheckResult(false, reason == null ? "rejected" : reason, "", "", null, "", "");
        }
    }

    /**
     * Result of validateAccess. access and premium are false together only through fail().
     */
    @Environment(EnvType.CLIENT)
    public record AccessCheckResult(
            boolean access,
            String reason,
            String expiresAt,
            String remainingHuman,
            Long remainingSeconds,
            String plan,
            String rank,
            boolean premium
    ) {
        public static AccessCheckResult ok(String reason, String expiresAt, String remainingHuman, Long remainingSeconds, String plan, String rank, boolean premium) {
            return new AccessCheckResult(
                    true,
                    reason == null ? "active" : reason,
                    expiresAt == null ? "" : expiresAt,
                    remainingHuman == null ? "" : remainingHuman,
                    remainingSeconds,
                    plan == null ? "" : plan,
                    rank == null ? "" : rank,
                    premium
            );
        }

        public static AccessCheckResult fail(String reason) {
            return new AccessCheckResult(false, reason == null ? "rejected" : reason, "", "", null, "", "", false);
        }
    }
}
