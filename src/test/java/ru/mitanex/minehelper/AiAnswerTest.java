/*
 * Runs the mod's AI review against a local HTTP server that answers every chat-completions request
 * with the shared status and content fields, which each case sets before it calls review. The game
 * starts in a temporary directory, and its AI settings file is then overwritten to point at the
 * server's port with a key. The cases run in a fixed order because they share state: the second
 * case relies on the verdict cached for message m1 in the first case, and on request counts
 * carried over from it.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod's reading of AI answers, against a loopback endpoint whose answer each case sets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiAnswerTest {
    /**
     * A static TempDir gives one directory that every case in the class shares.
     */
    @TempDir
    static Path gameDir;
    static Main game;
    static HttpServer endpoint;
    /**
     * The fields are volatile because the server's handler thread reads them while the test thread
     * writes them.
     */
    static volatile int status = 200;
    static volatile String content = "";
    /**
     * Counts the requests that reached the server, so a case can tell a real call from a cached or
     * backed-off answer.
     */
    static final AtomicInteger requests = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the settings file is
        // written.
        endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        endpoint.createContext("/v1/chat/completions", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            JsonObject message = new JsonObject();
            message.addProperty("content", content);
            // Gson serializes the content as a JSON string, so quotes and Cyrillic in an answer
            // such as {"violation":true} arrive escaped inside the message.
            byte[] body = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        endpoint.start();
        // The settings are written only after the game has started, into its config folder.
        game = Main.start(gameDir, "Moder");
        Files.writeString(gameDir.resolve("config/minehelper_ai.json"), "{\"endpoint\":\"http://127.0.0.1:"
                + endpoint.getAddress().getPort() + "/v1/chat/completions\",\"xaiApiKey\":\"k\"}");
    }

    @AfterAll
    static void stop() {
        endpoint.stop(0);
    }

    @Test
    @Order(1)
    void strictLooseAndUnusableAnswers() {
        // A strict JSON answer gives a decided result, with the violation, rule and reason taken
        // from the answer.
        assertEquals(new MineHelperAiService.AiReviewResult(true, true, "2.2", "оскорбление"),
                review("m1", "{\"violation\":true,\"rule_id\":\"2.2\",\"reason\":\"оскорбление\"}"));
        // JSON found after leading text is still read; with no violation the rule becomes "none"
        // and the reason falls back to the heuristic label passed by review.
        assertEquals(new MineHelperAiService.AiReviewResult(true, false, "none", "КАПС"),
                review("m2", "Ответ: {\"violation\":false,\"rule_id\":\"2.1\"}"));
        // An unknown rule id (3.0) is replaced by the heuristic rule 2.1 and its label.
        assertEquals(new MineHelperAiService.AiReviewResult(true, true, "2.1", "КАПС"),
                review("m3", "{\"violation\":true,\"rule_id\":\"3.0\"}"));
        // Fields that are missing their separating commas are still read.
        assertEquals(new MineHelperAiService.AiReviewResult(true, true, "2.5", "родные"),
                review("m4", "{\"violation\": true \"rule_id\": \"2.5\" \"reason\": \"родные\"}"));

        // An unusable answer gives bad_json after two requests, so the service tries once more
        // before it gives up.
        int before = requests.get();
        assertEquals(MineHelperAiService.AiReviewResult.notDecided("bad_json"), review("m5", "не знаю"));
        assertEquals(before + 2, requests.get());
    }

    @Test
    @Order(2)
    void decisionsAreCachedAndServerErrorsBackOff() {
        // m1 returns its cached rule 2.2 without a request, even though the new answer says there
        // is no violation.
        int before = requests.get();
        assertEquals("2.2", review("m1", "{\"violation\":false}").ruleId());
        assertEquals(before, requests.get());

        status = 500;
        // A server error shows up as the reason label http_<status>.
        assertEquals("http_500", review("m6", "{}").reasonLabel());
        status = 200;
        before = requests.get();
        // After a server error the next review returns service_down without a request, even though
        // the status is 200 again.
        assertEquals(MineHelperAiService.AiReviewResult.notDecided("service_down"), review("m7", "{\"violation\":true}"));
        assertEquals(before, requests.get());
    }

    private static MineHelperAiService.AiReviewResult review(String message, String answer) {
        content = answer;
        // The heuristic verdict passed along is always rule 2.1 with the label КАПС.
        return MineHelperAiService.review(game.client(), "Nick_1", message, "2.1", "КАПС", "");
    }
}
