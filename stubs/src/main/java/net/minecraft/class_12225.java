// Stand-in for Minecraft's DrawnTextConsumer (class_12225) and its ClickHandler (class_12226), which keeps
// the style of the glyph under a click when that style has a click event (or an insertion, when asked).
package net.minecraft;

public interface class_12225 {
    /** A line of text drawn with its top-left corner at x,y. */
    void text(int x, int y, class_5481 text);

    class class_12226 implements class_12225 {
        private final class_327 textRenderer;
        private final int clickX;
        private final int clickY;
        private boolean insert;
        private class_2583 style;

        public class_12226(class_327 textRenderer, int clickX, int clickY) {
            this.textRenderer = textRenderer;
            this.clickX = clickX;
            this.clickY = clickY;
        }

        /** insert: whether styles that only carry an insertion count; returns this. */
        public class_12226 method_76756(boolean insert) {
            this.insert = insert;
            return this;
        }

        /** The last accepted style under the point, or null. */
        public class_2583 method_75777() {
            return style;
        }

        @Override
        public void text(int x, int y, class_5481 text) {
            if (clickY < y || clickY >= y + textRenderer.field_2000) {
                return;
            }
            int[] glyphX = {x};
            text.accept((index, glyphStyle, codePoint) -> {
                int left = glyphX[0];
                // Every glyph advances a fixed 6 px here, while the game's font uses each glyph's
                // own width.
                glyphX[0] += class_327.GLYPH_WIDTH;
                if (clickX >= left && clickX < glyphX[0]
                        && (glyphStyle.method_10970() != null || (insert && glyphStyle.method_10955() != null))) {
                    style = glyphStyle;
                }
                return true;
            });
        }
    }
}
