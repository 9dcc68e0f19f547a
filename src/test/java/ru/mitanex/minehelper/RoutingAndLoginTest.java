/*
 * Covers the route from Right Alt through the login and access key screens to the panel, the
 * moderator nick rules, and the refusal reasons of the licence checks. Each test gets its own temp
 * dir, but AutoMuteManager keeps state across them, so order matters: the licence checks run
 * first, before any moderator nick has been set, and the login flow then sets one.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The mod keeps its settings in static state: the tests run in the order they need.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoutingAndLoginTest {
    @TempDir
    Path gameDir;

    @Test
    @Order(2)
    void rightAltLeadsThroughLoginAndAccessKeyToThePanel() throws Exception {
        Main game = Main.start(gameDir, "Moder");

        String first = game.run("key ralt");
        assertTrue(first.contains("[screen] MineHelper • Вход"), first);
        game.run("click Введи");
        game.run("type a");
        game.run("click Продолжить");
        assertTrue(game.run("screen").contains("Ник должен быть 2-16 символов: A-Z, 0-9, _"));
        game.run("click Введи");
        game.run("type Moder_1");
        // Moder_1 passes the nick check, so Continue moves on to the access key screen; after a
        // wait the nick is found in the settings file.
        assertTrue(game.run("click Продолжить").contains("[screen] MineHelper • Ключ доступа"));
        game.run("wait 100");
        assertTrue(Files.readString(gameDir.resolve("config/minehelper_auto_settings.json")).contains("\"moderatorNick\": \"Moder_1\""));

        game.run("click Вставить");
        assertTrue(game.run("screen").contains("Буфер пустой"));
        // The clipboard holds the key with a space on each side; the field shows it trimmed.
        game.run("clipboard  AB12-CD34 ");
        game.run("click Вставить");
        String pasted = game.run("screen");
        assertTrue(pasted.contains("{AB12-CD34}") && pasted.contains("Ключ вставлен. Нажми Активировать"), pasted);
        game.run("click Активировать");
        assertTrue(game.run("screen").contains("Ключ доступа не принят: invalid_key"));
        assertFalse(AutoMuteManager.isAccessUnlocked());

        // Once the access key is unlocked, Right Alt opens the panel and closes it again.
        AutoMuteManager.markAccessActivated("AB12-CD34");
        // Escape first leaves the access key screen; after that, Right Alt opens the panel and
        // shuts it.
        game.run("key esc");
        assertTrue(game.run("key ralt").contains("[screen] MineHelper\n"));
        assertTrue(game.run("key ralt").contains("[screen] none"));
        // Opening the panel started the revalidation, which the licence stand-in refuses.
        game.run("wait 100");
        // The wait lets the check begun by opening the panel return its refusal, which locks
        // access again.
        assertFalse(AutoMuteManager.isAccessUnlocked());
    }

    @Test
    @Order(3)
    void moderatorNickMustBe2To16NickCharacters() {
        assertFalse(AutoMuteManager.setModeratorNick("a"));
        assertFalse(AutoMuteManager.setModeratorNick("Seventeen_chars_x"));
        assertFalse(AutoMuteManager.setModeratorNick("bad-nick"));
        // 'a' has 1 character, 'Seventeen_chars_x' has 17, 'bad-nick' has a hyphen, and blanks
        // trim to nothing.
        assertFalse(AutoMuteManager.setModeratorNick("   "));
        assertTrue(AutoMuteManager.setModeratorNick("ab"));
        // With its two spaces this nick is 17 characters, but it is 15 after trimming, so the trim
        // comes before the length check, and the trimmed nick is the one stored.
        assertTrue(AutoMuteManager.setModeratorNick(" Sixteen_chars_x "));
        assertEquals("Sixteen_chars_x", AutoMuteManager.getModeratorNick());
    }

    @Test
    @Order(1)
    void licenceChecksGiveTheirRefusalReasons() throws Exception {
        Main game = Main.start(gameDir, "Moder");

        // Without a moderator nick the access key screen asks for it before any check.
        game.client().method_1507(new MineHelperAccessKeyScreen("", ""));
        game.run("click Ключ");
        game.run("type SOME-KEY");
        game.run("click Активировать");
        assertTrue(game.run("screen").contains("Сначала укажи ник модератора"));

        assertEquals("missing_key", MineHelperLicenseService.validateAccess(game.client(), " ", "Moder").reason());
        // A 1-character nick counts as missing, not as badly formed.
        assertEquals("missing_moderator_nick", MineHelperLicenseService.validateAccess(game.client(), "KEY", "x").reason());
        assertEquals("invalid_key", MineHelperLicenseService.validateAccess(game.client(), "KEY", "Moder").reason());
        MineHelperLicenseService.LicenseCheckResult premium = MineHelperLicenseService.validatePremium(game.client(), "KEY", "Moder");
        assertFalse(premium.premium());
        assertEquals("invalid_key", premium.reason());
        // getLastStatus reports invalid_key from the latest check, not missing_key or
        // missing_moderator_nick from the earlier ones.
        assertEquals("invalid_key", MineHelperLicenseService.getLastStatus().reason());
    }
}
