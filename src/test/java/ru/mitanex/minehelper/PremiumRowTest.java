/*
 * Checks the Premium row of the panel once the access key is marked active: paste and activate
 * with no key, then a refused key, then the three Premium toggles, which stay off and show a
 * notice until Premium is marked active, after which they switch on and are saved to the settings
 * file.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PremiumRowTest {
    @TempDir
    Path gameDir;

    @Test
    void premiumKeyIsRefusedAndModesNeedPremium() throws Exception {
        Main game = Main.start(gameDir, "Moder");
        AutoMuteManager.markAccessActivated("TEST-KEY");
        game.client().method_1507(new MineHelperScreen());

        game.run("click Вставить");
        assertTrue(game.run("screen").contains("Буфер пустой: скопируй ключ и нажми Вставить"));
        game.run("click Активировать");
        assertTrue(game.run("screen").contains("Вставь ключ Premium перед активацией"));
        game.run("clipboard PREM-0001");
        game.run("click Вставить");
        game.run("click Активировать");
        String refused = game.run("screen");
        // A refused key shows its reason both in the message and in the Premium status line.
        assertTrue(refused.contains("Ключ не принят: invalid_key") && refused.contains("Premium: НЕТ (invalid_key)"), refused);

        // Each click on a locked toggle shows the Premium notice and leaves its label at off; the
        // direct toggle calls below return false as well.
        for (String toggle : new String[] {"Авто", "AI", "Автовыдача"}) {
            game.run("click " + toggle);
            String locked = game.run("screen");
            assertTrue(locked.contains("Это Premium-функция. Нужен отдельный Premium-ключ") && locked.contains("[" + toggle + " [Premium]: ВЫКЛ]"), locked);
        }
        assertFalse(AutoMuteManager.toggle());
        assertFalse(AutoMuteManager.toggleAiMode());
        assertFalse(AutoMuteManager.toggleAutoPunishEnabled());

        AutoMuteManager.markPremiumActivated("TEST-KEY");
        game.run("click Авто");
        game.run("click AI");
        game.run("click Автовыдача");
        String on = game.run("screen");
        assertTrue(on.contains("[Авто: ВКЛ]") && on.contains("[AI: ВКЛ]") && on.contains("[Автовыдача: ВКЛ]") && !on.contains("Введи ключ Premium"), on);
        // The wait gives the save time to reach config/minehelper_auto_settings.json before the
        // file is read.
        game.run("wait 100");
        String settings = Files.readString(gameDir.resolve("config/minehelper_auto_settings.json"));
        assertTrue(settings.contains("\"autoMode\": true") && settings.contains("\"aiMode\": true") && settings.contains("\"autoPunishMode\": true"), settings);
    }
}
