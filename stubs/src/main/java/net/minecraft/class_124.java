// Stand-in for Minecraft's Formatting (class_124): only the colours MineHelper uses.
package net.minecraft;

public enum class_124 {
    field_1061('c', 0xFF5555),
    field_1065('6', 0xFFAA00),
    field_1075('b', 0x55FFFF),
    field_1080('7', 0xAAAAAA);

    public final char code;
    public final int colorValue;

    class_124(char code, int colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }
}
