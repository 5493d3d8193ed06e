/*
 * Drives the real MIDlet in the emulator for all the tests. start launches it through the headless
 * main and wraps the current MIDlet, reading its model and game thread by reflection. halt stops
 * that thread so a test calls its private steps itself. key, press and release feed key codes
 * through the display and then sync until the event queue has handled them. get and set read and
 * write model fields by name, boxing to the field's own type. load, place, bringBothThrough and
 * pay combine these in the order the game needs, and they assume a halted phone.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts the real MIDlet in the emulator with no window, presses its keys and reads or sets the
 * public fields of its model. The MIDlet's classes come from the emulator's class loader, so
 * everything goes through reflection.
 */
final class Phone {
    /**
     * Key codes as the canvas gets them; digit keys are passed as their character codes, such as
     * 53 for 5.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final MIDlet midlet;
    final Object model;
    /**
     * The game thread; halt ends it through the running field, and step calls its methods
     * directly.
     */
    final Thread loop;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        model = field(midlet, "model");
        loop = (Thread) field(midlet, "loop");
    }

    /**
     * Starts a fresh MIDlet, with the billing stand-in unpaid. The one before is destroyed first,
     * so that what it saves on the way out stays in its own record stores.
     */
    static Phone start(String... options) throws Exception {
        // paid is static and outlives a test, so every start resets it to unpaid.
        Connection.paid = false;
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // The old MIDlet is destroyed unconditionally (destroyApp(true)) before the next one
            // starts.
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
        }
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The MIDlet class name comes after the options.
        args[options.length] = "Game";
        Headless.main(args);
        // The wrapper takes whatever MIDlet is current once Headless.main has returned.
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and skips the three splash screens with a key each. */
    static Phone atMenu(String... options) throws Exception {
        Phone p = start(options);
        // The splash screens count down from 13 through 12 and 11 to the menu, 10, one SELECT
        // each; await is needed because the game thread is still running.
        for (int screen = 12; screen >= 10; screen--) {
            p.key(SELECT);
            p.await("screen", screen);
        }
        return p;
    }

    /** Stops the game thread, so that the test runs each frame itself. */
    Phone halt() throws Exception {
        set("running", 0);
        // running = 0 lets the loop end; join waits at most five seconds and then returns anyway.
        loop.join(5000);
        return this;
    }

    /** Runs a private step of the game thread (updateFrame, loadStage, updateTransition). */
    void step(String name, int times) throws Exception {
        // getDeclaredMethod looks only in the thread's own class, so the step must be declared
        // there, and setAccessible lets a private one be called.
        Method m = loop.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        for (int i = 0; i < times; i++) {
            m.invoke(loop);
        }
    }

    void frames(int times) throws Exception {
        step("updateFrame", times);
    }

    /** Plays frames while the game stays in play, at most max; returns how many ran. */
    int playUntilEnd(int max) throws Exception {
        int n = 0;
        // Screen 0 is play; the loop ends at the first frame that leaves it, or after max frames.
        while (n < max && get("screen") == 0) {
            frames(1);
            n++;
        }
        return n;
    }

    /** Loads a level as the loading screen does, one loadStage step a frame, on a halted phone. */
    void load(int level, int first, int second) throws Exception {
        set("playerCount", level);
        set("firstMan", first);
        set("secondMan", second);
        set("moveDelay", -2);
        set("screen", 4);
        // Each loadStage call is one step of loading; loading is done once the screen leaves 4.
        while (get("screen") == 4) {
            step("loadStage", 1);
        }
    }

    /** Puts a soldier at the centre of the first cell, in map order, that holds the tile. */
    void place(int soldier, int tile) throws Exception {
        // The map is 22 by 22 cells indexed [x][y], 484 in all; cell u is x = u % 22, y = u / 22,
        // scanned row by row. Its centre is written to playerScore (x) and playerKills (y) in
        // pixels, 60 a cell: for example u = 53 gives cell (9, 2) and point (570, 150).
        byte[][] grid = (byte[][]) array("terrainGrid");
        for (int u = 0; u < 484; u++) {
            if (grid[u % 22][u / 22] == tile) {
                set("playerScore", soldier, u % 22 * 60 + 30);
                set("playerKills", soldier, u / 22 * 60 + 30);
                return;
            }
        }
        throw new AssertionError("no tile " + tile);
    }

    /** On a halted phone in play, brings both soldiers through the exit, one after the other. */
    void bringBothThrough() throws Exception {
        // keyState holds the index of the soldier under control; soldier one is put on the exit
        // tile 10, twelve frames let it through and hand control to the other, which is then put
        // on the exit too.
        place(get("keyState"), 10);
        frames(12);
        place(get("keyState"), 10);
        playUntilEnd(20);
    }

    /** On the charge prompt, has the billing stand-in answer paid and confirms; play then ends. */
    void pay() throws Exception {
        // Paint first, so the prompt is built before the key reaches it.
        page();
        // paid must be true before SELECT, which is when the charge is tried.
        Connection.paid = true;
        key(SELECT);
        playUntilEnd(20);
    }

    /** Presses and releases each key, and waits until the canvas has taken them. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            // Each key is pressed, released and synced before the next, so a sequence such as
            // SELECT, RIGHT, SELECT arrives in order.
            display().keyPressed(code);
            display().keyReleased(code);
            sync();
        }
    }

    void press(int code) throws Exception {
        display().keyPressed(code);
        sync();
    }

    void release(int code) throws Exception {
        display().keyReleased(code);
        sync();
    }

    /** On a halted phone, holds a key down for some frames. */
    void hold(int code, int times) throws Exception {
        press(code);
        frames(times);
        release(code);
    }

    /** Paints the canvas now; text pages are built on their first paint. */
    void paint() throws Exception {
        Canvas canvas = (Canvas) field(midlet, "canvas");
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** The text page the canvas shows, as drawn last. */
    Object page() throws Exception {
        paint();
        return field(field(midlet, "canvas"), "popup");
    }

    /** Waits until the display's event queue has delivered everything put on it before. */
    void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the runnable after all earlier events, so its run means they are
        // done.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // The wait ends after five seconds at most, and the result of await is not checked.
        done.await(5, TimeUnit.SECONDS);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    int get(String name) throws Exception {
        Object v = model.getClass().getField(name).get(model);
        // Booleans read as 1 or 0, so one int getter serves every field type.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    int get(String name, int index) throws Exception {
        return ((Number) Array.get(array(name), index)).intValue();
    }

    Object array(String name) throws Exception {
        return model.getClass().getField(name).get(model);
    }

    /**
     * The value is a long so that one setter serves byte, short, boolean and int fields through
     * box.
     */
    void set(String name, long value) throws Exception {
        Field f = model.getClass().getField(name);
        f.set(model, box(f.getType(), value));
    }

    void set(String name, int index, long value) throws Exception {
        Object a = array(name);
        Array.set(a, index, box(a.getClass().getComponentType(), value));
    }

    /** Waits up to five seconds, while the game thread runs, for a model field to take a value. */
    boolean await(String name, int value) throws Exception {
        // 100 tries of 50 ms each: up to five seconds.
        for (int i = 0; i < 100 && get(name) != value; i++) {
            Thread.sleep(50);
        }
        return get(name) == value;
    }

    /** The ints of record 1 in one of the emulator's record stores. */
    static int[] saved(String store) throws Exception {
        // With false, the store must already exist, since openRecordStore then throws
        // RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Record 1 is read as big-endian ints; bytes past the last whole four are left out.
        int[] ints = new int[data.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }

    static Object field(Object owner, String name) throws Exception {
        // getField finds only public fields, which is why the model's state must be public to be
        // reached.
        return owner.getClass().getField(name).get(owner);
    }

    static int intField(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    private static Object box(Class<?> type, long v) {
        // Narrowing casts keep the low bits: 300 into a byte field becomes 44.
        if (type == byte.class) return (byte) v;
        if (type == short.class) return (short) v;
        if (type == boolean.class) return v != 0;
        return (int) v;
    }
}
