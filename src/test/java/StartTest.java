/*
 * Checks the start: the splash screens 13, 12 and 11 each give way at once to a key while the game
 * thread runs, and reaching the menu, 10, starts the player in slot 3. On a halted phone, a splash
 * left alone lasts exactly eighty updateTransition steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** The three splash screens, then the main menu with its music. */
public class StartTest {

    @Test
    public void eachSplashScreenGivesWayAtOnceOnAKeyAndTheMenuStartsTheMusic() throws Exception {
        Phone p = Phone.start();
        final boolean[] started = new boolean[1];
        // The emulator plays no AMR, so loadPlayers leaves every slot empty; the MIDI slot gets
        // a player that notes its start.
        Object[] players = (Object[]) Phone.field(Phone.field(p.midlet, "sounds"), "players");
        // The proxy records any call to start; int methods return 0, because null cannot be
        // unboxed to int.
        players[3] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        started[0] |= method.getName().equals("start");
                        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
        assertEquals(13, p.get("screen"));
        for (int screen = 12; screen >= 10; screen--) {
            p.key(Phone.SELECT);
            assertTrue("screen " + screen, p.await("screen", screen));
        }
        assertTrue(started[0]);
    }

    @Test
    public void aSplashScreenLeftAloneLastsEightyFrames() throws Exception {
        Phone p = Phone.start().halt();
        // With the timer at 0, 79 steps still show screen 13, and the 80th moves to 12.
        p.set("splashTimer", 0);
        p.step("updateTransition", 79);
        assertEquals(13, p.get("screen"));
        p.step("updateTransition", 1);
        assertEquals(12, p.get("screen"));
    }
}
