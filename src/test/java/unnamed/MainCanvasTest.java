/*
 * Tests MainCanvas key handling and its back queue on a fresh MainCanvas, not the one the running
 * game shows, so presses here do not move the game. bits clears keyDown before each press, so the
 * result holds only that key's bits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainCanvasTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void host() {
        Game.start();
        canvas = new MainCanvas();
    }

    private static int bits(int keyCode) throws Exception {
        Game.set(canvas, "keyDown", 0);
        canvas.keyPressed(keyCode);
        return canvas.getKeyBits(false);
    }

    @Test
    public void eachKeySetsItsBits() throws Exception {
        assertEquals(1 << 15, bits('0'));
        assertEquals(1 << 16, bits('1'));
        // Digit 2 sets bit 17 plus the bit numbered by its game action, and '5' likewise adds its
        // action's bit.
        assertEquals("an even digit adds its game action", 1 << 17 | 1 << canvas.getGameAction('2'),
                bits('2'));
        assertEquals("5 adds its game action", 1 << 20 | 1 << canvas.getGameAction('5'), bits('5'));
        assertEquals(1 << 10, bits('*'));
        assertEquals(1 << 3, bits('#'));
        assertEquals(1 << 14, bits(Game.LEFT_SOFT));
        assertEquals(1 << 12, bits(Game.RIGHT_SOFT));
        assertEquals(1 << 13, bits(-23));
        // Canvas.DOWN is game action 6, so 26 + 6 / 2 gives bit 29 beside bit 6.
        assertEquals("a direction adds bit 26 + action / 2", 1 << 6 | 1 << 29, bits(Game.DOWN));

        Game.set(canvas, "updating", true);
        // While updating is set, the press goes to pendingKeyDown. FIRE is action 8, which gives
        // bits 8 and 26 + 4 = 30.
        assertEquals("a key pressed during an update waits for the next frame", 0, bits(Game.FIRE));
        assertEquals(1 << 8 | 1 << 30, Game.getInt(canvas, "pendingKeyDown"));
        // Cleared so that later presses land in keyDown again.
        Game.set(canvas, "updating", false);
    }

    @Test
    public void releasingAKeyClearsItsBitsAndKeepsTheOthersHeld() throws Exception {
        Method clearKeyState = MainCanvas.class.getDeclaredMethod("clearKeyState");
        clearKeyState.setAccessible(true);
        for (int keyCode : new int[] {'0', '1', '2', '*', Game.LEFT_SOFT, Game.RIGHT_SOFT, -23, Game.DOWN}) {
            // Each round starts from an empty keyState with '#' held, then presses and releases
            // one other key. After clearKeyState, only bit 3 from '#' may remain.
            Game.set(canvas, "keyState", 0);
            canvas.keyPressed('#');
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            clearKeyState.invoke(canvas);
            assertEquals("released " + keyCode, 1 << 3, canvas.getKeyBits(true));
        }
    }

    @Test
    public void theBackQueueKeepsTheLastTwoScreens() throws Exception {
        // enqueue takes three ints, and only the middle one is read back, as pendingParam1.
        Method enqueue = MainCanvas.class.getDeclaredMethod("enqueue", int.class, int.class, int.class);
        enqueue.setAccessible(true);
        enqueue.invoke(canvas, 0, 3, -1);
        enqueue.invoke(canvas, 0, 4, -1);
        enqueue.invoke(canvas, 0, 18, -1);
        // Pops come back newest first: 18, then 4.
        canvas.popQueuedScreen();
        assertEquals(18, Game.getInt(canvas, "pendingParam1"));
        canvas.popQueuedScreen();
        assertEquals(4, Game.getInt(canvas, "pendingParam1"));
        Game.set(canvas, "switchPending", false);
        canvas.popQueuedScreen();
        // Three enqueues into a queue that holds two lose screen 3, so the third pop finds nothing
        // and switchPending stays false.
        assertEquals("the oldest screen was overwritten", false, Game.get(canvas, "switchPending"));
    }
}
