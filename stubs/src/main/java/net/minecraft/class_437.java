// Stand-in for Minecraft's Screen (class_437): children with focus, init with the scaled window size, and
// the 1.21.11 frame order (the game draws the background, then calls render).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected final class_310 field_22787;
    protected final class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
        this.field_22787 = class_310.method_1551();
        this.field_22793 = field_22787 == null ? new class_327() : field_22787.field_1772;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(width, height): clears the widgets and builds them again for the size. */
    public final void init(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    /** renderWithTooltip: what the game calls each frame. */
    public final void renderWithTooltip(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        method_25420(context, mouseX, mouseY, deltaTicks);
        method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    /** renderBackground: blur (default menu blurriness 5) and darkening. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.applyBlur();
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    protected void method_48265(class_364 element) {
        setFocused(element);
    }

    public List<class_364> children() {
        // The game's screen returns its own children list; this returns an unmodifiable copy, so
        // the result cannot be used to add or remove the screen's children.
        return List.copyOf(children);
    }

    public class_364 getFocused() {
        return focused;
    }

    public void setFocused(class_364 element) {
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    @Override
    public void method_25365(boolean focused) {
        if (!focused) {
            setFocused(null);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : children) {
            if (child.method_25402(click, doubled)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }
}
