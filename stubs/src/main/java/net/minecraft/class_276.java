// Stand-in for Minecraft's Framebuffer (class_276): only its size.
package net.minecraft;

public class class_276 {
    public final int field_1482;
    public final int field_1481;

    public class_276(int textureWidth, int textureHeight) {
        this.field_1482 = textureWidth;
        this.field_1481 = textureHeight;
    }
}
