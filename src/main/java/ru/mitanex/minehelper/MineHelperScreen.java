/*
 * A client-side rule lookup and punishment helper screen: the left column lists rules filtered by
 * a search query in pages of twelve, and the right column shows the selected rule, a nick field,
 * the generated command and appeal text, auto-moderation toggles, a Premium key row, and up to
 * five pending auto-alert rows. Search edits flow through applyFilter, which rebuilds
 * filteredRules, clamps the page, keeps or replaces the selection, and then refreshes the rule
 * buttons and the generated text. Selecting a rule, cycling the duration or editing the nick all
 * end in updateGeneratedCommand, which feeds the copy and chat buttons. Auto-mode, Premium and
 * alert state live in AutoMuteManager and MineHelperLicenseService. render re-reads that state
 * every 140 ms and asks the license service to revalidate every 15 s.
 */
package ru.mitanex.minehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class MineHelperScreen extends class_437 {
    /**
     * Each list row is 20 px tall, so a page is 240 px high. The same constant turns a button slot
     * into a filteredRules index and sets the scroll hit box and the pager position.
     */
    private static final int PAGE_SIZE = 12;
    private static final int LIST_WIDTH = 380;
    /**
     * The number of alert rows is fixed. layoutDetailsStartY sits 20 px per row below
     * layoutAutoRowsStartY, so changing this moves the rule details down.
     */
    private static final int AUTO_ALERT_ROWS = 5;
    /**
     * The throttle interval for refreshAutoButtons inside render, so alert and Premium labels are
     * not rebuilt on every frame.
     */
    private static final long AUTO_UI_REFRESH_MS = 140L;
    /**
     * The interval between background access and Premium revalidation requests while the screen is
     * open.
     */
    private static final long LICENSE_REVALIDATE_UI_MS = 15000L;

    /**
     * A copy of the repository's rules taken when the screen is constructed. Rules added to the
     * repository later are not seen until a new screen is built.
     */
    private final List<RuleEntry> allRules = new ArrayList<>(RulesRepository.getRules());
    private final List<RuleEntry> filteredRules = new ArrayList<>();
    /**
     * These three lists are filled in method_25426 and cleared at its start, so each holds only
     * the widgets of the current layout.
     */
    private final List<class_4185> ruleButtons = new ArrayList<>();
    private final List<class_4185> autoAlertButtons = new ArrayList<>();
    private final List<class_4185> autoDismissButtons = new ArrayList<>();

    private class_342 searchField;
    private class_342 nickField;

    private class_4185 prevPageButton;
    private class_4185 nextPageButton;
    private class_4185 allRulesButton;
    private class_4185 punishHistoryButton;
    private class_4185 durationButton;
    private class_4185 copyButton;
    private class_4185 chatButton;
    private class_4185 autoModeButton;
    private class_4185 aiModeButton;
    private class_4185 autoPunishModeButton;
    private class_4185 autoPunishButton;
    private class_342 premiumKeyField;
    private class_4185 premiumPasteButton;
    private class_4185 premiumActivateButton;

    /**
     * The rule shown on the right. It is null only when no rule passes the current filter.
     */
    private RuleEntry selectedRule;
    /**
     * An empty string means no duration is chosen. It is passed unchanged to generateCommand.
     */
    private String selectedDuration = "";
    private String generatedCommand = "";
    private String generatedAppeal = "";
    /**
     * The command followed by the appeal line. When it is blank, the copy and chat buttons are
     * disabled and their handlers return early.
     */
    private String generatedPacket = "";
    private String status = "";
    /**
     * Both initial values are trimmed and never null, so later code can call isBlank on them
     * directly.
     */
    private final String initialNick;
    private final String initialStatus;

    /**
     * The current page is zero-based and is kept within 0..maxPage by applyFilter and changePage.
     */
    private int page = 0;
    private int maxPage = 0;
    /**
     * These values are placeholders until computeLayout overwrites them at the start of
     * method_25426.
     */
    private int layoutLeft = 16;
    private int layoutTop = 18;
    private int layoutListWidth = LIST_WIDTH;
    private int layoutRightX = 414;
    private int layoutRightWidth = 300;
    private int layoutListStartY = 44;
    private int layoutPagerY = 0;
    private int layoutAutoRowsStartY = 0;
    private int layoutDetailsStartY = 0;
    /**
     * Starting at zero makes the first render refresh the alert buttons at once.
     */
    private long nextAutoUiRefreshMs = 0L;
    private long nextLicenseRevalidateMs = 0L;

    public MineHelperScreen() {
        this("", "");
    }

    public MineHelperScreen(String initialNick) {
        this(initialNick, "");
    }

    public MineHelperScreen(String initialNick, String initialStatus) {
        super(class_2561.method_43470("MineHelper"));
        this.initialNick = initialNick == null ? "" : initialNick.trim();
        this.initialStatus = initialStatus == null ? "" : initialStatus.trim();
    }

    @Override
    protected void method_25426() {
        // method_25426 can run more than once, for example after a resize. Clearing here stops the
        // slot lists from keeping widgets from an earlier layout and growing past their row
        // counts.
        ruleButtons.clear();
        autoAlertButtons.clear();
        autoDismissButtons.clear();
        // The layout must be computed before any widget is placed, because every position below
        // reads the layout fields.
        computeLayout();

        int left = layoutLeft;
        int top = layoutTop;
        int rightX = layoutRightX;
        int rightWidth = layoutRightWidth;

        // Worked example with rightWidth 422: closeW = min(86, max(60, 105)) = 86, nickW = 422 -
        // 86 - 6 = 330, dualW = max(72, 416 / 2) = 208. The nick field and the close button
        // therefore share one row, with a 6 px gap.
        int closeW = Math.min(86, Math.max(60, rightWidth / 4));
        int nickW = Math.max(90, rightWidth - closeW - 6);
        int dualGap = 6;
        int dualW = Math.max(72, (rightWidth - dualGap) / 2);
        int dualX2 = rightX + dualW + dualGap;

        searchField = new class_342(field_22793, left, top, layoutListWidth, 20, class_2561.method_43470("Поиск"));
        searchField.method_47404(class_2561.method_43470("Поиск: 2.2, читы, флуд, реклама..."));
        // Any change to the search text jumps back to the first page before filtering, so a
        // narrower result never opens on a page past its end.
        searchField.method_1863(value -> {
            page = 0;
            applyFilter();
        });
        this.method_37063(searchField);

        int listStartY = layoutListStartY;
        for (int i = 0; i < PAGE_SIZE; i++) {
            // The loop index is copied into a final local so each button's lambda captures its own
            // slot, from 0 to 11.
            int slot = i;
            class_4185 button = class_4185.method_46430(class_2561.method_43470("-"), b -> selectRuleBySlot(slot))
                    .method_46434(left, listStartY + i * 20, layoutListWidth, 20)
                    .method_46431();
            ruleButtons.add(this.method_37063(button));
        }

        int pagerY = layoutPagerY;
        prevPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> changePage(-1))
                .method_46434(left, pagerY, 32, 20)
                .method_46431());
        nextPageButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> changePage(1))
                .method_46434(left + layoutListWidth - 32, pagerY, 32, 20)
                .method_46431());

        // The secondary row sits 24 px below the pager but is pulled up to keep it at least 52 px
        // above the screen bottom.
        int secondaryButtonsY = Math.min(pagerY + 24, field_22790 - 52);
        // With a list narrower than 220 px, the two buttons stack vertically at full list width.
        // Otherwise they sit side by side, each half the width minus an 8 px gap.
        boolean compactSecondary = layoutListWidth < 220;
        int secondaryW = compactSecondary ? layoutListWidth : Math.max(96, (layoutListWidth - 8) / 2);
        int secondaryY2 = compactSecondary ? Math.min(secondaryButtonsY + 22, field_22790 - 28) : secondaryButtonsY;
        allRulesButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Все правила"), b -> openAllRules())
                .method_46434(left, secondaryButtonsY, secondaryW, 20)
                .method_46431());
        punishHistoryButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Последние наказания"), b -> openPunishHistory())
                .method_46434(compactSecondary ? left : left + secondaryW + 8, secondaryY2, secondaryW, 20)
                .method_46431());

        nickField = new class_342(field_22793, rightX, top + 20, nickW, 20, class_2561.method_43470("Ник"));
        nickField.method_47404(class_2561.method_43470("Ник игрока"));
        // Editing the nick only regenerates the command text and does not refilter the rule list.
        nickField.method_1863(value -> updateGeneratedCommand());
        this.method_37063(nickField);

        durationButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Срок: -"), b -> cycleDuration())
                .method_46434(rightX, top + 46, dualW, 20)
                .method_46431());

        copyButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Скопировать"), b -> copyCommand())
                .method_46434(rightX, top + 72, dualW, 20)
                .method_46431());

        chatButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("В чат"), b -> openChatWithCommand())
                .method_46434(dualX2, top + 72, dualW, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> this.method_25419())
                .method_46434(rightX + nickW + 6, top + 20, closeW, 20)
                .method_46431());

        autoModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Авто: ВЫКЛ"), b -> toggleAutoMode())
                .method_46434(rightX, top + 98, dualW, 20)
                .method_46431());
        aiModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("AI: ВЫКЛ"), b -> toggleAiMode())
                .method_46434(dualX2, top + 98, dualW, 20)
                .method_46431());

        autoPunishModeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Автовыдача: ВЫКЛ"), b -> toggleAutoPunishMode())
                .method_46434(rightX, top + 124, dualW, 20)
                .method_46431());
        autoPunishButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Наказать авто"), b -> applyAutoPunishment())
                .method_46434(dualX2, top + 124, dualW, 20)
                .method_46431());

        int keyRowY = top + 150;
        int keyGap = 6;
        // The two key buttons take a third of the right width each, clamped to 74..120 px, and the
        // key field gets the rest. With rightWidth 422 that is 120 px per button and a 170 px
        // field.
        int keyButtonWidth = Math.max(74, Math.min(120, rightWidth / 3));
        int keyFieldWidth = Math.max(92, rightWidth - keyButtonWidth * 2 - keyGap * 2);

        premiumKeyField = new class_342(field_22793, rightX, keyRowY, keyFieldWidth, 20, class_2561.method_43470("Premium key"));
        premiumKeyField.method_47404(class_2561.method_43470("Введи ключ Premium"));
        this.method_37063(premiumKeyField);

        premiumPasteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Вставить"), b -> pastePremiumKeyFromClipboard())
                .method_46434(rightX + keyFieldWidth + keyGap, keyRowY, keyButtonWidth, 20)
                .method_46431());

        premiumActivateButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Активировать"), b -> activatePremiumFromField())
                .method_46434(rightX + keyFieldWidth + keyGap + keyButtonWidth + keyGap, keyRowY, keyButtonWidth, 20)
                .method_46431());

        int autoRowsStartY = layoutAutoRowsStartY;
        for (int i = 0; i < AUTO_ALERT_ROWS; i++) {
            int slot = i;
            int rowY = autoRowsStartY + i * 20;
            // The alert button leaves 24 px on the right, where a 22 px dismiss button for the
            // same slot is placed.
            int alertW = Math.max(40, rightWidth - 24);
            class_4185 button = this.method_37063(class_4185.method_46430(class_2561.method_43470("—"), b -> applyAutoPunishmentBySlot(slot))
                    .method_46434(rightX, rowY, alertW, 20)
                    .method_46431());
            autoAlertButtons.add(button);

            class_4185 dismiss = this.method_37063(class_4185.method_46430(class_2561.method_43470("X"), b -> dismissAutoAlertBySlot(slot))
                    .method_46434(rightX + rightWidth - 22, rowY, 22, 20)
                    .method_46431());
            autoDismissButtons.add(dismiss);
        }

        // A nick passed in from outside pre-fills the nick field. The status shows the caller's
        // message if one was given, otherwise a note that the nick came from chat.
        if (!initialNick.isBlank()) {
            nickField.method_1852(initialNick);
            if (!initialStatus.isBlank()) {
                status = initialStatus;
            } else {
                status = "Ник из чата: " + initialNick;
            }
        }

        // applyFilter must run after every widget exists, because updateRuleButtons dereferences
        // the pager buttons without a null check.
        applyFilter();
        refreshAutoButtons();
        // Revalidation starts when the screen opens, and the next periodic check is pushed 15 s
        // ahead so render does not repeat it right away.
        if (field_22787 != null) {
            MineHelperLicenseService.revalidateStoredAccessAsync(field_22787);
            MineHelperLicenseService.revalidateStoredPremiumAsync(field_22787);
            nextLicenseRevalidateMs = System.currentTimeMillis() + LICENSE_REVALIDATE_UI_MS;
        }
        // Focus goes to the nick field when one was supplied, otherwise to the search box.
        method_48265(initialNick.isBlank() ? searchField : nickField);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Scrolling over the rule list turns pages instead of passing the event on. Scrolling down
     * (negative amount) moves to the next page and scrolling up moves to the previous one.
     * Everywhere else, the default handling applies.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int listLeft = layoutLeft;
        int listTop = layoutListStartY;
        int listBottom = listTop + PAGE_SIZE * 20;
        int listRight = listLeft + layoutListWidth;

        // The bounds are inclusive, so the edge pixels of the 240 px list area still count as
        // inside it.
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            if (verticalAmount < 0.0D) {
                changePage(1);
                return true;
            }
            if (verticalAmount > 0.0D) {
                changePage(-1);
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The superclass draws the widgets first, so the text drawn below appears on top of them.
        super.method_25394(context, mouseX, mouseY, delta);

        long now = System.currentTimeMillis();
        // Alert rows and Premium labels are refreshed at most every 140 ms, which picks up alerts
        // that AutoMuteManager adds while the screen is open.
        if (now >= nextAutoUiRefreshMs) {
            refreshAutoButtons();
            nextAutoUiRefreshMs = now + AUTO_UI_REFRESH_MS;
        }
        if (now >= nextLicenseRevalidateMs && field_22787 != null) {
            MineHelperLicenseService.revalidateStoredAccessAsync(field_22787);
            MineHelperLicenseService.revalidateStoredPremiumAsync(field_22787);
            nextLicenseRevalidateMs = now + LICENSE_REVALIDATE_UI_MS;
        }

        int left = layoutLeft;
        int top = layoutTop;
        int rightX = layoutRightX;
        int rightWidth = layoutRightWidth;

        context.method_27535(field_22793, class_2561.method_43470("MineHelper • ALT_R"), left, 6, withOpaqueAlpha(0xFFFFFF));
        context.method_27535(field_22793, class_2561.method_43470("Страница: " + (page + 1) + "/" + (maxPage + 1)), left + 42, layoutPagerY, withOpaqueAlpha(0xA8A8A8));

        int pending = AutoMuteManager.getPendingCount();
        // The status line turns yellow while any auto-alert is pending and stays muted grey-blue
        // when there are none.
        int pendingColor = pending == 0 ? 0x8FA0B1 : 0xFFD86B;
        String premiumTopLine = "Ник: " + premiumModeratorLabel() + " • Ранг: " + premiumRankLabel();
        String premiumSecondLine = "Доступ: " + accessStateLabel()
                + " • Premium: " + premiumStateLabel()
                + " • Осталось: " + premiumRemainingLabel()
                + " • Подозрений: " + pending;
        context.method_27535(field_22793, class_2561.method_43470(premiumTopLine), rightX, 6, withOpaqueAlpha(0x9FD3FF));
        context.method_27535(field_22793, class_2561.method_43470(premiumSecondLine), rightX, 17, withOpaqueAlpha(pendingColor));
        // The hint sits 10 px above the details area, directly under the last alert row.
        context.method_27535(field_22793, class_2561.method_43470("ЛКМ по строке: наказать, X: отмена"), rightX, layoutDetailsStartY - 10, withOpaqueAlpha(0x96A8BA));

        context.method_27535(field_22793, class_2561.method_43470("Выбранное правило"), rightX, top, withOpaqueAlpha(0xFFFFFF));
        // With no selected rule, only a prompt is drawn in the details area.
        if (selectedRule == null) {
            context.method_27535(field_22793, class_2561.method_43470("Слева выбери пункт правил"), rightX, layoutDetailsStartY, withOpaqueAlpha(0xA8A8A8));
        } else {
            int y = layoutDetailsStartY;
            context.method_27535(field_22793,
                    class_2561.method_43470(selectedRule.id() + " • " + selectedRule.categoryEmoji() + " " + selectedRule.categoryTitle())
                            .method_27692(class_124.field_1075),
                    rightX, y, withOpaqueAlpha(0x9AD4FF));
            // Fixed offsets stack the header, wrapped text and punishment lines. Only drawWrapped
            // returns the real height used, so only wrapped blocks push the following lines by
            // their actual size.
            y += 14;

            y = drawWrapped(context, class_2561.method_43470(selectedRule.text()), rightX, y, rightWidth, withOpaqueAlpha(0xF0F0F0));
            y += 8;

            context.method_27535(field_22793,
                    class_2561.method_43470("Наказание: " + selectedRule.shortPunishment())
                            .method_27692(class_124.field_1065),
                    rightX, y, withOpaqueAlpha(0xFFC94D));
            y += 16;

            context.method_27535(field_22793, class_2561.method_43470("Команда:"), rightX, y, withOpaqueAlpha(0xFFFFFF));
            y += 12;
            drawWrapped(context, class_2561.method_43470(generatedCommand.isBlank() ? "Заполни ник и выбери пункт с наказанием" : generatedCommand), rightX, y, rightWidth, withOpaqueAlpha(0x9CFF9C));

            // After the command block, y advances by a fixed 28 px instead of by the drawWrapped
            // result, leaving room for about two wrapped lines.
            y += 28;

            context.method_27535(field_22793, class_2561.method_43470("Обжалование:"), rightX, y, withOpaqueAlpha(0xFFFFFF));
            y += 12;
            y = drawWrapped(context, class_2561.method_43470(generatedAppeal.isBlank() ? "Выбери правило с наказанием" : generatedAppeal), rightX, y, rightWidth, withOpaqueAlpha(0xA7D5FF));

            y += 8;

            context.method_27535(field_22793, class_2561.method_43470("Готовый блок:"), rightX, y, withOpaqueAlpha(0xFFFFFF));
            y += 12;
            drawWrapped(context, class_2561.method_43470(generatedPacket.isBlank() ? "Заполни ник и выбери правило" : generatedPacket), rightX, y, rightWidth, withOpaqueAlpha(0xD8FF9C));
        }

        // The status message is drawn 20 px above the bottom edge, under the right column.
        if (!status.isBlank()) {
            context.method_27535(field_22793,
                    class_2561.method_43470(status).method_27692(class_124.field_1080),
                    rightX, field_22790 - 20, withOpaqueAlpha(0xBBBBBB));
        }
    }

    /**
     * Splits the text into lines that fit the given width and draws each line with the font height
     * plus 1 px spacing. Returns the y just below the last line, so callers can stack the next
     * block.
     */
    private int drawWrapped(class_332 context, class_2561 text, int x, int y, int width, int color) {
        List<class_5481> lines = field_22793.method_1728(text, width);
        for (class_5481 line : lines) {
            context.method_35720(field_22793, line, x, y, withOpaqueAlpha(color));
            y += field_22793.field_2000 + 1;
        }
        return y;
    }

    // Colors given without an alpha channel are drawn fully opaque.
    private int withOpaqueAlpha(int color) {
        return (color & 0xFF000000) == 0 ? (0xFF000000 | color) : color;
    }

    /**
     * Worked example for width 854: left = min(18, 854 / 36 = 23) = 18, panelsSpace = 854 - 18 -
     * 16 - 18 = 802, list width = min(380, 802 - 220) = 380, rightX = 416, rightWidth = 422. For
     * width 400 the list shrinks to 135 and the right panel is 220. The right panel never goes
     * below 160 px, so it can run past the screen edge on very narrow windows.
     */
    private void computeLayout() {
        layoutLeft = Math.max(10, Math.min(18, field_22789 / 36));
        layoutTop = 18;
        int gap = 18;

        int panelsSpace = Math.max(260, field_22789 - layoutLeft - 16 - gap);
        int maxListByScreen = panelsSpace - 220;
        layoutListWidth = Math.min(LIST_WIDTH, Math.max(120, maxListByScreen));
        layoutRightX = layoutLeft + layoutListWidth + gap;
        layoutRightWidth = Math.max(160, field_22789 - layoutRightX - 16);

        layoutListStartY = layoutTop + 26;
        // With layoutTop 18, the list starts at y 44 and the pager sits at 44 + 240 + 4 = 288. The
        // alert rows start at 194 and the details at 194 + 100 + 18 = 312.
        layoutPagerY = layoutListStartY + PAGE_SIZE * 20 + 4;
        layoutAutoRowsStartY = layoutTop + 176;
        layoutDetailsStartY = layoutAutoRowsStartY + (AUTO_ALERT_ROWS * 20) + 18;
    }

    private void applyFilter() {
        // The query is trimmed and lowercased with Locale.ROOT, so matches compares it against
        // fields lowercased the same way.
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        filteredRules.clear();

        if (query.isBlank()) {
            filteredRules.addAll(allRules);
        } else {
            for (RuleEntry rule : allRules) {
                if (matches(rule, query)) {
                    filteredRules.add(rule);
                }
            }
        }

        // Integer division gives the last page index: 25 rules give (24) / 12 = 2, so pages 0..2.
        // An empty list gives -1 / 12 = 0, so maxPage is never negative.
        maxPage = Math.max(0, (filteredRules.size() - 1) / PAGE_SIZE);
        page = class_3532.method_15340(page, 0, maxPage);

        // A selection that is still in the filtered list is kept, along with its chosen duration.
        // Only a selection that was filtered out is replaced, and then the duration resets to the
        // new rule's first option.
        if (selectedRule == null || !filteredRules.contains(selectedRule)) {
            selectedRule = defaultRuleForCurrentContext();
            applyDefaultDuration();
        }

        updateRuleButtons();
        updateGeneratedCommand();
    }

    /**
     * Returns true on the first field that contains the query as a substring: id, text, category
     * title, reason, then each keyword.
     */
    private boolean matches(RuleEntry rule, String query) {
        if (rule.id().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        if (rule.text().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        if (rule.categoryTitle().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        // Reason is the only field checked for null here.
        if (rule.reason() != null && rule.reason().toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (String kw : rule.keywords()) {
            if (kw.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the screen was opened with a nick, the first punishable rule in the filtered list is
     * preferred. Otherwise, or when none is punishable, the first filtered rule is used. The
     * result is null only if the list is empty.
     */
    private RuleEntry defaultRuleForCurrentContext() {
        if (filteredRules.isEmpty()) {
            return null;
        }
        if (!initialNick.isBlank()) {
            for (RuleEntry rule : filteredRules) {
                if (rule.punishable()) {
                    return rule;
                }
            }
        }
        return filteredRules.get(0);
    }

    private void selectRuleBySlot(int slot) {
        // Converts the visible slot to a list index. For example, page 1, slot 3 gives 1 * 12 + 3
        // = 15. Slots past the end of a short last page are ignored.
        int absolute = page * PAGE_SIZE + slot;
        if (absolute < 0 || absolute >= filteredRules.size()) {
            return;
        }

        selectedRule = filteredRules.get(absolute);
        applyDefaultDuration();
        updateRuleButtons();
        updateGeneratedCommand();
    }

    private void changePage(int delta) {
        // The target page is clamped, and nothing is redrawn when the clamp leaves the page
        // unchanged, for example when scrolling up on page 0.
        int next = class_3532.method_15340(page + delta, 0, maxPage);
        if (next == page) {
            return;
        }
        page = next;
        updateRuleButtons();
    }

    private void updateRuleButtons() {
        int start = page * PAGE_SIZE;

        for (int i = 0; i < ruleButtons.size(); i++) {
            class_4185 button = ruleButtons.get(i);
            int index = start + i;
            // Rows past the end of the filtered list are hidden and disabled, so a short last page
            // shows no empty buttons.
            if (index >= filteredRules.size()) {
                button.field_22764 = false;
                button.field_22763 = false;
                button.method_25355(class_2561.method_43470(""));
                continue;
            }

            RuleEntry rule = filteredRules.get(index);
            // The selected rule gets a leading arrow. Its text is cut to 34 characters plus an
            // ellipsis so the label fits the row.
            String marker = rule.equals(selectedRule) ? "▶ " : "";
            String summary = rule.text();
            if (summary.length() > 34) {
                summary = summary.substring(0, 34) + "…";
            }

            button.field_22764 = true;
            button.field_22763 = true;
            button.method_25355(class_2561.method_43470(marker + rule.id() + "  " + summary));
        }

        // The pager arrows are disabled at the first and last pages.
        prevPageButton.field_22763 = page > 0;
        nextPageButton.field_22763 = page < maxPage;

        updateDurationButton();
    }

    /**
     * Resets the duration to the first option of the selected rule, or to empty when there is no
     * rule or no options.
     */
    private void applyDefaultDuration() {
        if (selectedRule == null) {
            selectedDuration = "";
            return;
        }

        List<String> options = selectedRule.effectiveDurationOptions();
        selectedDuration = options.isEmpty() ? "" : options.get(0);
    }

    private void cycleDuration() {
        if (selectedRule == null) {
            return;
        }

        List<String> options = selectedRule.effectiveDurationOptions();
        if (options.isEmpty()) {
            return;
        }

        // Advances to the next option and wraps around. With options 1h, 1d, 7d and 7d selected,
        // (2 + 1) % 3 = 0 gives 1h. An unknown current value restarts at the first option.
        int index = options.indexOf(selectedDuration);
        if (index < 0) {
            selectedDuration = options.get(0);
        } else {
            selectedDuration = options.get((index + 1) % options.size());
        }

        updateDurationButton();
        updateGeneratedCommand();
    }

    private void updateDurationButton() {
        if (durationButton == null) {
            return;
        }

        // The duration button is disabled and shows a dash when the rule offers no durations.
        if (selectedRule == null || selectedRule.effectiveDurationOptions().isEmpty()) {
            durationButton.field_22763 = false;
            durationButton.method_25355(class_2561.method_43470("Срок: -"));
            return;
        }

        durationButton.field_22763 = true;
        // An empty selection is labelled with the first option. This matches what
        // applyDefaultDuration would choose.
        String duration = selectedDuration.isBlank() ? selectedRule.effectiveDurationOptions().get(0) : selectedDuration;
        durationButton.method_25355(class_2561.method_43470("Срок: " + duration));
    }

    private void updateGeneratedCommand() {
        // The nick field is null until method_25426 runs. Until then, and whenever no rule is
        // selected, all generated text is cleared and both action buttons are disabled.
        if (selectedRule == null || nickField == null) {
            generatedCommand = "";
            generatedAppeal = "";
            generatedPacket = "";
            if (copyButton != null) {
                copyButton.field_22763 = false;
            }
            if (chatButton != null) {
                chatButton.field_22763 = false;
            }
            return;
        }

        // The appeal line depends only on the rule's command type, so it is filled in even when
        // the nick is empty.
        generatedAppeal = appealLine(selectedRule);

        String nick = normalizeNick(nickField.method_1882());
        generatedCommand = selectedRule.generateCommand(nick, selectedDuration);
        // The packet stays empty whenever the rule produces no command, and that empty packet is
        // what disables copy and chat.
        generatedPacket = generatedCommand.isBlank() ? "" : generatedCommand + "   " + generatedAppeal;
        boolean ready = !generatedPacket.isBlank();
        if (copyButton != null) {
            copyButton.field_22763 = ready;
        }
        if (chatButton != null) {
            chatButton.field_22763 = ready;
        }
    }

    private String appealLine(RuleEntry rule) {
        // Only a command type of mute, in any case, gives the mute wording. Every other type,
        // including null, gives the ban wording.
        String noun = "mute".equalsIgnoreCase(rule.commandType()) ? "мут" : "бан";
        return "Обжаловать " + noun + " https://appeals.example/r/admin";
    }

    /**
     * Takes the first whitespace-separated word as the nick, or the second word when the first
     * starts with a slash. For example, "/mute Steve 1h" gives "Steve" and "  Steve  " gives
     * "Steve". A lone "/hello" is returned as is, and blank input gives an empty string.
     */
    private String normalizeNick(String raw) {
        if (raw == null) {
            return "";
        }

        String[] parts = raw.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return "";
        }

        if (parts[0].startsWith("/") && parts.length > 1) {
            return parts[1];
        }

        return parts[0];
    }

    private void copyCommand() {
        if (generatedPacket.isBlank()) {
            return;
        }

        class_310 client = field_22787;
        if (client == null) {
            return;
        }

        // The whole packet, command plus appeal, is placed on the system clipboard.
        client.field_1774.method_1455(generatedPacket);
        status = "Блок наказания скопирован";
    }

    private void openChatWithCommand() {
        if (generatedPacket.isBlank() || field_22787 == null) {
            return;
        }
        // Opens the chat screen with the packet already typed, leaving the player to send it.
        field_22787.method_1507(new class_408(generatedPacket, true));
    }

    private void toggleAutoMode() {
        // Each of the three toggles first checks the Premium unlock. If it is locked, the toggle
        // does nothing except show the locked message and refresh the labels.
        if (!AutoMuteManager.isPremiumUnlocked()) {
            status = premiumLockedMessage();
            refreshAutoButtons();
            return;
        }
        boolean enabled = AutoMuteManager.toggle();
        refreshAutoButtons();
        status = enabled ? "Авто-режим по мутам включен" : "Авто-режим по мутам выключен";
    }

    private void toggleAiMode() {
        if (!AutoMuteManager.isPremiumUnlocked()) {
            status = premiumLockedMessage();
            refreshAutoButtons();
            return;
        }
        boolean enabled = AutoMuteManager.toggleAiMode();
        refreshAutoButtons();
        status = enabled ? "AI-режим включен (проверка контекста)" : "AI-режим выключен";
    }

    private void toggleAutoPunishMode() {
        if (!AutoMuteManager.isPremiumUnlocked()) {
            status = premiumLockedMessage();
            refreshAutoButtons();
            return;
        }
        boolean enabled = AutoMuteManager.toggleAutoPunishEnabled();
        refreshAutoButtons();
        status = enabled ? "Автовыдача наказаний включена" : "Автовыдача наказаний выключена";
    }

    private void pastePremiumKeyFromClipboard() {
        class_310 client = field_22787;
        if (client == null || premiumKeyField == null) {
            return;
        }
        // The clipboard text is trimmed before use. A blank clipboard leaves the key field
        // unchanged and only updates the status.
        String fromClipboard = client.field_1774.method_1460();
        String key = fromClipboard == null ? "" : fromClipboard.trim();
        if (key.isBlank()) {
            status = "Буфер пустой: скопируй ключ и нажми Вставить";
            return;
        }
        premiumKeyField.method_1852(key);
        status = "Ключ вставлен. Нажми Активировать";
    }

    private void activatePremiumFromField() {
        if (field_22787 == null) {
            return;
        }
        String key = premiumKeyField == null ? "" : premiumKeyField.method_1882();
        if (key == null || key.isBlank()) {
            status = "Вставь ключ Premium перед активацией";
            return;
        }
        // Activation needs a moderator nick. ensureModeratorNick may fill it in from the player's
        // name before the check.
        String moderatorNick = ensureModeratorNick();
        if (moderatorNick.isBlank()) {
            status = "Не найден ник модератора. Нажми ALT_R и укажи ник.";
            return;
        }

        // The key is validated by a direct call, and the result is used in the same handler. Only
        // an accepted key is passed to markPremiumActivated. Missing remaining time and rank are
        // shown as "no term" and a dash.
        MineHelperLicenseService.LicenseCheckResult online = MineHelperLicenseService.validatePremium(field_22787, key, moderatorNick);
        if (online.premium()) {
            AutoMuteManager.markPremiumActivated(key);
            String remain = online.remainingHuman() == null || online.remainingHuman().isBlank()
                    ? "без срока"
                    : online.remainingHuman();
            String rank = online.rank() == null || online.rank().isBlank() ? "-" : online.rank();
            status = "Premium активирован. Осталось: " + remain + " • Ранг: " + rank;
        } else {
            status = "Ключ не принят: " + online.reason();
        }
        // Labels are refreshed whether or not the key was accepted, so a successful activation
        // hides the key row at once.
        refreshAutoButtons();
    }

    private String premiumLockedMessage() {
        return "Это Premium-функция. Нужен отдельный Premium-ключ";
    }

    private void applyAutoPunishment() {
        class_310 client = field_22787;
        if (client == null) {
            return;
        }

        // The latest alert is peeked first so its nick is still at hand after applyLatestAlert has
        // used it. On success, that nick is copied into the nick field and the command text is
        // regenerated.
        AutoMuteManager.AutoMuteAlert alert = AutoMuteManager.peekLatestAlert();
        if (alert == null) {
            status = "Нет авто-подозрений";
            refreshAutoButtons();
            return;
        }

        boolean sent = AutoMuteManager.applyLatestAlert(client);
        if (sent) {
            nickField.method_1852(alert.nick());
            status = "Авто-наказание отправлено: " + alert.nick();
            refreshAutoButtons();
            updateGeneratedCommand();
        } else {
            status = "Не удалось отправить авто-наказание";
        }
    }

    private void applyAutoPunishmentBySlot(int slot) {
        class_310 client = field_22787;
        if (client == null) {
            return;
        }

        // The slot refers to a fresh snapshot of the alerts list. A slot beyond its size, for
        // example after alerts were applied elsewhere, only sets a status message.
        List<AutoMuteManager.AutoMuteAlert> alerts = AutoMuteManager.getAlertsSnapshot();
        if (slot < 0 || slot >= alerts.size()) {
            status = "Нет авто-подозрения в этой строке";
            refreshAutoButtons();
            return;
        }

        AutoMuteManager.AutoMuteAlert alert = alerts.get(slot);
        // The alert is applied by its creation time rather than by slot position, which ties the
        // action to the alert shown in the snapshot.
        boolean sent = AutoMuteManager.applyAlertByCreatedAt(client, alert.createdAt());
        if (sent) {
            nickField.method_1852(alert.nick());
            status = "Авто-наказание отправлено: " + alert.nick() + " (" + alert.ruleId() + ")";
            updateGeneratedCommand();
        } else {
            status = "Не удалось отправить авто-наказание";
        }
        refreshAutoButtons();
    }

    private void dismissAutoAlertBySlot(int slot) {
        // Dismissal goes by slot index directly, and the status reports whether an entry existed
        // there.
        boolean removed = AutoMuteManager.dismissAlertAt(slot);
        status = removed ? "Подозрение снято" : "Нет записи для отмены";
        refreshAutoButtons();
    }

    private void refreshAutoButtons() {
        // The mode labels add a Premium tag while Premium is locked. Once it is unlocked, the key
        // field and both key buttons are hidden and disabled.
        boolean premium = AutoMuteManager.isPremiumUnlocked();

        if (autoModeButton != null) {
            autoModeButton.method_25355(class_2561.method_43470((premium ? "Авто: " : "Авто [Premium]: ") + (AutoMuteManager.isEnabled() ? "ВКЛ" : "ВЫКЛ")));
        }
        if (aiModeButton != null) {
            aiModeButton.method_25355(class_2561.method_43470((premium ? "AI: " : "AI [Premium]: ") + (AutoMuteManager.isAiModeEnabled() ? "ВКЛ" : "ВЫКЛ")));
        }
        if (autoPunishModeButton != null) {
            autoPunishModeButton.method_25355(class_2561.method_43470((premium ? "Автовыдача: " : "Автовыдача [Premium]: ") + (AutoMuteManager.isAutoPunishEnabled() ? "ВКЛ" : "ВЫКЛ")));
        }
        if (premiumActivateButton != null) {
            premiumActivateButton.method_25355(class_2561.method_43470(premium ? "Premium активен" : "Активировать"));
            premiumActivateButton.field_22763 = !premium;
            premiumActivateButton.field_22764 = !premium;
        }
        if (premiumPasteButton != null) {
            premiumPasteButton.field_22763 = !premium;
            premiumPasteButton.field_22764 = !premium;
        }
        if (premiumKeyField != null) {
            premiumKeyField.method_1862(!premium);
            premiumKeyField.method_1888(!premium);
            premiumKeyField.method_1856(!premium);
        }

        List<AutoMuteManager.AutoMuteAlert> alerts = AutoMuteManager.getAlertsSnapshot();
        if (autoPunishButton != null) {
            // The quick punish button targets the first alert in the snapshot. It is disabled when
            // there are none, and its label is cut to 22 characters.
            AutoMuteManager.AutoMuteAlert alert = alerts.isEmpty() ? null : alerts.get(0);
            autoPunishButton.field_22763 = alert != null;
            String label = alert == null ? "Наказать авто" : "Наказать " + alert.nick();
            if (label.length() > 22) {
                label = label.substring(0, 22) + "…";
            }
            autoPunishButton.method_25355(class_2561.method_43470(label));
        }

        for (int i = 0; i < autoAlertButtons.size(); i++) {
            class_4185 button = autoAlertButtons.get(i);
            class_4185 dismiss = autoDismissButtons.get(i);
            // Rows without an alert stay visible but inactive, showing a dash and a dot, so the
            // column keeps its shape.
            if (i >= alerts.size()) {
                button.field_22764 = true;
                button.field_22763 = false;
                button.method_25355(class_2561.method_43470("—"));
                dismiss.field_22764 = true;
                dismiss.field_22763 = false;
                dismiss.method_25355(class_2561.method_43470("·"));
                continue;
            }

            AutoMuteManager.AutoMuteAlert alert = alerts.get(i);
            // Each row joins a 1-based number, nick, rule id, reason, an optional trigger and a
            // message preview of up to 22 characters, then cuts the whole line to 56 characters.
            String msgPreview = compactPreview(alert.message(), 22);
            String trigger = alert.triggerText() == null ? "" : alert.triggerText().trim();
            String line = (i + 1) + ") " + alert.nick() + " • " + alert.ruleId() + " • " + alert.reasonLabel();
            if (!trigger.isBlank()) {
                line += " • " + trigger;
            }
            if (!msgPreview.isBlank()) {
                line += " • " + msgPreview;
            }
            if (line.length() > 56) {
                line = line.substring(0, 56) + "…";
            }

            button.field_22764 = true;
            button.field_22763 = true;
            button.method_25355(class_2561.method_43470(line));

            dismiss.field_22764 = true;
            dismiss.field_22763 = true;
            dismiss.method_25355(class_2561.method_43470("X"));
        }
    }

    private void openAllRules() {
        if (field_22787 == null) {
            return;
        }
        // This screen is passed to the catalog screen, which receives it as a constructor
        // argument. The history screen below receives it the same way.
        field_22787.method_1507(new MineHelperRulesCatalogScreen(this));
    }

    private void openPunishHistory() {
        if (field_22787 == null) {
            return;
        }
        field_22787.method_1507(new MineHelperPunishHistoryScreen(this));
    }

    /**
     * Collapses runs of whitespace to single spaces and trims. For example, "a\n\n b" becomes "a
     * b". A result longer than maxLen is cut to maxLen characters plus an ellipsis, and null or
     * blank input gives an empty string.
     */
    private String compactPreview(String raw, int maxLen) {
        if (raw == null) {
            return "";
        }
        String clean = raw.replaceAll("\\s+", " ").trim();
        if (clean.isBlank()) {
            return "";
        }
        if (clean.length() <= maxLen) {
            return clean;
        }
        return clean.substring(0, maxLen) + "…";
    }

    private String premiumModeratorLabel() {
        String moderatorNick = AutoMuteManager.getModeratorNick();
        if (moderatorNick == null || moderatorNick.isBlank()) {
            return "не задан";
        }
        return moderatorNick;
    }

    /**
     * An unlocked Premium always reads as active. Otherwise the last check's reason is shown in
     * brackets, except when it is blank or "not_checked".
     */
    private String premiumStateLabel() {
        boolean premium = AutoMuteManager.isPremiumUnlocked();
        MineHelperLicenseService.PremiumStatusSnapshot statusSnapshot = MineHelperLicenseService.getLastStatus();
        if (premium) {
            return "АКТИВЕН";
        }
        if (statusSnapshot != null && statusSnapshot.reason() != null && !statusSnapshot.reason().isBlank() && !"not_checked".equals(statusSnapshot.reason())) {
            return "НЕТ (" + statusSnapshot.reason() + ")";
        }
        return "НЕТ";
    }

    private int premiumStateColor() {
        return AutoMuteManager.isPremiumUnlocked() ? 0x8EFFA0 : 0xFFB0B0;
    }

    /**
     * The remaining time comes from the last status snapshot. Without one, the label depends on
     * whether Premium is unlocked locally.
     */
    private String premiumRemainingLabel() {
        MineHelperLicenseService.PremiumStatusSnapshot snapshot = MineHelperLicenseService.getLastStatus();
        if (snapshot != null && snapshot.remainingHuman() != null && !snapshot.remainingHuman().isBlank()) {
            return snapshot.remainingHuman();
        }
        return AutoMuteManager.isPremiumUnlocked() ? "без срока/ожидание" : "-";
    }

    /**
     * The Premium snapshot's rank takes precedence, then the access snapshot's rank, then a dash.
     */
    private String premiumRankLabel() {
        MineHelperLicenseService.PremiumStatusSnapshot snapshot = MineHelperLicenseService.getLastStatus();
        if (snapshot != null && snapshot.rank() != null && !snapshot.rank().isBlank()) {
            return snapshot.rank();
        }
        MineHelperLicenseService.AccessStatusSnapshot accessSnapshot = MineHelperLicenseService.getLastAccessStatus();
        if (accessSnapshot != null && accessSnapshot.rank() != null && !accessSnapshot.rank().isBlank()) {
            return accessSnapshot.rank();
        }
        return "-";
    }

    /**
     * Follows the same pattern as premiumStateLabel, but reads the access unlock and the access
     * snapshot.
     */
    private String accessStateLabel() {
        MineHelperLicenseService.AccessStatusSnapshot accessSnapshot = MineHelperLicenseService.getLastAccessStatus();
        if (AutoMuteManager.isAccessUnlocked()) {
            return "АКТИВЕН";
        }
        if (accessSnapshot != null && accessSnapshot.reason() != null && !accessSnapshot.reason().isBlank() && !"not_checked".equals(accessSnapshot.reason())) {
            return "НЕТ (" + accessSnapshot.reason() + ")";
        }
        return "НЕТ";
    }

    /**
     * Returns the stored moderator nick. If there is none, it tries to store the local player's
     * name. If that is not accepted, or there is no player, it returns an empty string, which the
     * caller treats as missing.
     */
    private String ensureModeratorNick() {
        String moderatorNick = AutoMuteManager.getModeratorNick();
        if (moderatorNick != null && !moderatorNick.isBlank()) {
            return moderatorNick;
        }
        if (field_22787 != null && field_22787.field_1724 != null) {
            String fallback = field_22787.field_1724.method_5477().getString();
            if (AutoMuteManager.setModeratorNick(fallback)) {
                return AutoMuteManager.getModeratorNick();
            }
        }
        return "";
    }
}
