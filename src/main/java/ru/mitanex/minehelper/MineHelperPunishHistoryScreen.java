/*
 * Shows the stored punishment history page by page, with two text lines per entry. Closing returns
 * to the screen it was opened from. On init it takes a snapshot from MineHelperPunishHistory, then
 * works out the layout and creates the footer buttons from the screen size. The buttons turn
 * pages, reload the snapshot or clear the history, and each of these ends in updatePagerState,
 * which enables prev, next and clear only when they can act. Only the snapshot is drawn, so
 * entries recorded while the screen is open appear after a reload.
 */
package ru.mitanex.minehelper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MineHelperPunishHistoryScreen extends class_437 {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss");

    private final class_437 parent;
    private List<MineHelperPunishHistory.PunishEntry> entries = List.of();

    private int page = 0;
    private int maxPage = 0;
    /**
     * This and the layout fields below are start values that rebuildLayout replaces from the
     * screen size.
     */
    private int rowsPerPage = 8;

    private int contentX = 16;
    private int contentWidth = 300;
    private int listTop = 44;
    private int rowHeight = 22;
    private int footerY = 0;

    private String status = "";

    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 reloadButton;
    private class_4185 clearButton;
    private class_4185 backButton;

    public MineHelperPunishHistoryScreen(class_437 parent) {
        super(class_2561.method_43470("Последние наказания"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // reload must run first so that rebuildLayout computes maxPage from the loaded entries.
        // The page count reload works out here still uses the previous rowsPerPage and is replaced
        // right after. On first open the buttons do not exist yet, which is why updatePagerState
        // checks each button for null.
        reload();
        rebuildLayout();
    }

    /**
     * Closing opens the parent screen; if there is no client, nothing happens.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Buttons and content widgets.
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27535(this.field_22793, class_2561.method_43470("MineHelper • Последние наказания"), this.contentX, 10,
                color(0xFFFFFF));
        context.method_27535(this.field_22793, class_2561.method_43470("Страница: " + (page + 1) + "/" + (maxPage + 1)), this.contentX, 24,
                color(0x9FB2C6));
        // The total goes 190 px from the left edge, or 110 px before the right edge if that is
        // closer. With contentWidth 300 it lands at contentX + 190; with 220 it lands at contentX
        // + 110.
        int totalX = Math.min(this.contentX + 190, this.contentX + this.contentWidth - 110);
        context.method_27535(this.field_22793, class_2561.method_43470("Записей: " + entries.size()), totalX, 24,
                color(0xA8B6C4));

        if (entries.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470("История пока пустая"), this.contentX, 52,
                    color(0xA8B6C4));
        } else {
            int y = this.listTop;
            // Page 2 at 8 rows per page starts at index 16. On the last page, which may be partly
            // filled, the loop stops at the end of the list.
            int start = page * rowsPerPage;

            for (int i = 0; i < rowsPerPage; i++) {
                int idx = start + i;
                if (idx >= entries.size()) {
                    break;
                }
                MineHelperPunishHistory.PunishEntry entry = entries.get(idx);
                String ts = formatTs(entry.createdAtMs());
                String head = ts + " • " + entry.nick() + " • " + entry.ruleId();

                context.method_27535(this.field_22793, class_2561.method_43470(truncate(head, this.contentWidth)), this.contentX, y,
                        color(0x9AD4FF));

                String reason = entry.reason().isBlank() ? "-" : entry.reason();
                String cmd = entry.command().isBlank() ? "-" : entry.command();
                String body = "Причина: " + reason + " | Команда: " + cmd;
                // The second line sits one font line plus 1 px below the first.
                context.method_27535(this.field_22793, class_2561.method_43470(truncate(body, this.contentWidth)), this.contentX,
                        y + this.field_22793.field_2000 + 1, color(0xE7EEF7));

                y += this.rowHeight;
            }
        }

        if (!this.status.isBlank()) {
            context.method_27535(this.field_22793, class_2561.method_43470(this.status), this.contentX, this.footerY - 12,
                    color(0xE6B35B));
        }
    }

    private void reload() {
        this.entries = MineHelperPunishHistory.getSnapshot(this.field_22787);
        // Pages count from zero: 17 entries at 8 per page give (17 - 1) / 8 = 2, so pages 0 to 2.
        // An empty list gives -1 / 8 = 0 in integer division, so one page. The inner max guards
        // against dividing by zero.
        this.maxPage = Math.max(0, (this.entries.size() - 1) / Math.max(1, this.rowsPerPage));
        this.page = class_3532.method_15340(this.page, 0, this.maxPage);
        updatePagerState();
        this.status = "История обновлена";
    }

    private void clearHistory() {
        MineHelperPunishHistory.clearHistory(this.field_22787);
        this.entries = List.of();
        this.page = 0;
        this.maxPage = 0;
        this.status = "История очищена";
        updatePagerState();
    }

    private void changePage(int delta) {
        // The new page is clamped, so pressing past either end changes nothing and skips the
        // button update.
        int next = class_3532.method_15340(this.page + delta, 0, this.maxPage);
        if (next == this.page) {
            return;
        }
        this.page = next;
        updatePagerState();
    }

    private void updatePagerState() {
        if (this.prevButton != null) {
            this.prevButton.field_22763 = this.page > 0;
        }
        if (this.nextButton != null) {
            this.nextButton.field_22763 = this.page < this.maxPage;
        }
        if (this.reloadButton != null) {
            this.reloadButton.field_22763 = true;
        }
        if (this.clearButton != null) {
            // Clear is enabled only when there are entries; reload and back are always enabled.
            this.clearButton.field_22763 = !this.entries.isEmpty();
        }
        if (this.backButton != null) {
            this.backButton.field_22763 = true;
        }
    }

    /**
     * Shows day, month and time to the second in the system time zone, without the year.
     */
    private String formatTs(long epochMs) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault()).format(TS);
    }

    private String truncate(String text, int maxPixelWidth) {
        if (text == null) {
            return "";
        }
        // The limit is in pixels, not characters. Characters are dropped from the end one at a
        // time until the text plus the ellipsis fits; if none can stay, only the ellipsis is
        // returned.
        if (this.field_22793.method_1727(text) <= maxPixelWidth) {
            return text;
        }
        String value = text;
        while (!value.isEmpty() && this.field_22793.method_1727(value + "…") > maxPixelWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "…";
    }

    private void rebuildLayout() {
        // The margin is a 24th of the width, kept within 10 to 28: a width of 480 gives 20, and
        // 854 gives 35, which is clamped to 28.
        int margin = Math.max(10, Math.min(28, this.field_22789 / 24));
        this.contentX = margin;
        this.contentWidth = Math.max(220, this.field_22789 - margin * 2);

        this.listTop = 42;
        // A row holds two font lines plus 8 px and is at least 22 px high: a 9 px font gives 26.
        this.rowHeight = Math.max(22, this.field_22793.field_2000 * 2 + 8);
        this.footerY = this.field_22790 - 28;

        int listBottom = this.footerY - 20;
        // Rows fill from listTop down to 20 px above the footer, with at least 4. At height 480,
        // footerY is 452 and listBottom is 432, so (432 - 42) / 26 = 15 rows.
        this.rowsPerPage = Math.max(4, (listBottom - this.listTop) / this.rowHeight);
        this.maxPage = Math.max(0, (this.entries.size() - 1) / this.rowsPerPage);
        this.page = class_3532.method_15340(this.page, 0, this.maxPage);

        int buttonH = 20;
        int gap = 6;
        int navW = 28;
        int backW = Math.min(120, Math.max(86, this.contentWidth / 4));
        int backX = this.contentX + this.contentWidth - backW;

        int freeLeft = Math.max(170, backX - this.contentX - gap);
        // With contentWidth 798: backW = 120, backX = contentX + 678, freeLeft = 672, and (672 -
        // 56 - 24) / 2 = 296 is capped at 110. So refresh starts at contentX + 68 and clear at
        // contentX + 184.
        int actionW = Math.max(68, Math.min(110, (freeLeft - navW * 2 - gap * 4) / 2));
        int refreshX = this.contentX + navW * 2 + gap * 2;
        int clearX = refreshX + actionW + gap;

        int maxActionRight = backX - gap;
        // freeLeft has a floor of 170 that can be wider than the real space before Back. For
        // example, contentWidth 220 gives actionW 68 and a clear button ending at contentX + 210,
        // past contentX + 128. The width is then recomputed, and the 62 floor applies.
        if (clearX + actionW > maxActionRight) {
            actionW = Math.max(62, (maxActionRight - refreshX - gap) / 2);
            clearX = refreshX + actionW + gap;
        }

        // Buttons are created and stored on every layout build; updatePagerState then sets which
        // ones are enabled.
        this.prevButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> changePage(-1))
                .method_46434(this.contentX, this.footerY, navW, buttonH)
                .method_46431());

        this.nextButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> changePage(1))
                .method_46434(this.contentX + navW + gap, this.footerY, navW, buttonH)
                .method_46431());

        this.reloadButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Обновить"), b -> reload())
                .method_46434(refreshX, this.footerY, actionW, buttonH)
                .method_46431());

        this.clearButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Очистить"), b -> clearHistory())
                .method_46434(clearX, this.footerY, actionW, buttonH)
                .method_46431());

        this.backButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Назад"), b -> method_25419())
                .method_46434(backX, this.footerY, backW, buttonH)
                .method_46431());

        updatePagerState();
    }

    private int color(int rgb) {
        // Forces full opacity, so 0x9AD4FF becomes 0xFF9AD4FF.
        return 0xFF000000 | rgb;
    }
}
