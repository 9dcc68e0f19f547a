// Stand-in for Minecraft's Element (class_364): mouse input and focus of a GUI element.
package net.minecraft;

public interface class_364 {
    /** mouseClicked (1.21.9+ signature) */
    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    /** mouseScrolled */
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** isMouseOver */
    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /** setFocused */
    void method_25365(boolean focused);
}
