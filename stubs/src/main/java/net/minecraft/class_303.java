// Stand-in for Minecraft's ChatHudLine (class_303); only its Visible line (class_7590) is modelled.
package net.minecraft;

public record class_303(int creationTick, class_2561 content) {
    /** Visible: one wrapped chat line and the HUD tick it was added at. */
    public record class_7590(int comp_895, class_5481 comp_896) {
    }
}
