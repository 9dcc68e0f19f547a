// Stand-in for the chat-completions AI endpoint, on loopback: 401 without "Authorization: Bearer <key>";
// otherwise one choice whose content is a JSON verdict worked out from the prompt: the rule on the
// prompt's heuristic line, where 2.1 is confirmed only when more than half of the checked message's
// letters are capitals.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiEndpoint implements AutoCloseable {
    private static final Pattern HEURISTIC_LINE = Pattern.compile("^Быстрая эвристика: (\\S+)", Pattern.MULTILINE);
    private static final Pattern MESSAGE_LINE = Pattern.compile("^Сообщение: (.*)$", Pattern.MULTILINE);

    private final HttpServer server;
    private final String apiKey;

    private AiEndpoint(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    public static AiEndpoint start(String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AiEndpoint endpoint = new AiEndpoint(server, apiKey);
        server.createContext("/v1/chat/completions", endpoint::complete);
        server.start();
        return endpoint;
    }

    /** The value for endpoint in config/minehelper_ai.json. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    /**
     * A real chat-completions endpoint accepts only POST and requires a model field; this one
     * accepts any method, ignores the model and every other field, and builds its answer from the
     * last user message alone.
     */
    private void complete(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"invalid api key\"}");
            return;
        }
        String prompt = "";
        JsonArray messages = JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("messages");
        for (int i = 0; i < messages.size(); i++) {
            JsonObject message = messages.get(i).getAsJsonObject();
            if ("user".equals(message.get("role").getAsString())) {
                prompt = message.get("content").getAsString();
            }
        }

        JsonObject verdict = verdict(prompt);
        JsonObject reply = new JsonObject();
        reply.addProperty("role", "assistant");
        reply.addProperty("content", verdict.toString());
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", reply);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // A real reply also carries id, created, model and usage, and a finish_reason in each
        // choice; this body has only object and a single choice.
        JsonObject body = new JsonObject();
        body.addProperty("object", "chat.completion");
        body.add("choices", choices);
        send(exchange, 200, body.toString());
    }

    static JsonObject verdict(String prompt) {
        Matcher heuristic = HEURISTIC_LINE.matcher(prompt);
        Matcher checked = MESSAGE_LINE.matcher(prompt);
        String rule = heuristic.find() ? heuristic.group(1) : "none";
        String message = checked.find() ? checked.group(1) : "";

        boolean violation = !"none".equals(rule);
        String reason = violation ? "нарушение " + rule : "нет нарушения";
        if ("2.1".equals(rule)) {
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
            violation = upper * 2 > letters;
            reason = violation ? "КАПС" : "нет нарушения";
        }

        JsonObject verdict = new JsonObject();
        verdict.addProperty("violation", violation);
        verdict.addProperty("rule_id", violation ? rule : "none");
        verdict.addProperty("reason", reason);
        // Every verdict carries the same confidence of 0.9, whatever the prompt.
        verdict.addProperty("confidence", 0.9);
        return verdict;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
