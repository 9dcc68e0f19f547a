// Stand-in for Minecraft's HoverEvent (class_2568), a sealed interface of records since 1.21.5.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public sealed interface class_2568 permits class_2568.class_10611, class_2568.class_10613 {
    /** ShowEntity */
    record class_10611(class_5248 comp_3508) implements class_2568 {
    }

    /** ShowText */
    record class_10613(class_2561 comp_3510) implements class_2568 {
    }

    /** EntityContent: the entity's id and optional display name. */
    final class class_5248 {
        public final UUID field_24352;
        public final Optional<class_2561> field_24353;

        public class_5248(UUID uuid, Optional<class_2561> name) {
            this.field_24352 = uuid;
            this.field_24353 = name;
        }
    }
}
