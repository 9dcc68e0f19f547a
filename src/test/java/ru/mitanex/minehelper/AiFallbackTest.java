package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiFallbackTest {
    @TempDir
    Path gameDir;

    @Test
    void withoutAUsableKeyTheHeuristicAlertStaysAndTheHudSaysSo() throws Exception {
        Main game = BehindTheGate.start(gameDir, true);
        Path aiSettings = gameDir.resolve("config/minehelper_ai.json");
        // The loopback endpoint written at start is pulled back out so it survives the rewrites
        // below.
        String endpoint = Files.readString(aiSettings).replaceAll(".*\"endpoint\":\"([^\"]+)\".*", "$1");
        // A settings file with a field of the wrong type is read as no file: no key.
        Files.writeString(aiSettings, "{\"endpoint\":\"" + endpoint + "\",\"timeoutMs\":\"soon\"}");
        AutoMuteManager.toggleAiMode();

        game.run("chat Ai_1 ПРИВЕТ всем");
        game.run("wait 100");
        // With no key the heuristic alert for caps stays under rule 2.1.
        assertEquals("2.1", AutoMuteManager.peekLatestAlert().ruleId());
        Thread.sleep(200);
        assertTrue(game.run("screen").contains("AI выключен: не задан ключ API"));

        // A wrong key is read on the next review, since the key is still blank; the endpoint refuses it.
        Files.writeString(aiSettings, "{\"endpoint\":\"" + endpoint + "\",\"xaiApiKey\":\"wrong-key\"}");
        game.run("chat Ai_2 ПРИВЕТ всем");
        game.run("wait 100");
        assertEquals("Ai_2", AutoMuteManager.peekLatestAlert().nick());
        // A direct review shows why the alert above was not confirmed: the endpoint answers 401.
        assertEquals("http_401", MineHelperAiService.review(game.client(), "Ai_2", "ПРИВЕТ всем", "2.1", "КАПС", "").reasonLabel());
    }
}
