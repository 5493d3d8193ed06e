/*
 * Checks the text pages reached from the main menu. Help breaks its text into lines at line breaks
 * and scrolls firstLine between 0 and lineCount - linesPerPage. About does not move when its text
 * fits one page. High scores list the three best totals. Texts are written into the model's public
 * fields before the page is opened, and the page is then read from the canvas after a paint.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The help, about and high-score pages. */
public class PagesTest {

    @Test
    public void helpScrollsWithinItsTextAndAboutFitsOnOnePage() throws Exception {
        Phone p = Phone.atMenu();
        // how many lines fit on a page depends on the machine's fonts: a help text of 80 lines
        // is longer than a page in any of them
        StringBuilder help = new StringBuilder("1");
        for (int i = 2; i <= 80; i++) {
            // Lines are joined by "\n\r", so the text has 80 lines.
            help.append("\n\r").append(i);
        }
        p.model.getClass().getField("helpText").set(p.model, help.toString());
        p.set("cursorY", 2);
        p.key(Phone.SELECT);
        Object page = p.page();
        assertEquals(help.toString(), Phone.field(page, "text"));
        // DOWN, then 56 (KEY_NUM8, also down), then UP: firstLine goes 0 → 1 → 2 → 1.
        p.key(Phone.DOWN, 56, Phone.UP);
        assertEquals(1, Phone.intField(page, "firstLine"));
        for (int i = 0; i < 80; i++) {
            p.key(Phone.DOWN);
        }
        // Eighty more downs stop at the last full page, lineCount - linesPerPage.
        assertEquals(Phone.intField(page, "lineCount") - Phone.intField(page, "linesPerPage"), Phone.intField(page, "firstLine"));
        p.key(Phone.RIGHT_SOFT);
        // a single line break ends a line too, also as the text's last character
        p.model.getClass().getField("helpText").set(p.model, "one\ntwo\n");
        p.key(Phone.SELECT);
        String[] lines = (String[]) Phone.field(p.page(), "lines");
        assertEquals("one", lines[0]);
        assertEquals("two", lines[1]);
        p.key(Phone.RIGHT_SOFT);

        p.set("cursorY", 3);
        p.key(Phone.SELECT);
        page = p.page();
        assertEquals(Phone.field(p.model, "aboutText"), Phone.field(page, "text"));
        // About fits one page, so DOWN leaves firstLine at 0.
        p.key(Phone.DOWN);
        assertEquals(0, Phone.intField(page, "firstLine"));
    }

    @Test
    public void theHighScoresPageListsTheThreeBestTotalsInOrder() throws Exception {
        Phone p = Phone.start().halt();
        // each win of level 1 adds 900 to the total
        for (int before : new int[] {0, 2000, -500, 600, -800}) {
            p.set("totalScore", before);
            p.load(1, 0, 1);
            p.bringBothThrough();
            // Not every win stops on the charge prompt, screen 14, so pay runs only when it is
            // shown.
            if (p.get("screen") == 14) {
                p.pay();
            }
            assertEquals(before + 900, p.get("totalScore"));
        }
        // Back to the menu, then entry 4, the high scores.
        p.key(Phone.RIGHT_SOFT);
        p.set("cursorY", 4);
        p.key(Phone.SELECT);
        assertArrayEquals(new String[] {"1 ------ 2900", "2 ------ 1500", "3 ------ 900"},
                (String[]) Phone.field(p.page(), "lines"));
    }
}
