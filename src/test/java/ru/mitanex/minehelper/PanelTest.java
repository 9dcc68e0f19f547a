/*
 * Drives one game through the MineHelper rules panel with text commands and checks the screen
 * dumps that game.run returns. The game starts once for the class in a static temp dir, so all
 * tests share its client, the commands sent and the punish history, while each test begins on a
 * new MineHelperScreen. The tests cover building and sending a command, search, paging and the
 * cases where no command can be built.
 */
package ru.mitanex.minehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel behind the gate: access is marked by the test itself, with no moderator nick, so no revalidation runs. */
class PanelTest {
    @TempDir
    static Path gameDir;
    static Main game;

    @BeforeAll
    static void startBehindTheGate() throws Exception {
        game = BehindTheGate.start(gameDir, false);
    }

    @AfterAll
    static void letSavesFinish() {
        game.run("wait 100");
    }

    @BeforeEach
    void openPanel() {
        // The paging test relies on this fresh panel to start on page 1 with '<' inactive.
        game.client().method_1507(new MineHelperScreen());
    }

    @Test
    void panelBuildsTheCommandAndSendsItThroughChat() {
        String opened = game.run("screen");
        assertTrue(opened.contains("Страница: 1/2") && opened.contains("[▶ 1.1  Использование читов"), opened);

        game.run("click 1.2");
        game.run("click Ник");
        game.run("type Steve_1");
        String selected = game.run("screen");
        assertTrue(selected.contains("[▶ 1.2  Использование багов") && selected.contains("[Срок: 30d]"), selected);
        assertTrue(selected.contains("/ban Steve_1 30d 1.2"), selected);

        game.run("click Срок");
        game.run("click Скопировать");
        // One click on the term moves it off 30d to an option that leaves the term out, so the
        // block is '/ban Steve_1 1.2', then three spaces, then the appeal text.
        String block = "/ban Steve_1 1.2   Обжаловать бан https://appeals.example/r/admin";
        assertEquals(block, game.client().field_1774.method_1460());
        assertTrue(game.run("screen").contains("Блок наказания скопирован"));

        assertTrue(game.run("click В чат").contains("[screen] Chat screen"));
        assertTrue(game.run("screen").contains("{" + block + "}"));
        game.run("enter");
        // Enter sends the whole block, appeal text included, as one command; no other test here
        // presses enter, so this is the only entry.
        assertEquals(List.of(block), game.networkHandler().receivedCommands());
        assertEquals("1.2", MineHelperPunishHistory.getSnapshot(game.client()).get(0).ruleId());
    }

    @Test
    void searchMatchesIdTextCategoryReasonAndKeywords() {
        game.run("click Поиск");
        assertEquals(List.of("2.5"), rulesShownFor("2.5"));
        assertEquals(List.of("1.3"), rulesShownFor("порча"));
        assertEquals(List.of("4.1", "4.2"), rulesShownFor("скины"));
        assertEquals(List.of("3.3"), rulesShownFor("игнор"));
        assertEquals(List.of("1.1"), rulesShownFor("КИЛЛАУРА"));
        assertEquals(List.of(), rulesShownFor("нет такого"));
        assertEquals(12, rulesShownFor("").size());
    }

    @Test
    void pagingStaysWithinItsBoundsByButtonsAndWheel() {
        assertTrue(game.run("screen").contains("[<] (inactive)"));
        assertTrue(game.run("scroll 100 100 1").isEmpty());
        game.run("click >");
        String last = game.run("screen");
        assertTrue(last.contains("Страница: 2/2") && last.contains("[>] (inactive)") && last.contains("[3.3  "), last);
        assertEquals("inactive: >\n", game.run("click >"));
        // A -1 step on the last page and a +1 step at 600,100 both keep page 2; only the +1 step
        // at 100,100 turns back to page 1.
        game.run("scroll 100 100 -1");
        assertTrue(game.run("screen").contains("Страница: 2/2"));
        game.run("scroll 600 100 1");
        assertTrue(game.run("screen").contains("Страница: 2/2"));
        game.run("scroll 100 100 1");
        assertTrue(game.run("screen").contains("Страница: 1/2"));
    }

    @Test
    void noCommandWithoutNickOrForARuleWithoutOne() {
        game.run("click 2.6");
        String noCommandRule = game.run("screen");
        assertTrue(noCommandRule.contains("[Срок: -] (inactive)") && noCommandRule.contains("[Скопировать] (inactive)"), noCommandRule);

        game.run("click 2.1");
        String noNick = game.run("screen");
        assertTrue(noNick.contains("Заполни ник и выбери пункт с наказанием") && noNick.contains("[В чат] (inactive)"), noNick);
        game.run("click Ник");
        game.run("type /mute Kim_4 1h");
        game.run("click Срок");
        game.run("click Срок");
        assertTrue(game.run("screen").contains("/mute Kim_4 2h 2.1"));
        // The term cycles and wraps: two clicks give 2h and the next one gives 30m.
        game.run("click Срок");
        assertTrue(game.run("screen").contains("/mute Kim_4 30m 2.1"));
        assertFalse(game.run("screen").contains("Обжаловать бан"));
    }

    /**
     * Keeps only rule rows: lines that start with '  18,' and digits, then a bracket, an optional
     * ▶ and an id such as 2.5. Each is cut after that prefix and split on spaces, so '  18,52 [▶
     * 1.2  Использование багов' gives 1.2, while rows like '[Срок: 30d]' have no id there and drop
     * out.
     */
    private static List<String> rulesShownFor(String query) {
        game.run("type " + query);
        return game.run("screen").lines()
                .filter(line -> line.matches("  18,\\d+ \\[(▶ )?\\d+\\.\\d+ .*"))
                .map(line -> line.replaceAll("^  18,\\d+ \\[(▶ )?", "").split(" ")[0])
                .toList();
    }
}
