// Stand-in for Minecraft's TextFieldWidget (class_342): a single-line edit box, 32 characters unless told
// otherwise; drawn as "{text}" or "{(placeholder)}".
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private boolean editable = true;
    private boolean focusUnlocked = true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public class_2561 getPlaceholder() {
        return placeholder;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /** setText: truncated to the maximum length, then the changed listener is told. */
    public void method_1852(String text) {
        String value = text == null ? "" : text;
        // A null text becomes empty here, and there is no text predicate or cursor, both of which
        // Minecraft's TextFieldWidget has.
        this.text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    public String method_1882() {
        return text;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void method_1856(boolean focusUnlocked) {
        this.focusUnlocked = focusUnlocked;
    }

    @Override
    protected void onClick(class_11909 click) {
        // This only takes focus; Minecraft's field moves the cursor to the clicked column.
        method_25365(true);
    }

    @Override
    protected void renderWidget(class_332 context) {
        String shown = !text.isEmpty() || placeholder == null ? text : "(" + placeholder.getString() + ")";
        context.method_25303(null, "{" + shown + "}", x, y, 0xFFFFFFFF);
    }
}
