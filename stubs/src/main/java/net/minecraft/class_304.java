// Stand-in for Minecraft's KeyBinding (class_304): a key code with a count of queued presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    /** wasPressed: consumes one queued press. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** getTranslationKey */
    public String method_1431() {
        return translationKey;
    }

    public int getCode() {
        return code;
    }

    /** Adds the binding to the options' list (KeyBindingHelper). */
    public static void register(class_304 binding) {
        // Duplicates are accepted here, while Fabric's KeyBindingHelper throws when two bindings
        // share a translation key.
        REGISTERED.add(binding);
    }

    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }

    /** onKeyPressed: one more press for every keyboard binding on that key. */
    public static void method_1420(int keyCode) {
        for (class_304 binding : REGISTERED) {
            if (binding.type == class_3675.class_307.field_1668 && binding.code == keyCode) {
                binding.timesPressed++;
            }
        }
    }

    /** Category */
    public record class_11900(String comp_4879) {
        public static final class_11900 field_62556 = new class_11900("misc");
    }
}
