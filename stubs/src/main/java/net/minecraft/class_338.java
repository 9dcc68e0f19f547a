// Stand-in for Minecraft's ChatHud (class_338): messages wrapped into visible lines (index 0 = newest,
// bottom), a scroll offset, and the 1.21.11 layout replayed into a DrawnTextConsumer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private static final int MAX_LINES = 100;

    private final class_310 client;
    private final List<class_303> field_2061 = new ArrayList<>();
    private final List<class_303.class_7590> field_2064 = new ArrayList<>();
    private int field_2066;

    public class_338(class_310 client) {
        this.client = client;
    }

    /** getChatScale (option default 1.0) */
    private double method_1814() {
        return 1.0D;
    }

    /** getWidth: floor(chatWidth * 280 + 40), default 320 */
    private int method_1811() {
        return 320;
    }

    /** getLineHeight: 9 * (line spacing + 1), default 9 */
    private int method_44752() {
        return 9;
    }

    /** getVisibleLineCount: 180 px focused (chat screen open), 90 px otherwise. */
    public int method_1813() {
        return (client.field_1755 instanceof class_408 ? 180 : 90) / method_44752();
    }

    /** addMessage: a system message, wrapped into visible lines. */
    public void method_1812(class_2561 message) {
        int tick = client.field_1705.method_1738();
        field_2061.add(0, new class_303(tick, message));
        int width = (int) Math.floor(method_1811() / method_1814());
        for (class_5481 line : client.field_1772.method_1728(message, width)) {
            field_2064.add(0, new class_303.class_7590(tick, line));
            if (field_2066 > 0) {
                field_2066++;
            }
        }
        // Only the visible lines are capped at 100 here. The game's ChatHud also drops messages
        // beyond 100, which this stub keeps.
        while (field_2064.size() > MAX_LINES) {
            field_2064.remove(field_2064.size() - 1);
        }
    }

    /** The messages added so far, newest first. */
    public List<class_303> messages() {
        return List.copyOf(field_2061);
    }

    /** scroll: by a number of lines, kept inside what can be scrolled. */
    public void method_1802(int lines) {
        field_2066 = Math.max(0, Math.min(field_2066 + lines, field_2064.size() - method_1813()));
    }

    public void method_75803(class_12225 consumer, int windowHeight, int currentTick, boolean expanded) {
        double scale = method_1814();
        int lineHeight = method_44752();
        int baseline = (int) Math.floor((windowHeight - 40) / scale);
        int shown = Math.min(method_1813(), field_2064.size() - field_2066);
        for (int idx = 0; idx < shown; idx++) {
            class_303.class_7590 line = field_2064.get(idx + field_2066);
            if (!expanded && currentTick - line.comp_895() >= 200) {
                continue;
            }
            int top = baseline - (idx + 1) * lineHeight;
            consumer.text((int) (4 * scale), (int) (top * scale), line.comp_896());
        }
    }
}
