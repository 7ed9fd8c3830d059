/*
 * Drives the exit question twice. Choosing item 1 returns to the main menu with the first sound
 * player still present. Then, with start returning the running controller, choosing item 0 must
 * null every sound player and replace the current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsToTheMainMenuAndYesEndsTheMidlet() {
        Game.toMainMenu(false);
        Game.press(Game.RIGHT_SOFT);
        Game.waitOn(5, 2);
        Game.choose(1);
        Game.waitOn(3, 1);

        assertNotNull(Game.players()[0]);
        MIDletController midlet = Game.start();
        Game.press(Game.RIGHT_SOFT);
        Game.waitOn(5, 2);
        Game.choose(0);
        Game.waitFor("the MIDlet to end and release its players", () -> {
            for (Player player : Game.players()) {
                if (player != null) {
                    return false;
                }
            }
            return MIDletBridge.getCurrentMIDlet() != midlet;
        });
    }
}
