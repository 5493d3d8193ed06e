/*
 * Moves the main menu's cursor with the arrows and the 2 and 8 keys, then opens each of the first
 * five entries. It checks the stage each entry shows and that the right soft key leads back to the
 * menu, screen 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's six entries. */
public class MainMenuTest {

    @Test
    public void theCursorWrapsBothWaysAndSelectOpensTheEntryUnderIt() throws Exception {
        Phone p = Phone.atMenu();
        p.key(Phone.UP);
        assertEquals(5, p.get("cursorY"));
        p.key(Phone.DOWN);
        assertEquals(0, p.get("cursorY"));
        // 56 and 50 are MIDP's KEY_NUM8 and KEY_NUM2, so the cursor goes 0 → 1 → 2 → 1.
        p.key(56, 56, 50);
        assertEquals(1, p.get("cursorY"));

        // Entries 0..4: mission intro, settings, help, about, high scores; each one's right soft
        // key leads back to the menu.
        int[] stages = {4, 3, 2, 11, 10};
        // Each entry opens with a different key, showing that SELECT, the left soft key and 5 all
        // open the entry under the cursor.
        int[] selects = {Phone.SELECT, Phone.LEFT_SOFT, 53, Phone.SELECT, Phone.LEFT_SOFT};
        for (int entry = 0; entry < 5; entry++) {
            p.set("cursorY", entry);
            p.key(selects[entry]);
            assertEquals("entry " + entry, 3, p.get("screen"));
            assertEquals("entry " + entry, stages[entry], p.get("stage"));
            // Paint so that the page is built before the right soft key reaches it.
            p.paint();
            p.key(Phone.RIGHT_SOFT);
            assertEquals("entry " + entry, 10, p.get("screen"));
        }
    }
}
