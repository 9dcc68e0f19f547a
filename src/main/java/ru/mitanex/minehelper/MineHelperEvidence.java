/*
 * Takes a client screenshot into screenshots/minehelper under the client's field_1697 directory
 * and returns its relative path as evidence text. Both public methods return an empty string for a
 * null client and hand off to captureInternal. captureInternal builds a unique file name from a
 * prefix, a sanitized nick and a timestamp. The chat-click path wraps the path in a label and
 * reports the outcome in chat. The auto-alert path stays silent and returns the bare path.
 */
package ru.mitanex.minehelper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;

@Environment(EnvType.CLIENT)
public final class MineHelperEvidence {

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private MineHelperEvidence() {
    }

    public static String captureFromChatClick(class_310 client, String nick) {
        if (client == null) {
            return "";
        }
        // captureInternal returns blank only when the folder cannot be created, and then the label
        // carries just the nick.
        String rel = captureInternal(client, nick, "minehelper", true);
        if (rel.isBlank()) {
            return "Ник из чата: " + nick;
        }
        return "Ник из чата: " + nick + " • Скрин: " + rel;
    }

    public static String captureAutoAlert(class_310 client, String nick, String ruleId) {
        if (client == null) {
            return "";
        }
        // The rule id goes through the nick sanitizer, so a null or blank id gives the prefix
        // auto_player.
        return captureInternal(client, nick, "auto_" + sanitizeForFileName(ruleId), false);
    }

    private static String captureInternal(class_310 client, String nick, String prefix, boolean notifyInChat) {
        File screenshotsDir = new File(client.field_1697, "screenshots");
        File minehelperDir = new File(screenshotsDir, "minehelper");
        // mkdirs runs only when the folder is missing, and a failed creation returns before any
        // capture starts.
        if (!minehelperDir.exists() && !minehelperDir.mkdirs()) {
            if (notifyInChat) {
                notifyChat(client, class_2561.method_43470("MineHelper: не удалось создать папку для скриншотов")
                        .method_27692(class_124.field_1061));
            }
            return "";
        }

        String fileNick = sanitizeForFileName(nick);
        String baseName = prefix + "_" + fileNick + "_" + LocalDateTime.now().format(FILE_TIME);
        File targetFile = resolveUniqueFile(minehelperDir, baseName);
        // The image is written on the IO worker; the returned path is known before the write finishes.
        class_318.method_1663(client.method_1522(), image -> class_156.method_27958().execute(() -> {
            // try-with-resources closes the image after the write, whether or not the write
            // throws.
            try (image) {
                image.method_4325(targetFile);
                if (notifyInChat) {
                    notifyChat(client, class_2561.method_43470("MineHelper: скрин сохранен -> screenshots/minehelper/" + targetFile.getName()).method_27692(class_124.field_1080));
                }
            } catch (IOException e) {
                MineHelperMod.LOGGER.warn("Failed to save MineHelper screenshot", e);
                if (notifyInChat) {
                    notifyChat(client, class_2561.method_43470("MineHelper: ошибка сохранения скрина: " + e.getMessage()).method_27692(class_124.field_1061));
                }
            }
        }));

        // The path is relative to field_1697 and matches the folder built above.
        return "screenshots/minehelper/" + targetFile.getName();
    }

    private static void notifyChat(class_310 client, class_2561 text) {
        // The message is posted through client.execute rather than from the worker thread. It is
        // dropped when field_1705 is null at run time.
        client.execute(() -> {
            if (client.field_1705 != null) {
                client.field_1705.method_1743().method_1812(text);
            }
        });
    }

    private static File resolveUniqueFile(File dir, String baseName) {
        File first = new File(dir, baseName + ".png");
        if (!first.exists()) {
            return first;
        }
        // Suffixes _1 to _999 are tried in order, so with base.png and base_1.png taken the result
        // is base_2.png. If all are taken, the nanoTime name below is used without an existence
        // check.
        for (int i = 1; i < 1000; i++) {
            File next = new File(dir, baseName + "_" + i + ".png");
            if (!next.exists()) {
                return next;
            }
        }
        return new File(dir, baseName + "_" + System.nanoTime() + ".png");
    }

    private static String sanitizeForFileName(String nick) {
        if (nick == null || nick.isBlank()) {
            return "player";
        }
        // Anything outside ASCII letters, digits, underscore, hyphen and dot becomes an
        // underscore, so "Ник 1" gives "____1".
        String safe = nick.replaceAll("[^A-Za-z0-9_\\-\\.]", "_");
        return safe.isBlank() ? "player" : safe;
    }
}
