/*
 * Opens the mission intro for the saved level, then drives the soldier board, where two of the six
 * soldiers are chosen before loading. The board's cursor is the model field missiles, a cell 0..5
 * on a grid two wide and three high. Left and right step the index by one and stop at 0 and 5. Up
 * and down move by two and stop at the edges. The picks are in firstMan and secondMan, with -2
 * meaning none.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The mission intro and the soldier board. */
public class MissionTest {

    /** From the main menu to the board of the saved level, whose soldier 2 is dead. */
    private static Phone atBoard() throws Exception {
        Phone p = Phone.atMenu();
        // Level 3 with bit 2 cleared (63 - 4), so soldier 2 is dead.
        p.set("maxX", 3 * 256 + 63 - 4);
        p.key(Phone.SELECT);
        p.page();
        p.key(Phone.SELECT);
        return p;
    }

    @Test
    public void theIntroTellsTheSavedLevelsStoryAndSelectOpensTheBoard() throws Exception {
        Phone p = Phone.atMenu();
        p.set("maxX", 3 * 256 + 63);
        p.key(Phone.SELECT);
        Object page = p.page();
        assertEquals("任务: 3", Phone.field(page, "title"));
        // The intro text is storyTexts indexed by the saved level, here 3.
        assertEquals(((String[]) Phone.field(p.model, "storyTexts"))[3], Phone.field(page, "text"));
        p.key(Phone.SELECT);
        assertEquals(5, p.get("stage"));
    }

    @Test
    public void theBoardPicksTwoDifferentLiveSoldiersInTurnAndStartsOnlyWithBoth() throws Exception {
        Phone p = atBoard();
        p.key(Phone.SELECT);
        assertEquals(0, p.get("firstMan"));
        // A second SELECT on the same soldier gives no second pick, so the left soft key cannot
        // start and the board stays.
        p.key(Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(-2, p.get("secondMan"));
        assertEquals(3, p.get("screen"));
        // Cell 2 holds dead soldier 2, whom SELECT does not pick.
        p.key(Phone.DOWN, Phone.SELECT);
        assertEquals(-2, p.get("secondMan"));
        p.key(Phone.RIGHT, Phone.SELECT);
        assertEquals(3, p.get("secondMan"));
        // The right soft key goes back to the intro (stage 4); the picks survive, since the board
        // reopened after it starts loading (screen 4) at once.
        p.key(Phone.RIGHT_SOFT);
        assertEquals(4, p.get("stage"));
        p.page();
        p.key(Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(4, p.get("screen"));
    }

    @Test
    public void theBoardCursorStaysOnTheGridAndAThirdPickReplacesTheOlderOne() throws Exception {
        Phone p = atBoard();
        // Cells follow the moves: UP and LEFT stay at 0, RIGHT goes 1 then 2, DOWN goes to 4 and
        // stops, RIGHT goes to 5 and stops, UP goes to 3.
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP};
        int[] cells = {0, 0, 1, 2, 4, 4, 5, 5, 3};
        for (int i = 0; i < keys.length; i++) {
            p.key(keys[i]);
            assertEquals("key " + i, cells[i], p.get("missiles"));
        }
        p.set("missiles", 0);
        // Picks at 0, 1 and then 5: the third pick replaces the older one, 0, in firstMan, and 1
        // stays.
        p.key(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, p.get("firstMan"));
        assertEquals(1, p.get("secondMan"));
    }
}
