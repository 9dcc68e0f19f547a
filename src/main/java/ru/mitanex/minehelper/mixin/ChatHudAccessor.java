/*
 * Lets other client code read two private fields of the targeted class and call three of its
 * private methods through Mixin-generated accessor and invoker implementations, whose string
 * arguments must match the target members' names exactly.
 */
package ru.mitanex.minehelper.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public interface ChatHudAccessor {
    @Accessor("field_2064")
    List<class_303.class_7590> minehelper$getVisibleMessages();

    @Accessor("field_2066")
    int minehelper$getScrolledLines();

    @Invoker("method_1814")
    double minehelper$invokeGetChatScale();

    @Invoker("method_1811")
    int minehelper$invokeGetWidth();

    @Invoker("method_44752")
    int minehelper$invokeGetLineHeight();
}
