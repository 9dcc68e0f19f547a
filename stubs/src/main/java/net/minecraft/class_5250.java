// Stand-in for Minecraft's MutableText (class_5250): a literal with a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal) {
        this.literal = literal == null ? "" : literal;
    }

    /** formatted: applies the formatting to this text's style and returns this. */
    public class_5250 method_27692(class_124 formatting) {
        this.style = this.style.method_10977(formatting);
        return this;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public class_5481 method_30937() {
        return visitor -> visit(visitor, class_2583.field_24360);
    }

    private boolean visit(class_5224 visitor, class_2583 parent) {
        class_2583 effective = style.method_27702(parent);
        int[] codePoints = literal.codePoints().toArray();
        for (int i = 0; i < codePoints.length; i++) {
            if (!visitor.accept(i, effective, codePoints[i])) {
                return false;
            }
        }
        for (class_2561 sibling : siblings) {
            boolean goOn = sibling instanceof class_5250 mutable
                    ? mutable.visit(visitor, effective)
                    : sibling.method_30937().accept(visitor);
            if (!goOn) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getString();
    }
}
