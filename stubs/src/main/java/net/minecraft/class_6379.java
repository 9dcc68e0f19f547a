// Stand-in for Minecraft's Selectable (class_6379): marks an element that focus and narration can select.
package net.minecraft;

public interface class_6379 {
}
