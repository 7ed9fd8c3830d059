/*
 * Walks the four info pages under main-menu item 3, each shown as page 18 + item with HUD 11 +
 * item. Each page is scrolled past both ends to check that the offset stops. On the last page the
 * test looks for the MIDlet-Version line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class InfoPagesTest {

    /**
     * Returns the screen's scrollOffset after the presses, showing where the scrolling stopped.
     */
    private static int scrollTo(int key, int presses) {
        for (int i = 0; i < presses; i++) {
            Game.press(key);
        }
        return Game.getInt(Game.screen(), "scrollOffset");
    }

    @Test
    public void helpCreditsTricksAndAboutScrollWithinTheirBoundsAndGoBack() {
        Game.toMainMenu(false);
        Game.choose(3);
        Game.waitOn(4, 7);
        for (int item = 0; item < 4; item++) {
            Game.choose(item);
            Game.waitOn(18 + item, 11 + item);
            // Item 2's bottom offset is fixed at 4. The others stop six lines before the end of
            // their lines.
            int last = item == 2 ? 4 : ((String[]) Game.get(Game.screen(), "lines")).length - 6;
            if (item == 0) {
                assertTrue("help fills more than a page", last > 0);
            }
            // Two extra presses push past each end. A page of six lines or fewer stays at 0.
            assertEquals(Math.max(last, 0), scrollTo(Game.DOWN, Math.max(last, 0) + 2));
            assertEquals(0, scrollTo(Game.UP, Math.max(last, 0) + 2));
            if (item == 3) {
                String version = Game.start().getAppProperty("MIDlet-Version");
                assertNotNull(version);
                String about = Arrays.toString((String[]) Game.get(Game.screen(), "lines"));
                assertTrue(about, about.contains(GameResources.strings[32] + " " + version));
            }
            Game.press(Game.RIGHT_SOFT);
            Game.waitOn(4, 7);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitOn(3, 1);
    }
}
