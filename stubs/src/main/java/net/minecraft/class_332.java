// Stand-in for Minecraft's DrawContext (class_332): records the text it is asked to draw, with its x,y,
// and allows one background blur per frame as the 1.21.11 GUI renderer does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final List<String> drawn = new ArrayList<>();
    private int fills;
    private boolean blurred;

    public class_332(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    public int method_51421() {
        return scaledWidth;
    }

    public int method_51443() {
        return scaledHeight;
    }

    /** fill: a solid rectangle has no text, so only its count is kept. */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        fills++;
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int argb) {
        if (text == null || (argb >>> 24) == 0) {
            return;
        }
        drawn.add(x + "," + y + " " + text);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int argb) {
        method_25303(textRenderer, text.getString(), x, y, argb);
    }

    public void method_35720(class_327 textRenderer, class_5481 text, int x, int y, int argb) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        method_25303(textRenderer, plain.toString(), x, y, argb);
    }

    /** applyBlur: the GUI renderer blurs at most once per frame. */
    public void applyBlur() {
        if (blurred) {
            throw new IllegalStateException("Can only blur once per frame");
        }
        blurred = true;
    }

    public List<String> drawn() {
        return List.copyOf(drawn);
    }
}
