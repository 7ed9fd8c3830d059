/*
 * Test harness shared by the UI tests. It boots the Headless host, sends keys to the live
 * MainCanvas and reads private game state by reflection. Every wait goes through waitFor, which
 * polls every 2 ms and fails after 20 seconds, so each step that crosses frames ends in waitOn or
 * waitFor. The navigation helpers build on one another: choose presses DOWN until the HUD's
 * selection matches, toMainMenu answers the sound question and passes the title, and newGame
 * starts play. storeRecord and storedSound reach the record that GameResources reads.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host (once a JVM: the MIDlet keeps its instance in
 * a static field), presses keys through MainCanvas.keyPressed and reads what the game holds.
 */
final class Game {

    /**
     * Raw key codes as keyPressed receives them. KEY_5 is the character code of '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5, KEY_5 = 53;

    private Game() {
    }

    static MIDletController start() {
        // Only the first call boots the host, and later calls return the running controller, so
        // any test may call it first.
        if (MIDletController.getInstance() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "com.ixrodex.j2me.MIDletController"});
            // Also waits for the canvas and its first screen, since the helpers below read them.
            waitFor("the MIDlet to start", () -> MIDletController.getInstance() != null
                    && MIDletController.getInstance().canvas != null && screen() != null);
        }
        return MIDletController.getInstance();
    }

    static MainCanvas canvas() {
        return MIDletController.getInstance().canvas;
    }

    /** Presses and releases a key, then waits until a frame has taken it. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        // The key bits fall back to 0 only after a frame has taken the press.
        waitFor("key " + keyCode + " to be read", () -> canvas().getKeyBits(false) == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // A condition that is true ends the loop before the deadline is checked. A false one
            // past the deadline fails with the description given.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Object target, String name) {
        // Walks up the superclasses, because getDeclaredField only sees the fields a class
        // declares itself.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("no field " + name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) throws IllegalAccessException {
        field(target, name).set(target, value);
    }

    static int getInt(Object target, String name) {
        // The field must hold an Integer, or the cast throws ClassCastException.
        return ((Integer) get(target, name)).intValue();
    }

    static BitmapFontScreen screen() {
        return (BitmapFontScreen) get(canvas(), "currentScreen");
    }

    /** The MenuScreen2 page shown, or -1 on the game screen. */
    static int page() {
        BitmapFontScreen screen = screen();
        // A MenuScreen2 whose active flag is set yields -1, just like the game screen.
        return screen instanceof MenuScreen2 && !screen.active ? getInt(screen, "screenId") : -1;
    }

    static int hudState() {
        return getInt(get(canvas(), "hud"), "menuState");
    }

    static boolean on(int page, int hud) {
        // Also requires that no screen switch is pending, so a wait ends only once the canvas has
        // settled on the page.
        return page() == page && hudState() == hud && !((Boolean) get(canvas(), "switchPending"));
    }

    static void waitOn(int page, int hud) {
        waitFor("page " + page + " with menu " + hud, () -> on(page, hud));
    }

    static MenuPanel panel() {
        BitmapFontScreen screen = screen();
        // Gives null on any other screen, or while the screen is active, so waits can poll it
        // before a game exists.
        return screen instanceof MenuScreen && !screen.active ? (MenuPanel) get(screen, "panel") : null;
    }

    static Ball ball() {
        return (Ball) get(panel(), "player");
    }

    /** Moves the menu cursor down to the item and fires it. */
    static void choose(int item) {
        Object hud = get(canvas(), "hud");
        // Only moves down, and it reads the selection of the current HUD state on each pass.
        while (((int[]) get(hud, "selectedIndices"))[hudState()] != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void answerSound(boolean sound) {
        start();
        // Page 7 with HUD 0 is the sound question. Item 0 turns sound on and item 1 turns it off.
        waitOn(7, 0);
        choose(sound ? 0 : 1);
    }

    /** Answers the sound question and goes through the title and press-a-key screens. */
    static void toMainMenu(boolean sound) {
        answerSound(sound);
        waitOn(2, 0);
        press(KEY_5);
        waitOn(3, 1);
    }

    /** Flips the sound flag in memory, then reads it back from the record store. */
    static boolean storedSound() throws Exception {
        Field enabled = GameResources.class.getDeclaredField("soundEnabled");
        enabled.setAccessible(true);
        // Inverting the in-memory flag first ensures the value returned comes from loadScores.
        enabled.setBoolean(null, !GameResources.isSoundEnabled());
        GameResources.loadScores();
        return GameResources.isSoundEnabled();
    }

    static Player[] players() {
        return (Player[]) get(MIDletController.getSoundPlayer(), "players");
    }

    /** Writes the record that GameResources keeps: the sound flag, then the five scores. */
    static void storeRecord(boolean sound, int... scores) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(sound);
        for (int score : scores) {
            out.writeInt(score);
        }
        RecordStore store = RecordStore.openRecordStore("JUGGLING_DB", true);
        // Record 1 is rewritten when it exists. In a new store, the first record added also gets
        // id 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    static MenuPanel newGame() {
        choose(0);
        // Also waits out the transition, so the panel returned is already in play.
        waitFor("a new game", () -> panel() != null && panel().state == 0 && hudState() == 6
                && !((Boolean) get(canvas(), "inTransition")));
        return panel();
    }
}
