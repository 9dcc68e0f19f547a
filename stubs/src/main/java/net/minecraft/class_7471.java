// Stand-in for Minecraft's SignedMessage (class_7471). The stand-in server sends chat unsigned, so the
// CHAT event gets null here, as for profileless chat in the game.
package net.minecraft;

public final class class_7471 {
    private class_7471() {
    }
}
