/*
 * Runs at the start of the targeted screen's click handler and, for right clicks, looks up a nick
 * under the cursor, opens MineHelper with it and consumes the click. The nick comes first from the
 * style hit-tested in the chat lines, then from a lookup by raw cursor position.
 */
package ru.mitanex.minehelper.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_12225;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.mitanex.minehelper.MineHelperClient;
import ru.mitanex.minehelper.MineHelperEvidence;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public abstract class ChatScreenMixin {
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void minehelper$handleRightClick(class_11909 click, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Only right clicks are handled
        if (click.method_74245() != 1) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Without a client or its HUD field there is nothing to hit-test, so the click passes
        // through to the original handler unchanged.
        if (client == null || client.field_1705 == null) {
            return;
        }

        int scaledHeight = client.method_22683().method_4502();
        class_12225.class_12226 clickHandler = new class_12225.class_12226(
                client.field_1772,
                (int) click.comp_4798(),
                (int) click.comp_4799()
        ).method_76756(false);

        // Hit-test the chat lines to find the style under the cursor
        client.field_1705.method_1743().method_75803(clickHandler, scaledHeight, client.field_1705.method_1738(), true);
        class_2583 style = clickHandler.method_75777();

        String nick = MineHelperClient.extractNickFromStyle(client, style);
        if (nick.isBlank()) {
            // The fallback gets the cursor coordinates as doubles, not the int-truncated values
            // given to the hit-test handler.
            nick = MineHelperClient.extractNickFromChatAt(client, click.comp_4798(), click.comp_4799());
        }
        if (nick.isBlank()) {
            return;
        }

        String screenshotStatus = MineHelperEvidence.captureFromChatClick(client, nick);
        MineHelperClient.openMineHelperWithNick(client, nick, screenshotStatus);
        // Setting a return value on this cancellable HEAD injection skips the rest of the original
        // method and makes it return true.
        cir.setReturnValue(true);
    }
}
