// Stand-in for the Minecraft client's main class: starts the loopback licence and AI stand-ins, writes the
// settings that point the mod at them, creates the client and the local player in a server world, loads
// the mods as Fabric does, then reads the player's input from standard input, one command a line, running
// one client tick (and frame) after each and printing what it changed.
package net.minecraft.client.main;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_156;
import net.minecraft.class_303;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;
import standin.AiEndpoint;
import standin.LicenceServer;

/**
 * Where the game's main hands control to the client's own frame loop, the client here moves only
 * as input lines arrive: each command that returns normally is followed by one tick and frame, and
 * tick n runs n - 1 more before that one, so tick 5 advances five ticks in all and tick 0 or tick
 * 1 advances one.
 */
public final class Main {
    private final class_310 client;
    private final class_634 networkHandler;
    private final LicenceServer licenceServer;
    private final AiEndpoint aiEndpoint;

    private Main(class_310 client, class_634 networkHandler, LicenceServer licenceServer, AiEndpoint aiEndpoint) {
        this.client = client;
        this.networkHandler = networkHandler;
        this.licenceServer = licenceServer;
        this.aiEndpoint = aiEndpoint;
    }

    public static void main(String[] args) throws IOException {
        String gameDir = "run";
        String username = "Player";
        // The game's main ignores options it does not know and defaults to the working directory
        // and a numbered Player name; this loop throws on any option but these two, and drops a
        // last option that has no value after it.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[i + 1];
                case "--username" -> username = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Main game = start(Path.of(gameDir), username);
        game.loop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    public static Main start(Path gameDir, String username) throws IOException {
        LicenceServer licence = LicenceServer.start();
        String aiKey = "standin-" + UUID.randomUUID();
        AiEndpoint ai = AiEndpoint.start(aiKey);
        Path config = gameDir.resolve("config");
        Files.createDirectories(config);
        JsonObject licenceSettings = new JsonObject();
        licenceSettings.addProperty("api_base", licence.apiBase());
        Files.writeString(config.resolve("minehelper_license.json"), licenceSettings.toString());
        JsonObject aiSettings = new JsonObject();
        aiSettings.addProperty("endpoint", ai.endpoint());
        aiSettings.addProperty("xaiApiKey", aiKey);
        Files.writeString(config.resolve("minehelper_ai.json"), aiSettings.toString());

        class_310 client = new class_310(gameDir.toAbsolutePath().toFile());
        class_634 handler = new class_634(client);
        class_746 player = new class_746(class_634.profileOf(username), handler);
        client.field_1724 = player;
        handler.addPlayer(player.getGameProfile());

        if (System.getProperty("mixin.service") == null) {
            System.err.println("Warning: started without the Mixin agent (-javaagent); mixins are not applied.");
        }
        FabricLoaderImpl.INSTANCE.loadMods();
        return new Main(client, handler, licence, ai);
    }

    public class_310 client() {
        return client;
    }

    public class_634 networkHandler() {
        return networkHandler;
    }

    /** Reads commands until "quit" or the end of input; a failing command is reported and the game goes on. */
    public void loop(BufferedReader in, PrintStream out) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if (line.trim().equals("quit")) {
                break;
            }
            try {
                out.print(run(line));
            } catch (RuntimeException e) {
                out.println("[crash] " + e);
            }
            out.flush();
        }
        // Background checks still running must reach the stand-ins, never the addresses the mod falls back to.
        waitForBackgroundWork(0L);
        licenceServer.close();
        aiEndpoint.close();
    }

    /** Runs one command, then one client tick and frame; returns what it printed. */
    public String run(String line) {
        String[] words = line.trim().split(" ", 2);
        String command = words[0];
        String argument = words.length > 1 ? words[1] : "";
        class_437 screenBefore = client.field_1755;
        int messagesBefore = chatHud().messages().size();
        StringBuilder out = new StringBuilder();

        switch (command) {
            case "key" -> pressKey(argument, out);
            case "click" -> click(argument, out);
            case "type" -> {
                if (client.field_1755 != null && client.field_1755.getFocused() instanceof class_342 field && field.isEditable()) {
                    field.method_1852(argument);
                } else {
                    out.append("no focused text field\n");
                }
            }
            case "enter" -> {
                if (client.field_1755 instanceof class_408 chat) {
                    chat.method_44056(chat.getChatText());
                    client.method_1507(null);
                } else {
                    out.append("enter: the chat screen is not open\n");
                }
            }
            case "scroll" -> {
                double[] xya = numbers(argument, 3);
                if (client.field_1755 != null) {
                    client.field_1755.method_25401(xya[0], xya[1], 0.0D, xya[2]);
                }
            }
            case "rclick" -> {
                double[] xy = numbers(argument, 2);
                if (client.field_1755 != null) {
                    client.field_1755.method_25402(new class_11909(xy[0], xy[1], new class_11910(1, 0)), false);
                }
            }
            case "clipboard" -> client.field_1774.method_1455(argument);
            case "player" -> networkHandler.addPlayer(class_634.profileOf(argument));
            case "chat" -> {
                String[] nickAndText = argument.split(" ", 2);
                networkHandler.onChatMessage(class_634.profileOf(nickAndText[0]), nickAndText.length > 1 ? nickAndText[1] : "");
            }
            case "game" -> networkHandler.onGameMessage(argument);
            case "tick" -> {
                for (int i = 1; i < Integer.parseInt(argument.trim()); i++) {
                    tickAndRender();
                }
            }
            case "wait" -> waitForBackgroundWork(Long.parseLong(argument.trim()));
            case "screen" -> {
            }
            default -> out.append("unknown command: ").append(command).append('\n');
        }

        List<String> frame = tickAndRender();
        if (client.field_1755 != screenBefore) {
            out.append("[screen] ").append(client.field_1755 == null ? "none" : client.field_1755.method_25440().getString()).append('\n');
        }
        List<class_303> messages = chatHud().messages();
        for (int i = messages.size() - messagesBefore - 1; i >= 0; i--) {
            out.append("[chat] ").append(messages.get(i).content().getString()).append('\n');
        }
        if (command.equals("screen")) {
            frame.forEach(text -> out.append("  ").append(text).append('\n'));
        }
        return out.toString();
    }

    private List<String> tickAndRender() {
        client.method_1574();
        return client.renderFrame().drawn();
    }

    private class_338 chatHud() {
        return client.field_1705.method_1743();
    }

    private void pressKey(String key, StringBuilder out) {
        switch (key) {
            case "ralt" -> class_304.method_1420(GLFW.GLFW_KEY_RIGHT_ALT);
            case "t" -> {
                if (client.field_1755 == null) {
                    client.method_1507(new class_408("", false));
                }
            }
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            default -> out.append("unknown key: ").append(key).append('\n');
        }
    }

    /** Clicks the visible, active button whose label starts with the text, or focuses the matching text field. */
    private void click(String label, StringBuilder out) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.append("no screen is open\n");
            return;
        }
        boolean inactive = false;
        for (class_364 child : screen.children()) {
            if (!(child instanceof class_339 widget) || !widget.field_22764) {
                continue;
            }
            boolean matches = widget.method_25369().getString().startsWith(label)
                    || (widget instanceof class_342 field && field.getPlaceholder() != null && field.getPlaceholder().getString().startsWith(label));
            if (!matches || !(widget instanceof class_4185 || widget instanceof class_342)) {
                continue;
            }
            if (!widget.field_22763) {
                inactive = true;
                continue;
            }
            double x = widget.getX() + widget.getWidth() / 2.0D;
            double y = widget.getY() + widget.getHeight() / 2.0D;
            screen.method_25402(new class_11909(x, y, new class_11910(0, 0)), false);
            return;
        }
        out.append(inactive ? "inactive: " : "no button or field: ").append(label).append('\n');
    }

    /** Lets the given time pass, then lets the IO workers and the queued client tasks finish (10 s at most). */
    private void waitForBackgroundWork(long millis) {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) class_156.method_27958().service();
        long start = System.currentTimeMillis();
        while (true) {
            client.method_5383();
            long elapsed = System.currentTimeMillis() - start;
            boolean idle = workers.getActiveCount() == 0 && workers.getQueue().isEmpty() && !client.hasQueuedTasks();
            if ((elapsed >= millis && idle) || elapsed >= millis + 10_000L) {
                return;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static double[] numbers(String argument, int count) {
        String[] parts = argument.trim().split("\\s+");
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }
}
