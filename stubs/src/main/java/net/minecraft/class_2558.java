// Stand-in for Minecraft's ClickEvent (class_2558), a sealed interface of records since 1.21.5.
package net.minecraft;

public sealed interface class_2558 permits class_2558.class_10606, class_2558.class_10609, class_2558.class_10610 {
    /** CopyToClipboard */
    record class_10606(String comp_3503) implements class_2558 {
    }

    /** RunCommand */
    record class_10609(String comp_3506) implements class_2558 {
    }

    /** SuggestCommand */
    record class_10610(String comp_3507) implements class_2558 {
    }
}
