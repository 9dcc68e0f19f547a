// Stand-in for Minecraft's TextRenderer (class_327): a fixed 6 px advance per glyph and a 9 px font height.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int GLYPH_WIDTH = 6;

    public final int field_2000 = 9;

    /** getWidth */
    public int method_1727(String text) {
        // Every code point counts, § formatting codes included, which Minecraft's TextRenderer
        // gives no width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    /** wrapLines: word-wraps to the width, keeping each glyph's style. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<int[]> glyphs = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        class_5481 ordered = text instanceof class_2561 styled
                ? styled.method_30937()
                : class_2561.method_43470(text.getString()).method_30937();
        ordered.accept((index, style, codePoint) -> {
            glyphs.add(new int[]{codePoint});
            styles.add(style);
            return true;
        });

        // A newline is just one more glyph here, unlike Minecraft, which starts a new line at it.
        int perLine = Math.max(1, width / GLYPH_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (start < glyphs.size()) {
            int end = Math.min(glyphs.size(), start + perLine);
            if (end < glyphs.size()) {
                int lastSpace = -1;
                for (int i = end; i > start; i--) {
                    if (glyphs.get(i)[0] == ' ') {
                        lastSpace = i;
                        break;
                    }
                }
                if (lastSpace > start) {
                    end = lastSpace;
                }
            }
            lines.add(slice(glyphs, styles, start, end));
            start = end;
            while (start < glyphs.size() && glyphs.get(start)[0] == ' ') {
                start++;
            }
        }
        return lines;
    }

    private static class_5481 slice(List<int[]> glyphs, List<class_2583> styles, int from, int to) {
        return visitor -> {
            for (int i = from; i < to; i++) {
                if (!visitor.accept(i - from, styles.get(i), glyphs.get(i)[0])) {
                    return false;
                }
            }
            return true;
        };
    }
}
