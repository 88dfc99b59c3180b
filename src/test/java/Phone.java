import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game on the emulator without a window, as a phone runs it: the emulator's own class loader
 * serves the game's classes and data files. The canvas thread is stopped once the MIDlet has
 * started, and the test turns the frames itself (83 ms of game time each) and presses the keys.
 */
final class Phone {
    /**
     * Negative codes are the game-action codes the canvas receives for arrows, fire and soft keys;
     * STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    final Class game;
    final Canvas canvas;
    private final Graphics screen;

    /**
     * The headless property is set before the emulator is built, so nothing opens a window.
     */
    Phone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        // The emulator field is private, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List params = new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "GameMath"}));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet().getClass();
        Canvas display = null;
        // Waits up to 100 × 50 ms = 5 s for the game to create its canvas; if it never does, the
        // stop call below fails on null.
        for (int i = 0; display == null && i < 100; i++) {
            Thread.sleep(50);
            display = (Canvas) get("display");
        }
        canvas = display;
        // Stopping the canvas thread leaves the test as the only caller of updateFrame and paint;
        // the sleep gives that thread time to wind down.
        canvas.getClass().getMethod("stop").invoke(canvas);
        // An off-screen image the size of the device given above, so paint draws as it would on
        // the phone.
        screen = Image.createImage(240, 320).getGraphics();
        Thread.sleep(300);
    }

    // A public field of one of the game's objects.
    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    // Where a player or the ball stands on the pitch: {x, z}.
    static int[] spot(Object o) throws Exception {
        int[] position = (int[]) field(o, "position");
        return new int[]{position[0], position[2]};
    }

    /**
     * Static fields only, declared on the MIDlet class itself; inherited fields are not found.
     */
    Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The first static method with that name and argument count wins, so overloads with the same
     * count are not told apart.
     */
    Object call(String name, Object[] args) throws Exception {
        Method[] methods = game.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    // One frame as the canvas thread runs it: the tick, then the paint.
    void frame() throws Exception {
        // Holds the canvas lock for the tick and its paint, so a frame never interleaves with
        // another holder of that lock.
        synchronized (canvas) {
            call("updateFrame");
            call("paint", new Object[]{screen});
        }
    }

    /**
     * Volatile so the frame thread sees halt() clear it; a second run() also stops the first
     * thread, which no longer matches.
     */
    private volatile Thread frames;

    // Turns the frames on a thread of its own, as the canvas thread does, until halted.
    void run() {
        frames = new Thread() {
            public void run() {
                try {
                    while (frames == this) frame();
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        };
        frames.start();
    }

    /**
     * Only after run(); otherwise there is no thread and join fails on null.
     */
    void halt() throws Exception {
        Thread thread = frames;
        frames = null;
        thread.join();
    }

    /**
     * A count of zero or less turns no frames.
     */
    void frames(int count) throws Exception {
        while (--count >= 0) frame();
    }

    void key(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", new Class[]{int.class}).invoke(canvas, new Object[]{new Integer(code)});
        // One frame with the key held, so the game sees the press before the release.
        frame();
        canvas.getClass().getMethod("keyReleased", new Class[]{int.class}).invoke(canvas, new Object[]{new Integer(code)});
        // 8 frames, about 8 × 83 = 664 ms of game time, for the screen to answer the key.
        frames(8);
    }

    void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) key(codes[i]);
    }

    // The screen id of the menu on show: the owner of the top frame's child, else of the top slot.
    int screenId() throws Exception {
        int top = ((int[]) get("activeSlots"))[0];
        return ((int[]) get("slotScreens"))[top];
    }

    // Moves the highlight of the list on show to the given row.
    void select(int row) throws Exception {
        // Only presses DOWN, at most 20 times; a row not reached is left as it is without an
        // error.
        for (int i = 0; i < 20 && ((Integer) call("listSelection")).intValue() != row; i++) key(DOWN);
    }

    // From the start to the main menu: the first language, music off.
    void toMainMenu() throws Exception {
        waitFor(0);
        key(FIRE);
        waitFor(2);
        key(RIGHT_SOFT);
        waitFor(3);
    }

    // From the main menu: Play, then a competition: 0 league, 1 cup, 2 friendly.
    void toCompetition(int competition) throws Exception {
        select(0);
        key(FIRE);
        waitFor(14);
        select(competition);
        key(FIRE);
    }

    // From the main menu to the team pick of a competition not in progress.
    void toTeamPick(int competition) throws Exception {
        toCompetition(competition);
        waitFor(15);
    }

    // From the main menu through a competition's team pick and tactics to its lineup screen.
    void toLineup(int competition, int presses) throws Exception {
        toTeamPick(competition);
        for (int i = 0; i < presses; i++) key(FIRE);
        // Whichever of screens 16 and 17 is still on show after the presses is accepted with FIRE,
        // so callers may press fewer times.
        while (screenId() == 16 || screenId() == 17) {
            waitFor(screenId());
            key(FIRE);
            frames(20);
        }
        waitFor(22);
    }

    // On the lineup screen: the player in the given slot changes for the next one in the list.
    void changeLineup(int slot) throws Exception {
        waitFor(22);
        for (int i = 0; i < slot; i++) key(DOWN);
        // The soft key is pressed only once the lineup hold has run out, waiting at most 20
        // frames.
        for (int i = 0; i < 20 && num("lineupAnimTime") > 0; i++) frame();
        key(RIGHT_SOFT);
        waitFor(23);
        key(DOWN);
        key(LEFT_SOFT);
        waitFor(22);
    }

    // Accepts the lineup on show once its hold has run out.
    void acceptLineup() throws Exception {
        waitFor(22);
        for (int i = 0; i < 20 && num("lineupAnimTime") > 0; i++) frame();
        key(FIRE);
    }

    // From the lineup screen: the phone plays both sides to the statistics screen, the half-time
    // lineup kept as it is.
    void playMatch() throws Exception {
        set("controlTypes", new int[]{0, 0});
        acceptLineup();
        // At most 8000 frames, about 664 s of game time; the half-time lineup comes back as screen
        // 22 and is accepted once its fade is over.
        for (int i = 0; i < 8000 && screenId() != 18; i++) {
            frame();
            if (screenId() == 22 && !fading()) acceptLineup();
        }
        waitFor(18);
    }

    // A soft key opens the pause menu; Quit, and yes: back to the main menu.
    void quit() throws Exception {
        key(RIGHT_SOFT);
        waitFor(4);
        select(3);
        key(FIRE);
        waitFor(9);
        key(LEFT_SOFT);
        waitFor(3);
    }

    // Types a code on the keypad, a digit a frame.
    void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // A digit is sent as its character code, for example '5' as 53, which is the keypad
            // code MIDP gives that key.
            canvas.getClass().getMethod("keyPressed", new Class[]{int.class}).invoke(canvas, new Object[]{new Integer(digits.charAt(i))});
            canvas.getClass().getMethod("keyReleased", new Class[]{int.class}).invoke(canvas, new Object[]{new Integer(digits.charAt(i))});
            frame();
        }
    }

    boolean fading() throws Exception {
        return ((Boolean) call("isFading", new Object[]{new Integer(-1)})).booleanValue();
    }

    // Runs frames until the screen with this id is on show and takes keys.
    void waitFor(int screen) throws Exception {
        // At most 400 frames, about 33 s of game time; the right screen still fading after that
        // returns without an error.
        for (int i = 0; i < 400 && (screenId() != screen || fading()); i++) frame();
        // The message names both screen ids.
        if (screenId() != screen) throw new AssertionError("screen " + screenId() + " instead of " + screen);
    }
}
