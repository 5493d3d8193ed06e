/*
 * Opens settings from menu entry 1 and checks its toggles and the reset question. Sound and
 * dialogue each flip on SELECT. Reset shows stage 7, where the right soft key keeps progress and
 * the left soft key resets it to level 1 with all six soldiers, 319 = 256 + 63, and total 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sound and dialogue toggles, and resetting the whole game with a yes or no. */
public class SettingsTest {

    @Test
    public void settingsToggleSoundAndDialogueAndResetTheGameOnlyOnYes() throws Exception {
        Phone p = Phone.atMenu();
        p.set("cursorY", 1);
        p.key(Phone.SELECT, Phone.SELECT);
        assertEquals(0, p.get("soundOn"));
        p.key(Phone.DOWN, Phone.SELECT);
        assertEquals(0, p.get("dialogueOn"));
        p.key(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(7, p.get("stage"));

        p.set("maxX", 3 * 256 + 7);
        p.set("totalScore", 700);
        p.key(Phone.RIGHT_SOFT);
        assertEquals(3, p.get("stage"));
        assertEquals(3 * 256 + 7, p.get("maxX"));
        // SELECT opens the reset question again and the left soft key answers yes.
        p.key(Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(10, p.get("screen"));
        assertEquals(319, p.get("maxX"));
        assertEquals(0, p.get("totalScore"));
    }
}
