// Stand-in for Minecraft's ClickableWidget (class_339): position, label, active and visible flags.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        // No click sound plays here, unlike Minecraft, which plays one before onClick.
        onClick(click);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // Mouse position and delta are ignored here; Minecraft also updates the hover state and
        // shows the tooltip.
        if (field_22764) {
            renderWidget(context);
        }
    }

    protected abstract void onClick(class_11909 click);

    protected abstract void renderWidget(class_332 context);
}
