/*
 * Shows every rule from RulesRepository as a paged list with two text lines per rule, plus footer
 * buttons to page back and forth, reload and leave. method_25426 reloads the rules and then lays
 * out the screen: it sizes the rows per page from the screen size and creates the four buttons.
 * The render override draws the header and the slice of rules for the current page. page, maxPage
 * and rowsPerPage are shared state: reloadRules, rebuildLayout and changePage each keep page
 * within 0..maxPage and then update which buttons are active.
 */
package ru.mitanex.minehelper;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MineHelperRulesCatalogScreen extends class_437 {
    private static final int TITLE_COLOR = 0xFFFFFF;
    private static final int RULE_TITLE_COLOR = 0x9AD4FF;
    private static final int RULE_TEXT_COLOR = 0xE7EEF7;

    /**
     * Screen passed to field_22787.method_1507 when this screen is left, by method_25419 or the
     * back button.
     */
    private final class_437 parent;
    private final List<RuleEntry> rules = new ArrayList<>();
    private int page;
    private int maxPage;
    /**
     * These are starting values that rebuildLayout replaces from the screen size. reloadRules
     * divides by rowsPerPage before the first layout, so the starting 8 is used once.
     */
    private int rowsPerPage = 8;
    private int contentX = 16;
    private int contentWidth = 300;

    private int listTop = 44;
    private int rowHeight = 22;
    private int footerY = 0;

    private class_4185 prevButton;
    private class_4185 nextButton;
    private class_4185 reloadButton;
    private class_4185 backButton;

    public MineHelperRulesCatalogScreen(class_437 parent) {
        super(class_2561.method_43470("Все правила"));
        this.parent = parent;
        this.page = 0;
        this.maxPage = 0;
    }

    @Override
    protected void method_25426() {
        // Rules are loaded first so that rebuildLayout computes maxPage from the final count. The
        // buttons can still be null here, which updatePagerState allows for.
        reloadRules();
        rebuildLayout();
    }

    @Override
    public void method_25419() {
        // Nothing happens when field_22787 is null, so the screen then stays open.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The super call runs first, so the text below is drawn after whatever it draws.
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27535(field_22793, class_2561.method_43470("MineHelper • Все правила"), contentX, 10, color(TITLE_COLOR));
        context.method_27535(field_22793, class_2561.method_43470("Страница: " + (page + 1) + "/" + (maxPage + 1)), contentX, 24, color(0x9FB2C6));
        // The total sits 190 px right of the left edge, but moves left on narrow layouts. With
        // contentX 20 and contentWidth 440, min(210, 340) gives 210.
        int totalX = Math.min(contentX + 190, contentX + contentWidth - 120);
        context.method_27535(field_22793, class_2561.method_43470("Всего правил: " + rules.size()), totalX, 24, color(0xA8B6C4));

        if (rules.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43470("Правила не загружены. Нажми «Обновить»."), contentX, 50, color(0xE6B35B));
            return;
        }

        // With rowsPerPage 7, page 2 covers indices 14 to 20. On a last page that is only partly
        // filled, the loop breaks early.
        int start = page * rowsPerPage;
        int y = listTop;
        for (int i = 0; i < rowsPerPage; i++) {
            int idx = start + i;
            if (idx >= rules.size()) {
                break;
            }
            RuleEntry rule = rules.get(idx);
            String header = rule.id() + " • " + rule.categoryEmoji() + " " + rule.categoryTitle();
            context.method_27535(field_22793, class_2561.method_43470(truncate(header, contentWidth)), contentX, y, color(RULE_TITLE_COLOR));
            String body = rule.text() + " | Наказание: " + rule.shortPunishment();
            // The body line sits one font line plus 1 px under the header, inside the rowHeight
            // slot reserved by rebuildLayout.
            context.method_27535(field_22793, class_2561.method_43470(truncate(body, contentWidth)), contentX, y + field_22793.field_2000 + 1, color(RULE_TEXT_COLOR));
            y += rowHeight;
        }
    }

    private void changePage(int delta) {
        // page + delta is passed through method_15340 with bounds 0 and maxPage. The buttons are
        // updated only when the resulting page actually differs.
        int next = class_3532.method_15340(page + delta, 0, maxPage);
        if (next != page) {
            page = next;
            updatePagerState();
        }
    }

    private void updatePagerState() {
        // Each button is null-checked because reloadRules calls this before rebuildLayout has
        // created the buttons.
        if (prevButton != null) {
            prevButton.field_22763 = page > 0;
        }
        if (nextButton != null) {
            nextButton.field_22763 = page < maxPage;
        }
        if (reloadButton != null) {
            reloadButton.field_22763 = true;
        }
        if (backButton != null) {
            backButton.field_22763 = true;
        }
    }

    private void reloadRules() {
        rules.clear();
        rules.addAll(RulesRepository.reloadRules());
        // Math.max(1, …) keeps the division safe. With 17 rules and 8 rows, maxPage is 16 / 8 = 2
        // (shown as 1/3). With no rules, -1 / 8 truncates to 0, so the empty catalog still has one
        // page.
        maxPage = Math.max(0, (rules.size() - 1) / Math.max(1, rowsPerPage));
        page = class_3532.method_15340(page, 0, maxPage);
        updatePagerState();
    }

    private void rebuildLayout() {
        // With field_22789 = 480, the margin is min(28, 20) = 20, which is then raised to at least
        // 10; contentWidth becomes 440, with a floor of 220.
        int margin = Math.max(10, Math.min(28, field_22789 / 24));
        contentX = margin;
        contentWidth = Math.max(220, field_22789 - margin * 2);
        listTop = 42;
        rowHeight = Math.max(22, field_22793.field_2000 * 2 + 8);
        footerY = field_22790 - 28;
        int listBottom = footerY - 8;
        // With field_22790 = 270 and a row height of 26, footerY is 242 and the list bottom is
        // 234, so (234 - 42) / 26 gives 7 rows. The floor is 4 even if they overflow.
        rowsPerPage = Math.max(4, (listBottom - listTop) / rowHeight);
        maxPage = Math.max(0, (rules.size() - 1) / rowsPerPage);
        page = class_3532.method_15340(page, 0, maxPage);

        int buttonH = 20;
        int gap = 6;
        int navW = 28;
        // For contentWidth 440: backW = 110 and backX = 350. freeLeft is 324, so actionW =
        // min(120, 250) = 120. refreshX is 20 + 56 + 12 = 88.
        int backW = Math.min(120, Math.max(86, contentWidth / 4));
        int backX = contentX + contentWidth - backW;
        int freeLeft = Math.max(160, backX - contentX - gap);
        int actionW = Math.max(72, Math.min(120, freeLeft - (navW * 2) - (gap * 3)));
        int refreshX = contentX + navW * 2 + gap * 2;
        int maxActionRight = backX - gap;
        // This shrinks the reload button so it ends a gap before the back button, but never below
        // 64 px, even if the two then overlap.
        if (refreshX + actionW > maxActionRight) {
            actionW = Math.max(64, maxActionRight - refreshX);
        }

        prevButton = method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> changePage(-1))
            .method_46434(contentX, footerY, navW, buttonH)
            .method_46431());

        nextButton = method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> changePage(1))
            .method_46434(contentX + navW + gap, footerY, navW, buttonH)
            .method_46431());

        reloadButton = method_37063(class_4185.method_46430(class_2561.method_43470("Обновить"), button -> reloadRules())
            .method_46434(refreshX, footerY, actionW, buttonH)
            .method_46431());

        backButton = method_37063(class_4185.method_46430(class_2561.method_43470("Назад"), button -> method_25419())
            .method_46434(backX, footerY, backW, buttonH)
            .method_46431());
        // Sets the button states for the page that was just clamped.
        updatePagerState();
    }

    private String truncate(String text, int maxPixelWidth) {
        if (text == null) {
            return "";
        }
        if (field_22793.method_1727(text) <= maxPixelWidth) {
            return text;
        }
        String value = text;
        // Characters are dropped from the end until the text plus "…" fits. If even "…" alone is
        // too wide, only "…" is returned.
        while (!value.isEmpty() && field_22793.method_1727(value + "…") > maxPixelWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "…";
    }

    private int color(int rgb) {
        // Sets the top byte to 0xFF so the colour is fully opaque, for example 0x9AD4FF becomes
        // 0xFF9AD4FF.
        return 0xFF000000 | rgb;
    }
}
