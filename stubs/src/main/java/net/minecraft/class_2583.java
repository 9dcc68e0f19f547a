// Stand-in for Minecraft's Style (class_2583): formatting, click and hover events, insertion.
package net.minecraft;

/**
 * There is no equals override here, so two styles with the same values compare unequal, unlike
 * Minecraft's Style.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    private final class_124 formatting;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;
    private final String insertion;

    private class_2583(class_124 formatting, class_2558 clickEvent, class_2568 hoverEvent, String insertion) {
        this.formatting = formatting;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    public String method_10955() {
        return insertion;
    }

    public class_2568 method_10969() {
        return hoverEvent;
    }

    public class_2558 method_10970() {
        return clickEvent;
    }

    /**
     * Holds one formatting and replaces the last one; Minecraft's Style turns it into a colour or
     * a flag.
     */
    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(formatting, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(formatting, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(formatting, clickEvent, hoverEvent, insertion);
    }

    public class_2583 method_10975(String insertion) {
        return new class_2583(formatting, clickEvent, hoverEvent, insertion);
    }

    /** withParent: this style's values, each missing one taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(
                formatting != null ? formatting : parent.formatting,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }
}
