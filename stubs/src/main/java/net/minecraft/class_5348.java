// Stand-in for Minecraft's StringVisitable (class_5348).
package net.minecraft;

public interface class_5348 {
    /** The plain string of the whole text. */
    String getString();
}
