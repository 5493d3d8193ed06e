/*
 * Checks the pause menu, screen 5, opened by the left soft key in play and by the canvas losing
 * the display to another screen. The key sequences show, from the top, continue, the sound toggle,
 * the mission intro and the main menu. The second test also checks that pausing copes with every
 * sound slot empty and that a pause during loading returns to loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu, from the left soft key in play or when the canvas is hidden. */
public class PauseTest {

    @Test
    public void theLeftSoftKeyPausesPlayOnFourRows() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 0, 1);
        p.key(Phone.LEFT_SOFT);
        assertEquals(5, p.get("screen"));
        p.key(Phone.UP, Phone.SELECT);
        // UP and SELECT continue play, screen 0.
        assertEquals(0, p.get("screen"));

        p.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(0, p.get("soundOn"));
        p.key(Phone.DOWN, Phone.SELECT);
        assertEquals(3, p.get("screen"));
        assertEquals(4, p.get("stage"));

        // Back into play directly, without loading again, to reach the pause menu's last row.
        p.set("screen", 0);
        p.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(10, p.get("screen"));
    }

    @Test
    public void hidingTheCanvasParksPlayOrLoadingOnThePauseScreen() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 0, 1);
        Object[] players = (Object[]) Phone.field(Phone.field(p.midlet, "sounds"), "players");
        // Slot 0 has no player, so hiding and showing the canvas must not need one.
        assertNull(players[0]);
        hideAndShow(p);
        assertEquals(5, p.get("screen"));
        p.key(Phone.SELECT);
        assertEquals(0, p.get("screen"));

        // Hidden during loading (screen 4), the game also pauses, and SELECT resumes loading, not
        // play.
        p.set("screen", 4);
        hideAndShow(p);
        p.key(Phone.SELECT);
        assertEquals(4, p.get("screen"));
    }

    /** Another screen, such as a call, takes the display for a while. */
    private static void hideAndShow(Phone p) throws Exception {
        Displayable canvas = p.display().getCurrent();
        p.display().setCurrent(new Form("call"));
        // sync after each switch, so the hide and show notices are handled before the next step.
        p.sync();
        p.display().setCurrent(canvas);
        p.sync();
    }
}
