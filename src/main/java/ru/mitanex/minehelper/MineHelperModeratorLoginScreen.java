/*
 * Asks for the moderator's own nick before the main panel opens. The constructor keeps a target
 * nick and a status text to pass on later, trimmed and with null turned into an empty string.
 * Pressing continue hands the field's text to AutoMuteManager.setModeratorNick. If that returns
 * false, a rule line appears under the buttons and this screen stays open. Otherwise
 * MineHelperClient.openMineHelperWithNick is called with the kept target nick and a status.
 */
package ru.mitanex.minehelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MineHelperModeratorLoginScreen extends class_437 {
    private final String nextTargetNick;
    private final String nextStatus;
    private class_342 moderatorNickField;
    /**
     * Message drawn under the buttons. It stays empty until a rejected continue sets it, and while
     * it is blank nothing is drawn.
     */
    private String status = "";

    public MineHelperModeratorLoginScreen(String nextTargetNick, String nextStatus) {
        super(class_2561.method_43470("MineHelper • Вход"));
        this.nextTargetNick = nextTargetNick == null ? "" : nextTargetNick.trim();
        this.nextStatus = nextStatus == null ? "" : nextStatus.trim();
    }

    @Override
    protected void method_25426() {
        int w = 320;
        int h = 20;
        // The 320 px field is centred: with a width of 854, x = (854 - 320) / 2 = 267. The two 156
        // px buttons sit 28 px lower with an 8 px gap, so together they also span 156 + 8 + 156 =
        // 320 px.
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - 20;

        this.moderatorNickField = new class_342(this.field_22793, x, y, w, h, class_2561.method_43470("Твой ник"));
        this.moderatorNickField.method_47404(class_2561.method_43470("Введи свой ник модератора"));
        this.method_37063(this.moderatorNickField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Продолжить"), b -> this.continueToPanel())
                .method_46434(x, y + 28, 156, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> this.method_25419())
                .method_46434(x + 164, y + 28, 156, 20)
                .method_46431());

        this.method_48265(this.moderatorNickField);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int x = (this.field_22789 - 320) / 2;
        // The header starts 26 px above the field (46 - 20). The status line at y + 78 falls just
        // below the buttons.
        int y = this.field_22790 / 2 - 46;
        context.method_27535(this.field_22793, class_2561.method_43470("MineHelper: первый запуск").method_27692(class_124.field_1075), x, y, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Укажи свой ник, чтобы мод сохранял историю в базу."), x, y + 12, 0xFFD0D0D0);
        if (!this.status.isBlank()) {
            context.method_27535(this.field_22793, class_2561.method_43470(this.status).method_27692(class_124.field_1080), x, y + 78, 0xFFB9B9B9);
        }
    }

    private void continueToPanel() {
        class_310 client = this.field_22787;
        if (client == null) {
            return;
        }
        // If the field does not exist yet, the text passed on is empty.
        String nick = this.moderatorNickField == null ? "" : this.moderatorNickField.method_1882();
        boolean saved = AutoMuteManager.setModeratorNick(nick);
        if (!saved) {
            this.status = "Ник должен быть 2-16 символов: A-Z, 0-9, _";
            return;
        }
        // The nick is read back from AutoMuteManager after saving. When no status was passed in,
        // the panel gets "Ник модератора: " plus that nick as its status.
        String moderatorNick = AutoMuteManager.getModeratorNick();
        MineHelperClient.openMineHelperWithNick(client, this.nextTargetNick,
                this.nextStatus.isBlank() ? "Ник модератора: " + moderatorNick : this.nextStatus);
    }
}
