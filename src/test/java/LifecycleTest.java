/*
 * Checks what lives on across a restart: progress saved when the menu exits is read back by the
 * next start from the file record store. It also checks that a missing image leads to screen 20,
 * where any key stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Exit and a new start, and a resource that fails to load. */
public class LifecycleTest {

    @Test
    public void exitFromTheMenuSavesProgressAndTheNextStartLoadsIt() throws Exception {
        // The emulator's --rms file option keeps record stores in files, so the next Phone.start
        // sees what this one saved.
        Phone p = Phone.atMenu("--rms", "file");
        p.set("maxX", 4 * 256 + 31);
        p.set("totalScore", 1234);
        p.set("dialogueOn", 0);
        // Entry 5, the menu's last, exits: running becomes 0.
        p.set("cursorY", 5);
        p.key(Phone.SELECT);
        assertEquals(0, p.get("running"));

        Phone next = Phone.start("--rms", "file");
        assertEquals(4 * 256 + 31, next.get("maxX"));
        assertEquals(1234, next.get("totalScore"));
        assertEquals(0, next.get("dialogueOn"));
    }

    @Test
    public void anImageThatFailsToLoadShowsPleaseRestartAndAnyKeyExits() throws Exception {
        File art = new File("target/classes/res/65.png");
        File aside = new File("target/classes/res/65.png.aside");
        // The image is moved aside only while the MIDlet starts; the finally block puts it back
        // even if start throws.
        assertTrue(art.renameTo(aside));
        Phone p;
        try {
            p = Phone.start();
        } finally {
            aside.renameTo(art);
        }
        assertEquals(20, p.get("screen"));
        p.key(Phone.DOWN);
        assertEquals(0, p.get("running"));
    }
}
