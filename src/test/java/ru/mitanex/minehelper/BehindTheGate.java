package ru.mitanex.minehelper;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the stand-in game and begins behind the licence gate by the test's own call, as DESIGN.md asks of tries. */
final class BehindTheGate {
    private BehindTheGate() {
    }

    /** Access unlocked; with premiumAuto also Premium, and Auto turned on. */
    static Main start(Path gameDir, boolean premiumAuto) throws IOException {
        // Access is marked before Premium; toggle flips Auto, which starts off in a fresh game.
        Main game = Main.start(gameDir, "Moder");
        AutoMuteManager.markAccessActivated("TEST-KEY");
        if (premiumAuto) {
            AutoMuteManager.markPremiumActivated("TEST-KEY");
            AutoMuteManager.toggle();
        }
        return game;
    }
}
