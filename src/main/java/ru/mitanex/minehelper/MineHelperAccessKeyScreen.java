/*
 * Asks for an access key before the main panel opens and carries the target nick and status that
 * the panel should receive once access is granted. The key is typed or pasted into the field.
 * activateAccess then requires a stored moderator nick, validates the key through
 * MineHelperLicenseService and records activation, plus premium when flagged, in AutoMuteManager.
 * It reports the panel open and hands control back to MineHelperClient.openMineHelperWithNick.
 * Every failure only updates the status line drawn below the buttons.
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
public final class MineHelperAccessKeyScreen extends class_437 {
    /**
     * Both values are trimmed, and null becomes empty.
     */
    private final String nextTargetNick;
    private final String nextStatus;

    /**
     * Created in method_25426; the click handlers check for null because they must not rely on
     * that having run.
     */
    private class_342 accessKeyField;
    private String status = "";

    public MineHelperAccessKeyScreen(String nextTargetNick, String nextStatus) {
        super(class_2561.method_43470("MineHelper • Ключ доступа"));
        this.nextTargetNick = nextTargetNick == null ? "" : nextTargetNick.trim();
        this.nextStatus = nextStatus == null ? "" : nextStatus.trim();
    }

    @Override
    protected void method_25426() {
        // The field is 360 wide and centred; three 116-wide buttons at offsets 0, 122 and 244
        // leave 6 px gaps and span exactly 360.
        int w = 360;
        int h = 20;
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - 20;

        this.accessKeyField = new class_342(this.field_22793, x, y, w, h, class_2561.method_43470("Ключ доступа"));
        this.accessKeyField.method_47404(class_2561.method_43470("Введи ключ доступа или premium-ключ"));
        this.method_37063(this.accessKeyField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Вставить"), button -> pasteFromClipboard())
            .method_46434(x, y + 28, 116, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Активировать"), button -> activateAccess())
            .method_46434(x + 122, y + 28, 116, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), button -> this.method_25419())
            .method_46434(x + 244, y + 28, 116, 20)
            .method_46431());

        this.method_48265(this.accessKeyField);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // Header text sits 46 px above centre, while the field starts 20 px above centre and the
        // buttons span centre+8 to centre+28. The status at y + 78 lands at centre+32, just under
        // the buttons.
        int x = (this.field_22789 - 360) / 2;
        int y = this.field_22790 / 2 - 46;

        context.method_27535(
            this.field_22793,
            class_2561.method_43470("MineHelper: нужен ключ доступа").method_27692(class_124.field_1075),
            x,
            y,
            0xFFFFFFFF
        );
        context.method_27535(
            this.field_22793,
            class_2561.method_43470("Без него мод не откроется.").method_27692(class_124.field_1080),
            x,
            y + 12,
            0xFFD0D0D0
        );

        if (!this.status.isBlank()) {
            context.method_27535(
                this.field_22793,
                class_2561.method_43470(this.status).method_27692(class_124.field_1080),
                x,
                y + 78,
                0xFFB9B9B9
            );
        }
    }

    /**
     * A blank clipboard leaves the field untouched and only sets a message; otherwise the trimmed
     * value replaces the field text.
     */
    private void pasteFromClipboard() {
        class_310 client = this.field_22787;
        if (client == null || this.accessKeyField == null) {
            return;
        }

        String value = client.field_1774.method_1460();
        if (value == null || value.isBlank()) {
            this.status = "Буфер пустой";
            return;
        }

        this.accessKeyField.method_1852(value.trim());
        this.status = "Ключ вставлен. Нажми Активировать";
    }

    private void activateAccess() {
        class_310 client = this.field_22787;
        if (client == null) {
            return;
        }

        // The moderator nick is checked first, so validation is never attempted without one.
        String moderatorNick = AutoMuteManager.getModeratorNick();
        if (moderatorNick.isBlank()) {
            this.status = "Сначала укажи ник модератора";
            return;
        }

        // A missing field sends an empty key to validateAccess.
        String key = this.accessKeyField == null ? "" : this.accessKeyField.method_1882();
        MineHelperLicenseService.AccessCheckResult check = MineHelperLicenseService.validateAccess(client, key, moderatorNick);
        if (!check.access()) {
            this.status = "Ключ доступа не принят: " + check.reason();
            return;
        }

        // Access is always recorded on success; premium is recorded only when the check flags it.
        AutoMuteManager.markAccessActivated(key);
        if (check.premium()) {
            AutoMuteManager.markPremiumActivated(key);
        }
        // The key for the report is read back from AutoMuteManager rather than taken from the
        // field.
        MineHelperLicenseService.reportPanelOpenAsync(client, AutoMuteManager.getStoredAccessKey(), moderatorNick);

        // The caller's status wins when non-blank; otherwise one is built, e.g. a premium check
        // with a blank rank gives "Premium активен • Ранг: -". Reopening goes through the shared
        // routing, so its moderator and access checks run again.
        MineHelperClient.openMineHelperWithNick(
            client,
            this.nextTargetNick,
            this.nextStatus.isBlank()
                ? ((check.premium() ? "Premium активен" : "Доступ активен") + " • Ранг: " + (check.rank() == null || check.rank().isBlank() ? "-" : check.rank()))
                : this.nextStatus
        );
    }
}
