/*
 * Checks that a second game, started as a separate process over the same game directory, reads
 * back what the first one saved: auto mode on, a phrase learned from a chat line that was then
 * muted, and the punish history.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    @TempDir
    Path gameDir;

    @Test
    void settingsLearningAndHistoryAreReadBackWhenTheGameStartsAgain() throws Exception {
        Main game = BehindTheGate.start(gameDir, true);
        AutoMuteManager.setModeratorNick("Moder_1");
        game.run("chat Lea_1 твоя бабушка старая");
        AutoMuteManager.onOutgoingCommand(game.client(), "mute Lea_1 3h 2.5");
        game.run("wait 100");

        // The game starts again over the same directory, in a JVM of its own, as the README starts it.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The -javaagent arguments of this JVM are passed on, so the child loads with the same
        // agents.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString(), "--username", "Moder"));
        // Stderr joins stdout so one read drains both; the script is written and stdin closed so
        // the child reads to its end, and readAllBytes blocks until the child closes its output.
        Process restarted = new ProcessBuilder(command).redirectErrorStream(true).start();
        restarted.getOutputStream().write(("chat Kim_4 ну твоя бабушка старая\nwait 300\nscreen\nkey ralt\n"
                + "click Последние\nscreen\nquit\n").getBytes(StandardCharsets.UTF_8));
        restarted.getOutputStream().close();
        String output = new String(restarted.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(restarted.waitFor(60, TimeUnit.SECONDS));

        assertTrue(output.contains("MineHelper Auto • ON") && output.contains("Kim_4 • 2.5 • ОСК/РОДНЫЕ"), output);
        assertTrue(output.contains("[screen] MineHelper\n") && output.contains("• Lea_1 • 2.5"), output);
    }
}
