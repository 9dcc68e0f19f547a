// Stand-in for Minecraft's MouseInput (class_11910): the GLFW button (0 left, 1 right) and modifiers.
package net.minecraft;

public record class_11910(int button, int modifiers) {
}
