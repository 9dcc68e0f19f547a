/*
 * Asks a remote chat-completions API whether a Minecraft chat message breaks chat rule 2.1, 2.2 or
 * 2.5, and returns an AiReviewResult that also says whether any verdict was reached. review is the
 * entry point. It loads key, model, endpoint and timeout from environment variables and a JSON
 * config file, checks a timed decision cache and a backoff window, then calls requestWithFallback.
 * That method sends one or two requests through requestOnce, whose reply is parsed strictly as
 * JSON or loosely by regex. All mutable static state (config, cache, backoff deadline) is guarded
 * by the class monitor. Decided results clear the backoff, while server errors, timeouts and
 * exceptions pause network calls for two minutes.
 */
package ru.mitanex.minehelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MineHelperAiService {
    private static final Gson GSON = new Gson();
    /**
     * One shared client for all requests; its 6 s connect timeout is separate from the per-request
     * timeout set in requestOnce.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    private static final String DEFAULT_MODEL = "grok-3-mini";
    private static final String DEFAULT_ENDPOINT = "https://api.x.ai/v1/chat/completions";
    private static final int DEFAULT_TIMEOUT_MS = 22000;
    /**
     * The retry after a timeout uses max(32000, timeoutMs + 8000): with the 22000 default that is
     * 32000, and with a configured 30000 it is 38000.
     */
    private static final int RETRY_TIMEOUT_MS = 32000;
    /**
     * Entries older than 180000 ms (three minutes) are purged on every cache lookup.
     */
    private static final long CACHE_TTL_MS = 180000L;
    /**
     * Once an insert pushes the cache past 400 entries, the oldest entries are removed until it is
     * back at 400.
     */
    private static final int CACHE_MAX_SIZE = 400;

    /**
     * Instructs the model to answer with one JSON object holding violation, rule_id (2.1, 2.2, 2.5
     * or none), reason and confidence, and to lean towards 2.1 for short all-caps text; confidence
     * is requested but never read here.
     */
    private static final String SYSTEM_PROMPT = "Ты модератор игрового чата Minecraft. " +
            "Отвечай строго одним JSON-объектом и больше ничем. " +
            "Формат: {\"violation\":true|false,\"rule_id\":\"2.1|2.2|2.5|none\",\"reason\":\"кратко\",\"confidence\":0..1}. " +
            "2.1=капс/спам/флуд. 2.2=оскорбления/мат против игроков. 2.5=упоминание/оскорбление родных. " +
            "Короткие сообщения, написанные полностью капсом, тоже считаются 2.1: например ПОКА, НЕТ, ХВАТИТ. " +
            "Если в сообщении 3+ буквы и почти все они заглавные, это капс. " +
            "Если эвристика уже подозревает 2.1, не занижай решение без явной причины из контекста. " +
            "При сомнении между none и 2.1 для короткого чистого капса выбирай 2.1. " +
            "Самооскорбление без атаки на другого игрока не считается нарушением.";

    /**
     * These three patterns are used only by parseAiLoose, when the reply cannot be read as a JSON
     * object; being case-insensitive, a key written as "Violation" with TRUE also matches.
     */
    private static final Pattern BOOL_VIOLATION_PATTERN = Pattern.compile(
            "\"violation\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RULE_PATTERN = Pattern.compile(
            "\"rule_id\"\\s*:\\s*\"(2\\.1|2\\.2|2\\.5|none)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern REASON_PATTERN = Pattern.compile(
            "\"reason\"\\s*:\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Set to true before any source is read, so the environment lookup in ensureLoaded happens
     * once; a still-blank key is retried later through reloadFromConfig.
     */
    private static boolean loaded = false;
    /**
     * The environment key wins over the file key, because loadFromFile only fills a blank key,
     * whereas model, endpoint and timeout from the file override earlier values.
     */
    private static String apiKey = "";
    private static String model = DEFAULT_MODEL;
    private static String endpoint = DEFAULT_ENDPOINT;
    private static int timeoutMs = DEFAULT_TIMEOUT_MS;
    private static final Map<String, CachedDecision> decisionCache = new HashMap<>();
    /**
     * Epoch milliseconds until which review refuses to call the API; 0 means no backoff is active.
     */
    private static long serviceBackoffUntilMs = 0L;

    private MineHelperAiService() {
    }

    /**
     * Blocks the calling thread for the whole HTTP exchange, up to two timeouts long. Exceptions
     * from the request are caught and turned into a not-decided result labelled "timeout" or
     * "exception".
     */
    public static AiReviewResult review(
            class_310 client,
            String nick,
            String message,
            String heuristicRule,
            String heuristicReason,
            String chatContext
    ) {
        ensureLoaded(client);
        // While the key is blank, every call rereads the config candidates, so a key file added
        // after startup is picked up without a restart.
        if (isApiKeyBlank()) {
            reloadFromConfig(client);
        }

        // Looked up before the backoff check, so cached decisions are still served while the
        // service is paused.
        String cacheKey = buildCacheKey(nick, message, heuristicRule, chatContext);
        AiReviewResult fromCache = getCachedDecision(cacheKey);
        if (fromCache != null) {
            return fromCache;
        }

        long now = System.currentTimeMillis();
        synchronized (MineHelperAiService.class) {
            if (serviceBackoffUntilMs > now) {
                return AiReviewResult.notDecided("service_down");
            }
        }

        String key;
        String modelName;
        String apiEndpoint;
        int requestTimeoutMs;
        // Snapshotting all four settings under one lock keeps a concurrent loadFromFile from
        // mixing old and new values within one request.
        synchronized (MineHelperAiService.class) {
            key = apiKey;
            modelName = model;
            apiEndpoint = endpoint;
            requestTimeoutMs = timeoutMs;
        }

        // A missing key is neither cached nor counted towards backoff, so the next call tries to
        // load a key again.
        if (key == null || key.isBlank()) {
            MineHelperMod.LOGGER.warn("MineHelper AI not decided: missing api key");
            return AiReviewResult.notDecided("missing_api_key");
        }

        try {
            AiReviewResult result = requestWithFallback(
                    key, modelName, apiEndpoint, nick, message, heuristicRule, heuristicReason, chatContext, requestTimeoutMs);
            // Not-decided results such as "http_400" are cached as well, so the same input gets
            // that answer back for three minutes without a new request.
            updateBackoffByResult(result);
            cacheDecision(cacheKey, result);
            return result;
        } catch (HttpTimeoutException timeout) {
            MineHelperMod.LOGGER.warn("MineHelper AI timeout, retrying with relaxed timeout");
            try {
                AiReviewResult result = requestWithFallback(
                        key, modelName, apiEndpoint, nick, message, heuristicRule, heuristicReason, chatContext,
                        Math.max(RETRY_TIMEOUT_MS, requestTimeoutMs + 8000));
                updateBackoffByResult(result);
                cacheDecision(cacheKey, result);
                return result;
            } catch (Exception retryError) {
                MineHelperMod.LOGGER.warn("MineHelper AI request failed after retry", retryError);
                registerBackoff("timeout");
                return AiReviewResult.notDecided("timeout");
            }
        } catch (Exception e) {
            MineHelperMod.LOGGER.warn("MineHelper AI request failed", e);
            registerBackoff("exception");
            return AiReviewResult.notDecided("exception");
        }
    }

    /**
     * Tries the strict JSON response format first and repeats the request once without it when the
     * first answer shows a format or transport problem.
     */
    private static AiReviewResult requestWithFallback(
            String key,
            String modelName,
            String apiEndpoint,
            String nick,
            String message,
            String heuristicRule,
            String heuristicReason,
            String chatContext,
            int timeoutMs
    ) throws IOException, InterruptedException {
        AiReviewResult primary = requestOnce(
                key, modelName, apiEndpoint, nick, message, heuristicRule, heuristicReason, chatContext, timeoutMs, true);
        if (primary.decided()) {
            return primary;
        }

        // Retry without the strict response_format when the first answer was unusable
        String reason = primary.reasonLabel() == null ? "" : primary.reasonLabel().toLowerCase(Locale.ROOT);
        // Matches every "http_" label plus "bad_json", "parse_error" and "empty_content". For
        // example, "http_429" leads to a second request, while a decided result or
        // "loose_unparsed" is returned as is. A timeout thrown by the first request skips this and
        // reaches review.
        boolean shouldRetryNoFormat = reason.startsWith("http_") || reason.contains("bad_json") || reason.contains("parse") || reason.contains("empty");
        if (!shouldRetryNoFormat) {
            return primary;
        }
        return requestOnce(
                key, modelName, apiEndpoint, nick, message, heuristicRule, heuristicReason, chatContext, timeoutMs, false);
    }

    /**
     * Builds a chat-completions payload with the system and user prompts, posts it, and converts
     * the response status and body into an AiReviewResult.
     */
    private static AiReviewResult requestOnce(
            String key,
            String modelName,
            String apiEndpoint,
            String nick,
            String message,
            String heuristicRule,
            String heuristicReason,
            String chatContext,
            int timeoutMs,
            boolean strictJsonFormat
    ) throws IOException, InterruptedException {
        String userPrompt = buildUserPrompt(nick, message, heuristicRule, heuristicReason, chatContext);

        JsonObject payload = new JsonObject();
        payload.addProperty("model", modelName);
        // Temperature 0 and a 110-token cap keep answers short and repeatable enough for a single
        // JSON verdict.
        payload.addProperty("temperature", 0);
        payload.addProperty("max_tokens", 110);
        if (strictJsonFormat) {
            // Requests a JSON-object response; requestWithFallback turns this off for its second
            // attempt.
            payload.add("response_format", JsonParser.parseString("{\"type\":\"json_object\"}"));
        }
        // The system message is parsed with empty content and filled in with addProperty, so Gson
        // escapes the prompt's quotes instead of splicing raw text into JSON.
        payload.add("messages", JsonParser.parseString("""
                [
                  {"role":"system","content":""}
                ]
                """).getAsJsonArray());
        payload.getAsJsonArray("messages").get(0).getAsJsonObject()
                .addProperty("content", SYSTEM_PROMPT);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        payload.getAsJsonArray("messages").add(userMessage);

        HttpRequest request = HttpRequest.newBuilder(URI.create(apiEndpoint))
                .timeout(Duration.ofMillis(Math.max(6000, timeoutMs)))
                .header("Authorization", "Bearer " + key)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any non-2xx status becomes "http_<code>". For example, a 503 becomes "http_503", which
        // requestWithFallback retries and updateBackoffByResult treats as a reason to pause.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            MineHelperMod.LOGGER.warn("MineHelper AI HTTP status {}", response.statusCode());
            return AiReviewResult.notDecided("http_" + response.statusCode());
        }

        String content = extractMessageContent(response.body());
        if (content.isBlank()) {
            MineHelperMod.LOGGER.warn("MineHelper AI not decided: empty content");
            return AiReviewResult.notDecided("empty_content");
        }
        return parseAiJson(content, heuristicRule, heuristicReason);
    }

    /**
     * Runs once per process: environment values first, then the first existing config file, which
     * may override model, endpoint and timeout.
     */
    private static void ensureLoaded(class_310 client) {
        synchronized (MineHelperAiService.class) {
            if (loaded) {
                return;
            }
            loaded = true;

            String envKey = System.getenv("XAI_API_KEY");
            String envModel = System.getenv("XAI_MODEL");
            if (envKey != null && !envKey.isBlank()) {
                apiKey = envKey.trim();
            }
            if (envModel != null && !envModel.isBlank()) {
                model = envModel.trim();
            }
        }

        // Resolved outside the lock because loadFromFile takes the class monitor itself.
        Path file = configFile(client);
        if (file != null && Files.exists(file)) {
            loadFromFile(file);
        }
    }

    /**
     * Walks the candidate files in order and stops at the first one that leaves a non-blank key.
     */
    private static void reloadFromConfig(class_310 client) {
        for (Path file : configFileCandidates(client)) {
            if (Files.exists(file)) {
                loadFromFile(file);
                if (!isApiKeyBlank()) {
                    return;
                }
            }
        }
    }

    private static void loadFromFile(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            // Returns null for an empty file, in which case nothing changes. A parse error is
            // thrown before any field is assigned, so a broken file also leaves the settings
            // untouched.
            AiConfig config = GSON.fromJson(reader, AiConfig.class);
            if (config == null) {
                return;
            }

            synchronized (MineHelperAiService.class) {
                if ((apiKey == null || apiKey.isBlank()) && config.xaiApiKey != null && !config.xaiApiKey.isBlank()) {
                    apiKey = config.xaiApiKey.trim();
                }
                if (config.xaiModel != null && !config.xaiModel.isBlank()) {
                    model = config.xaiModel.trim();
                }
                if (config.endpoint != null && !config.endpoint.isBlank()) {
                    endpoint = config.endpoint.trim();
                }
                // Timeouts outside 6000 to 120000 ms are ignored, and the current value stays.
                if (config.timeoutMs != null && config.timeoutMs >= 6000 && config.timeoutMs <= 120000) {
                    timeoutMs = config.timeoutMs;
                }
            }
        } catch (IOException | JsonParseException e) {
            MineHelperMod.LOGGER.warn("Failed to load MineHelper AI config", e);
        }
    }

    /**
     * A null nick, message, rule or reason is appended as the text "null". The context block is
     * added only when it holds non-whitespace text, and the fixed instructions with four labelled
     * examples always follow.
     */
    private static String buildUserPrompt(String nick, String message, String heuristicRule, String heuristicReason, String chatContext) {
        StringBuilder prompt = new StringBuilder()
                .append("Игрок: ").append(nick).append("\n")
                .append("Сообщение: ").append(message).append("\n")
                .append("Быстрая эвристика: ").append(heuristicRule).append(" (").append(heuristicReason).append(")\n");

        if (chatContext != null && !chatContext.isBlank()) {
            prompt.append("Контекст чата (последние строки):\n").append(chatContext).append("\n");
        }

        prompt.append("Нужно решить, есть ли нарушение именно правил чата. ")
                .append("Просто мат/междометие без адресата (например «блять», «сука» сам по себе) обычно violation=false. ")
                .append("Оскорбление другого игрока (например «ты ...», «тебя ...», явный наезд) обычно violation=true по 2.2. ")
                .append("Если это самооскорбление без атаки на другого игрока, violation=false. ")
                .append("Примеры: ")
                .append("1) \"блять\" -> violation=false; ")
                .append("2) \"ты пидар\" -> violation=true, rule_id=2.2; ")
                .append("3) \"ПРИВЕТ\" -> violation=true, rule_id=2.1; ")
                .append("4) \"твоя мама ...\" -> violation=true, rule_id=2.5.");
        return prompt.toString();
    }

    /**
     * Reads choices[0].message.content, either as a plain string or as an array of parts whose
     * "text" values are joined by newlines. An empty choices array, a non-object element or
     * invalid JSON is caught and yields "", which requestOnce reports as "empty_content".
     */
    private static String extractMessageContent(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!root.has("choices")) {
                return "";
            }
            JsonObject message = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message");
            if (!message.has("content")) {
                return "";
            }
            if (message.get("content").isJsonPrimitive()) {
                return message.get("content").getAsString();
            }
            if (!message.get("content").isJsonArray()) {
                return "";
            }

            StringBuilder out = new StringBuilder();
            message.getAsJsonArray("content").forEach(el -> {
                if (!el.isJsonObject()) {
                    return;
                }
                JsonObject part = el.getAsJsonObject();
                if (part.has("text")) {
                    out.append(part.get("text").getAsString()).append('\n');
                }
            });
            return out.toString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parses the braced part of the reply. A missing violation key counts as false, and a clean
     * verdict always gets rule "none". A violation keeps its normalized rule, including "none" if
     * the model sent it. A blank reason is replaced by the heuristic reason.
     */
    private static AiReviewResult parseAiJson(String content, String fallbackRule, String fallbackReason) {
        String json = extractJsonObject(content);
        // Text with no '{' before a later '}' is labelled "bad_json" at once; the loose parser is
        // tried only when the braced substring fails to parse.
        if (json.isBlank()) {
            MineHelperMod.LOGGER.warn("MineHelper AI not decided: bad json content='{}'", content);
            return AiReviewResult.notDecided("bad_json");
        }

        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            boolean violation = obj.has("violation") && obj.get("violation").getAsBoolean();
            String rule = obj.has("rule_id") ? obj.get("rule_id").getAsString().trim() : "";
            String reason = obj.has("reason") ? obj.get("reason").getAsString().trim() : "";

            String normalizedRule = normalizeRule(rule, fallbackRule);
            String normalizedReason = reason.isBlank() ? fallbackReason : reason;

            if (!violation) {
                return new AiReviewResult(true, false, "none", normalizedReason);
            }

            return new AiReviewResult(true, true, normalizedRule, normalizedReason);
        } catch (Exception e) {
            AiReviewResult loose = parseAiLoose(content, fallbackRule, fallbackReason);
            if (loose.decided()) {
                return loose;
            }
            MineHelperMod.LOGGER.warn("MineHelper AI not decided: parse error content='{}'", content);
            return AiReviewResult.notDecided("parse_error");
        }
    }

    /**
     * Fallback for replies that are not valid JSON. It needs a verdict from the quoted "violation"
     * key, or from plain phrases such as "violation=false" or a Russian "no violation" or "there
     * is a violation". It then picks a rule and reason, and otherwise returns "loose_unparsed".
     */
    private static AiReviewResult parseAiLoose(String content, String fallbackRule, String fallbackReason) {
        String source = content == null ? "" : content.trim();
        if (source.isBlank()) {
            return AiReviewResult.notDecided("empty_content");
        }

        Boolean violation = null;
        Matcher violationMatcher = BOOL_VIOLATION_PATTERN.matcher(source);
        if (violationMatcher.find()) {
            violation = Boolean.parseBoolean(violationMatcher.group(1).toLowerCase(Locale.ROOT));
        } else {
            String lower = source.toLowerCase(Locale.ROOT);
            // The false checks run before the true checks, so text containing both
            // "violation=false" and "violation=true" counts as clean.
            if (lower.contains("violation=false") || (lower.contains("нарушени") && lower.contains("нет"))) {
                violation = false;
            } else if (lower.contains("violation=true") || lower.contains("есть нарушение")) {
                violation = true;
            }
        }

        if (violation == null) {
            return AiReviewResult.notDecided("loose_unparsed");
        }

        String rule = fallbackRule == null ? "none" : fallbackRule;
        Matcher ruleMatcher = RULE_PATTERN.matcher(source);
        // Without a quoted rule_id, literal mentions are checked in the order 2.5, 2.2, 2.1, so
        // text naming both 2.1 and 2.5 yields 2.5; otherwise the heuristic rule stays, or "none"
        // for a clean verdict.
        if (ruleMatcher.find()) {
            rule = ruleMatcher.group(1);
        } else if (source.contains("2.5")) {
            rule = "2.5";
        } else if (source.contains("2.2")) {
            rule = "2.2";
        } else if (source.contains("2.1")) {
            rule = "2.1";
        } else if (!violation) {
            rule = "none";
        }

        String reason = fallbackReason == null ? "" : fallbackReason;
        // The reason capture stops at the first double quote, so a reason containing an escaped
        // quote is cut short there.
        Matcher reasonMatcher = REASON_PATTERN.matcher(source);
        if (reasonMatcher.find()) {
            String parsedReason = reasonMatcher.group(1).trim();
            if (!parsedReason.isBlank()) {
                reason = parsedReason;
            }
        }
        if (reason.isBlank()) {
            // When neither the model nor the heuristic gave a reason, a fixed label records which
            // way the loose parse went.
            reason = violation ? "ai_loose_violation" : "ai_loose_clean";
        }

        String normalizedRule = violation ? normalizeRule(rule, fallbackRule) : "none";
        return new AiReviewResult(true, violation, normalizedRule, reason);
    }

    /**
     * Keeps an exact 2.1, 2.2 or 2.5, and maps "none" in any case to "none". Anything else falls
     * back to the heuristic rule if it is one of the three, and finally to 2.1. For example, "2.3"
     * with heuristic "caps" gives "2.1".
     */
    private static String normalizeRule(String rawRule, String fallback) {
        String value = rawRule == null ? "" : rawRule.trim();
        if ("2.1".equals(value) || "2.2".equals(value) || "2.5".equals(value)) {
            return value;
        }
        if ("none".equalsIgnoreCase(value)) {
            return "none";
        }

        String fallbackRule = fallback == null ? "" : fallback.trim();
        if ("2.1".equals(fallbackRule) || "2.2".equals(fallbackRule) || "2.5".equals(fallbackRule)) {
            return fallbackRule;
        }
        return "2.1";
    }

    /**
     * Cuts from the first '{' to the last '}'. A reply wrapped in a code fence or prose yields
     * just the object, but two objects in one reply come back as one span.
     */
    private static String extractJsonObject(String text) {
        String source = text == null ? "" : text.trim();
        if (source.isBlank()) {
            return "";
        }

        int start = source.indexOf('{');
        int end = source.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return source.substring(start, end + 1);
        }
        return "";
    }

    /**
     * Returns the first candidate that exists, or the first candidate even when missing
     * (ensureLoaded then skips it), or null when there are no candidates.
     */
    private static Path configFile(class_310 client) {
        List<Path> candidates = configFileCandidates(client);
        for (Path candidate : candidates) {
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Builds at most two paths: runDir/config/minehelper_ai.json and the same file under runDir's
     * grandparent. For example, runDir /a/b/run also gives /a/config/minehelper_ai.json. A
     * relative single-segment runDir has no parent, so only the first path is returned.
     */
    private static List<Path> configFileCandidates(class_310 client) {
        List<Path> out = new ArrayList<>();
        // A null client falls back to class_310.method_1551(); if that or its field_1697 is null,
        // no candidates are returned and no file is read.
        class_310 use = client != null ? client : class_310.method_1551();
        if (use == null || use.field_1697 == null) {
            return out;
        }

        Path runDir = use.field_1697.toPath();
        out.add(runDir.resolve("config").resolve("minehelper_ai.json"));

        // Also look two levels above the run directory
        Path parent = runDir.getParent();
        if (parent != null) {
            Path root = parent.getParent();
            if (root != null) {
                Path fallback = root.resolve("config").resolve("minehelper_ai.json");
                if (!fallback.equals(out.get(0))) {
                    out.add(fallback);
                }
            }
        }
        return out;
    }

    private static boolean isApiKeyBlank() {
        synchronized (MineHelperAiService.class) {
            return apiKey == null || apiKey.isBlank();
        }
    }

    /**
     * Nick, message and heuristic rule are trimmed, lowercased and joined with '|', and the
     * context is reduced to the hex hash of its lowercased text. For example, ("Player1", "HI ",
     * "2.1", null) gives "player1|hi|2.1|". The heuristic reason is not part of the key, and two
     * contexts with equal hashes share an entry.
     */
    private static String buildCacheKey(String nick, String message, String heuristicRule, String chatContext) {
        return (nick == null ? "" : nick.trim().toLowerCase(Locale.ROOT)) + "|"
                + (message == null ? "" : message.trim().toLowerCase(Locale.ROOT)) + "|"
                + (heuristicRule == null ? "" : heuristicRule.trim().toLowerCase(Locale.ROOT)) + "|"
                + (chatContext == null ? "" : Integer.toHexString(chatContext.toLowerCase(Locale.ROOT).hashCode()));
    }

    /**
     * Purges every expired entry on each lookup, so a hit is never older than the three-minute
     * TTL.
     */
    private static AiReviewResult getCachedDecision(String cacheKey) {
        if (cacheKey == null || cacheKey.isBlank()) {
            return null;
        }
        long now = System.currentTimeMillis();
        synchronized (MineHelperAiService.class) {
            decisionCache.entrySet().removeIf(e -> now - e.getValue().tsMs() > CACHE_TTL_MS);
            CachedDecision hit = decisionCache.get(cacheKey);
            if (hit == null) {
                return null;
            }
            return hit.result();
        }
    }

    /**
     * Overwrites any earlier entry under the same key and resets its age.
     */
    private static void cacheDecision(String cacheKey, AiReviewResult result) {
        if (cacheKey == null || cacheKey.isBlank() || result == null) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (MineHelperAiService.class) {
            decisionCache.put(cacheKey, new CachedDecision(now, result));
            // One put can exceed the cap by at most one, so usually just the single oldest entry
            // is removed; Math.max keeps at least one removal.
            if (decisionCache.size() > CACHE_MAX_SIZE) {
                // Evict the oldest entries
                decisionCache.entrySet().stream()
                        .sorted(Map.Entry.comparingByValue((a, b) -> Long.compare(a.tsMs(), b.tsMs())))
                        .limit(Math.max(1, decisionCache.size() - CACHE_MAX_SIZE))
                        .map(Map.Entry::getKey)
                        .toList()
                        .forEach(decisionCache::remove);
            }
        }
    }

    /**
     * A decided result ends any backoff at once. Undecided labels starting with "http_5" or
     * containing "timeout", "exception" or "network" start one, while 4xx labels and parse
     * failures do not.
     */
    private static void updateBackoffByResult(AiReviewResult result) {
        if (result == null) {
            return;
        }
        String reason = result.reasonLabel() == null ? "" : result.reasonLabel().toLowerCase(Locale.ROOT);
        if (result.decided()) {
            synchronized (MineHelperAiService.class) {
                serviceBackoffUntilMs = 0L;
            }
            return;
        }

        if (reason.startsWith("http_5") || reason.contains("timeout") || reason.contains("exception") || reason.contains("network")) {
            registerBackoff(reason);
        }
    }

    /**
     * Sets the deadline to now plus 120 s, but only moves it later, so overlapping failures never
     * shorten an active pause.
     */
    private static void registerBackoff(String reason) {
        long until = System.currentTimeMillis() + 120000L;
        synchronized (MineHelperAiService.class) {
            if (until > serviceBackoffUntilMs) {
                serviceBackoffUntilMs = until;
            }
        }
    }

    /**
     * decided=false means no verdict was reached, and then violation is false and ruleId is
     * "none"; reasonLabel carries the lowercased failure label or the verdict's reason.
     */
    @Environment(EnvType.CLIENT)
    public record AiReviewResult(boolean decided, boolean violation, String ruleId, String reasonLabel) {
        public static AiReviewResult notDecided(String reason) {
            String text = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
            return new AiReviewResult(false, false, "none", text);
        }
    }

    /**
     * Gson fills these fields from the matching JSON keys, for example {"xaiApiKey": "...",
     * "timeoutMs": 30000}; timeoutMs is an Integer, so a missing key stays null and is skipped.
     */
    @Environment(EnvType.CLIENT)
    private static final class AiConfig {
        String xaiApiKey;
        String xaiModel;
        String endpoint;
        Integer timeoutMs;
    }

    /**
     * tsMs is the time the result was stored, used both for TTL expiry and for choosing the oldest
     * entries to evict.
     */
    @Environment(EnvType.CLIENT)
    private record CachedDecision(long tsMs, AiReviewResult result) {
    }
}
